/*
 * Shows the minimum, maximum and average of one chosen parameter across the measurements passed in
 * the fragment arguments, above a list of each measurement's value. onCreateView flattens the
 * requested keys into mParameterKeys, and mSelectedParameterId indexes that list; the popup menu
 * from the select button sets the index and refreshUI recomputes the statistics and reloads the
 * table. A global layout listener shrinks text whose views grow too tall and is removed in onStop.
 * When a default filter is configured, list values outside an active filter parameter's range are
 * drawn in red.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ParamStatisticTableFragment extends Fragment
    implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener,
    PopupMenu.OnMenuItemClickListener {
    private static final String TAG = "ParamStatisticTableFragment";

    private TableViewAdapter mAdapter;
    private Measurement[] mMeasurements;
    private Filter mFilter;
    private RelativeLayout mLayout;
    private ListView mListView;
    private ArrayList<String> mParameterKeys = new ArrayList<>();
    private int mSelectedParameterId;
    private int mTextSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extras = getArguments();
        Parcelable[] parcels = extras.getParcelableArray("measurements");
        // arraycopy checks each element at runtime, so any parcel that is not a Measurement throws
        // ArrayStoreException.
        mMeasurements = new Measurement[parcels.length];
        System.arraycopy(parcels, 0, mMeasurements, 0, parcels.length);

        // Combined coordinate keys are split into their two components, and the listed keys are
        // dropped, so they never become a selectable parameter.
        for (String k : extras.getStringArrayList("selectedParameters")) {
            if (k.equals("CIE1931")) {
                mParameterKeys.add("CIE1931x");
                mParameterKeys.add("CIE1931y");
            }
            else if (k.equals("CIE1976")) {
                mParameterKeys.add("CIE1976u");
                mParameterKeys.add("CIE1976v");
            }
            else if (k.equals("R1~R15") ||
                    k.equals("Spectrum") ||
                    k.equals("IEC-SDCM") || // not supported
                    k.equals("C78.377-2008")) // not supported
                ;
            else {
                mParameterKeys.add(k);
            }
        }

        // Starts on the first kept key; if none were kept, the table stays empty.
        mSelectedParameterId = 0;
        mTextSize = 30;

        // The default of 0 means no filter; mFilter stays null and no value is colored.
        long filterId = S.pref.getLong("PREF_DEFAULT_FILTER_ID", 0);
        if (filterId > 0) {
            mFilter = S.daoSession.getFilterDao().load(filterId);
        }

        mLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_statistic_table, container, false);

        mLayout.findViewById(R.id.select_item_button).setOnClickListener(this);

        // onGlobalLayout runs after each layout pass to shrink text that wrapped; onStop removes
        // this listener.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        mListView = (ListView) mLayout.findViewById(R.id.listview);
        mAdapter = new TableViewAdapter(getActivity(), new DataSource());
        mListView.setAdapter(mAdapter);

        refreshUI();

        return mLayout;
    }

    @Override
    public void onStop() {
        mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onStop();
    }

    @Override
    public void onGlobalLayout() {
        TextView tv = ((TextView) mLayout.findViewById(R.id.heading_textview));
        int height = tv.getHeight();
        // getHeight returns pixels while setTextSize(float) takes scaled pixels, so these
        // thresholds are pixel heights and the new sizes are sp.
        if (height > 150) {
            tv.setTextSize(20.0f);
        }

        TextView maxtv = ((TextView) mLayout.findViewById(R.id.max_value_textview));
        TextView mintv = ((TextView) mLayout.findViewById(R.id.min_value_textview));
        TextView avgtv = ((TextView) mLayout.findViewById(R.id.avg_value_textview));
        height = maxtv.getHeight();
        if (height > 57) {
            maxtv.setTextSize(12.0f);
            mintv.setTextSize(12.0f);
            avgtv.setTextSize(12.0f);
        }
    }

    private void refreshUI() {
        // With no usable keys there is nothing to index, so the heading and values keep their
        // layout defaults.
        if (mParameterKeys.isEmpty()) { return; }
        String key = mParameterKeys.get(mSelectedParameterId);

        TextView tv = (TextView) mLayout.findViewById(R.id.heading_textview);
        tv.setText(S.localizedNameForParam(getActivity(), key));
        // The heading is reset to mTextSize on each refresh, so only a later layout pass can
        // shrink it again.
        tv.setTextSize(mTextSize);

        float max = 0, min = 0, avg = 0;

        if (mMeasurements.length > 0) {
            Measurement m = mMeasurements[0];
            // Seeding with the first value avoids a sentinel; for values 2, 5, 8 this gives max 8,
            // min 2, sum 15 and avg 5. With no measurements all three stay 0.
            max = min = m.getValueForKey(key);

            float sum = max;
            for (int i = 1; i < mMeasurements.length; i++) {
                float v = mMeasurements[i].getValueForKey(key);
                max = Math.max(max, v);
                min = Math.min(min, v);
                sum += v;
            }
            avg = sum / mMeasurements.length;
        }

        TextView tv1 = (TextView) mLayout.findViewById(R.id.max_value_textview);
        tv1.setText(S.formattedValueForKey(getActivity(), key, max));

        TextView tv2 = (TextView) mLayout.findViewById(R.id.min_value_textview);
        tv2.setText(S.formattedValueForKey(getActivity(), key, min));

        TextView tv3 = (TextView) mLayout.findViewById(R.id.avg_value_textview);
        tv3.setText(S.formattedValueForKey(getActivity(), key, avg));

        mAdapter.reloadData();
    }

    @Override
    public void onClick(View view) {
        View anchor = mLayout.findViewById(R.id.select_item_button);
        PopupMenu popup = new PopupMenu(getActivity(), anchor);

        Menu menu = popup.getMenu();
        for (int i = 0; i < mParameterKeys.size(); i++) {
            String title = S.localizedNameForParam(getActivity(), mParameterKeys.get(i));
            // The item id is the index into mParameterKeys, which onMenuItemClick uses directly as
            // mSelectedParameterId.
            menu.add(Menu.NONE, i, i, title);
        }
        popup.setOnMenuItemClickListener(this);

        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        mSelectedParameterId = item.getItemId();
        refreshUI();
        return true;
    }

    private class DataSource extends BaseTableViewDataSource {
        @Override
        public int numberOfRowsInSection(TableViewAdapter adapter, int section) {
            // Returning 0 rows when there are no keys keeps viewForCellAt from indexing an empty
            // key list.
            return mParameterKeys.isEmpty() ? 0 : mMeasurements.length;
        }

        @Override
        public View viewForCellAt(TableViewAdapter adapter, TableViewCellPosition pos, boolean isFirstRowInSection, boolean isLastRowInSection) {
            View vi = adapter.standardCellViewForPosition(pos);

            TextView titleTextView = (TextView) vi.findViewById(R.id.cell_title_textview);
            TextView detailTextView = (TextView) vi.findViewById(R.id.cell_detail_textview);

            int ordial = pos.row + 1; // position starts from 0
            String suffix = "th";
            int d = ordial % 100, c = ordial % 10;
            if (c == 1 && d != 11) { suffix = "st"; }
            if (c == 2 && d != 12) { suffix = "nd"; }
            if (c == 3 && d != 13) { suffix = "rd"; }

            Measurement m = mMeasurements[pos.row];
            String key = mParameterKeys.get(mSelectedParameterId);
            float val = m.getValueForKey(key);

            // fmt_ordial receives the row number and its suffix as the two format arguments.
            String fmt = getActivity().getString(R.string.fmt_ordial);
            titleTextView.setText(String.format(fmt, ordial, suffix));
            detailTextView.setText(S.formattedValueForKey(getActivity(), key, val));

            // If Filter is used, set the color of the field red when out of range
            if (mFilter != null) {
                List<Parameter> params = mFilter.getParameterList();
                for (Parameter p : params) {
                    if (p.getActive() && p.getName().equals(key)) {
                        // Both bounds count as in range: with min 10 and max 20, a value of 20
                        // keeps its color while 21 turns red.
                        if ((p.getMin() > val) || (p.getMax() < val)) {
                            detailTextView.setTextColor(Color.RED);
                        }
                    }
                }
            }

            return vi;
        }
    }
}
