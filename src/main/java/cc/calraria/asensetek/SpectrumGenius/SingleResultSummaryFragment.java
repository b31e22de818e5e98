/*
 * Shows a summary table for one spectrum result. onCreateView reads a PPFD value array and a
 * measurement array from the fragment arguments, then gives a DataSource to a TableViewAdapter,
 * which asks it for the row count and for each cell's title and value. Rows are grouped into
 * sections: PPFD entries supply most values, and the trailing rows read lux, wavelengths,
 * temperature and CRI from the first measurement. Horizontal scrolls on the list become swipe
 * callbacks on the host activity's listener, which onAttach fetches before the view is built.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;

public class SingleResultSummaryFragment extends Fragment {
    private final static String TAG = "SingleResultSummaryFragment";

    /**
     * Flat value array read by row: entries 0–3 and 27 feed section 0, entries 4–23 hold four
     * values for each of sections 1 to 5, and entries 24–26 feed the last section.
     */
    private double PPFD[];
    /**
     * Only the first element of the "measurements" argument is kept; the trailing rows of the
     * table read from it.
     */
    private Measurement firstMeasurement;
    private ListView mListView;
    private Context mContext;
    private ArrayList<String> mParameterKeys = new ArrayList<String>();
    /**
     * Stays null unless preferences hold a default filter id above zero.
     */
    private Filter mFilter;
    private Measurement mMeasurement;
    private TableViewAdapter mAdapter;
    private GestureDetectorCompat mGestureDetector;
    /**
     * Set in onAttach; while it is null, scroll gestures are ignored.
     */
    private OnSwipeTouchListener mParentListener = null;

    public SingleResultSummaryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_single_result_summary, container, false);

        // Both argument keys must be set and the measurement array must have at least one entry,
        // or indexing it below fails.
        Bundle arguments = getArguments();
        PPFD = arguments.getDoubleArray("ppfd");
        Parcelable parcelables[] = arguments.getParcelableArray("measurements");
        firstMeasurement = (Measurement) parcelables[0];

        mContext = getActivity().getApplicationContext();
        mListView = (ListView) view.findViewById(R.id.listview);

        // An id of 0, the fallback when the preference is absent, loads no filter.
        long id = S.pref.getLong("PREF_DEFAULT_FILTER_ID", 0);
        if (id > 0) {
            mFilter = S.daoSession.getFilterDao().load(id);
        }

        mGestureDetector = new GestureDetectorCompat(getActivity(), new FlingGestureListener());
        mAdapter = new TableViewAdapter(getActivity(), new DataSource());
        mListView.setAdapter(mAdapter);
        // Every touch on the list goes to the gesture detector first; returning its result instead
        // of true lets the ListView still handle events the detector does not consume, so normal
        // list scrolling keeps working.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must be a SingleResultActivity; any other activity gets a
            // ClassCastException here, before onCreateView runs.
            mParentListener = ((SingleResultActivity) activity).getOnSwipeTouchListener();
        } catch (ClassCastException e) {
            // The activity is not a SingleResultActivity, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnTouchListener");
        }
    }

    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    };

    private class DataSource extends BaseTableViewDataSource {
        @Override
        public int numberOfRowsInSection(TableViewAdapter adapter, int section) {
            return ((S.getSingleResultCommonParameters().length * 6) +
                    S.getSingleResultOtherParameters().length) +
                    (getResources().getStringArray(R.array.single_result_segement_item).length + 1);
        }

        @Override
        public View viewForCellAt(TableViewAdapter adapter, TableViewCellPosition position, boolean isFirstRow, boolean isLastRow) {
            View cell = adapter.standardCellViewForPosition(position);
            TextView title = (TextView) cell.findViewById(R.id.cell_title_textview);
            TextView detail = (TextView) cell.findViewById(R.id.cell_detail_textview);
            int i = 0;
            int p = 0;
            String value = "";

            // Rows 0–5 form section 0, with p equal to the row. From row 6 the rows are cut into
            // blocks of five, so row 8 gives i = 1, p = 2 and row 30 gives i = 5, p = 4. From row
            // 31 on, i is 6 or more and p counts up from row 31, so row 31 is a header (p = 0) and
            // row 35 gives p = 4.
            if (position.row < 6) {
                p = position.row;
                i = 0;
            } else {
                i = ((position.row - 6) / 5) + 1;
                if (i < 6) {
                    p = ((position.row - 6) % 5);
                } else {
                    p = position.row - 31;
                }
            }

            title.setTextSize(16);
            title.setGravity(Gravity.CENTER_VERTICAL);
            detail.setGravity(Gravity.CENTER_VERTICAL);

            // Set backgrounds for each cell row
            if (p == 0 && position.row < 32) {// Header rows
                title.setBackground(getResources().getDrawable(R.drawable.frame_8));
            } else {

                title.setBackgroundColor(0x30000000);
                detail.setBackgroundColor(0x30000000);
                title.setHeight(90);
                detail.setHeight(90);
            }

            if (p == 0) {// Section tile
                // The section index i picks the header text, so row 31 (i = 6) needs at least
                // seven segment titles.
                title.setText(getResources().getStringArray(R.array.single_result_segement_item)[i]);
            } else if (p < (S.getSingleResultOtherParameters().length + 1)) {

                // Names are indexed by p - 1: section 0 uses the total parameters, sections 1–5
                // the common parameters and the last section the other parameters; rows where p is
                // larger than the count of other parameters get a blank title.
                if (i == 0) {
                    title.setText(S.localizedNameForParam(
                            mContext, S.getSingleResultTotalParameters()[p - 1]));
                } else {
                    if (i >= 6) {
                        title.setText(S.localizedNameForParam(
                                mContext, S.getSingleResultOtherParameters()[p - 1]));
                    } else {
                        title.setText(S.localizedNameForParam(
                                mContext, S.getSingleResultCommonParameters()[p - 1]));
                    }
                }
            } else {
                title.setText("");
            }


            // Section 0 values: row 1 shows PPFD[0] as a wavelength, rows 2 to 4 show PPFD[1],
            // PPFD[27] and PPFD[2] in µmol/m²s, and row 5 shows PPFD[3] as a plain number; row 0
            // matches no case and its detail stays empty.
            if (position.row < 6) {
                switch (p) {
                    case 1:
                        value = String.format("%.0f nm", PPFD[(i * 4) + p - 1]);
                        break;
                    case 2:
                        value = String.format("%.4f \u03BCmol/\u33A1s", PPFD[1]);
                        break;
                    case 3:
                        value = String.format("%.4f \u03BCmol/\u33A1s", PPFD[27]);
                        break;
                    case 4:
                        value = String.format("%.4f \u03BCmol/\u33A1s", PPFD[2]);
                        break;
                    case 5:
                        value = String.format("%.2f", PPFD[3]);
                        break;
                }

            } else {
                // In sections 1–5 the values of section i start at PPFD[i * 4]; for row 8 (i = 1,
                // p = 2) that is PPFD[5], in µmol/m²s. Header rows (p = 0) match no case and keep
                // an empty detail.
                if (position.row < 32) {
                    switch (p) {
                        case 1:
                            value = String.format("%.0f nm", PPFD[(i * 4) + p - 1]);
                            break;
                        case 2:
                        case 3:
                            value = String.format("%.4f \u03BCmol/\u33A1s", PPFD[(i * 4) + p - 1]);
                            break;
                        case 4:
                            value = String.format("%.2f", PPFD[(i * 4) + p - 1]);
                            break;
                    }

                } else {
                    // Last section: rows 32 and 33 show PPFD[24] and PPFD[25], row 34 shows
                    // PPFD[26] in mol/m² only when the array has at least 28 entries, and rows
                    // 35–39 show lux, peak and dominant wavelength, colour temperature and CRI of
                    // the first measurement.
                    switch (p) {

                        case 1:
                            value = String.format("%.2f", PPFD[24]);
                            break;
                        case 2:
                            value = String.format("%.2f", PPFD[24 + 1]);
                            break;
                        case 3:
                            if (PPFD.length >= 28) {
                                value = String.format("%.2f mol/\u33A1", PPFD[24 + 2]);
                            } else {
                                value = "Not Available";
                            }

                            break;
                        case 4:
                            value = String.format("%.0f lux", firstMeasurement.getLux());
                            break;
                        case 5:
                            value = String.format("%.0f nm", firstMeasurement.getPeakWavelength());
                            break;
                        case 6:
                            value = String.format("%.0f nm", firstMeasurement.getDominantWavelength());
                            break;
                        case 7:
                            value = String.format("%.0f K", firstMeasurement.getTemperature());
                            break;
                        case 8:
                            value = String.format("%.0f ", firstMeasurement.getCri());
                            break;
                    }
                }
            }

            detail.setText(value);
            return cell;
        }
    }
    class FlingGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mParentListener != null) {
                // distanceX is the X movement since the previous scroll callback and is positive
                // when the finger moves left, so a step of more than 40 pixels left calls
                // onSwipeLeft and one of more than 40 right calls onSwipeRight. Slower steps do
                // nothing, and a long fast drag can fire more than once.
                if (distanceX > 40) {
                    mParentListener.onSwipeLeft();
                } else if (distanceX < -40) {
                    mParentListener.onSwipeRight();
                }
            }
            // The default result is returned, so the scroll event is not consumed here.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

}
