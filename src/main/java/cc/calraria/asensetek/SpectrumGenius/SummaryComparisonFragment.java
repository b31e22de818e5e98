/*
 * Fills a two-column table comparing the first two measurements passed in the fragment arguments,
 * one row per summary parameter key. Some rows are read from the two double arrays in the
 * arguments and others from Measurement getters. The column headers show each measurement's
 * product name and photo, loaded from the database by record id. Horizontal drags on the list are
 * turned into page changes on the host's swipe listener, which onAttach obtains before
 * onCreateView runs.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;

public class SummaryComparisonFragment extends Fragment {

    /**
     * PPFD1 and PPFD2 hold the "compParam1" and "compParam2" argument arrays, for the first and
     * second measurement. They are read only by the index mapping in viewForCellAt.
     */
    double PPFD1[];
    double PPFD2[];

    private OnSwipeTouchListener mParentListener;
    private RelativeLayout mLayout;
    private Measurement mFirstMeasurement,mSecondMeasurement;
    private ListView mListView;
    private TableViewAdapter mAdapter;
    private GestureDetectorCompat mGestureDetector;
    private Context mContext;
    private ArrayList<String> mParameterKeys = new ArrayList<String>();
    /**
     * Row i shows myKeys[i], and its length is the row count, so the switch in viewForCellAt must
     * match the order of this array.
     */
    private String[] myKeys = S.getSummaryComparisonParameters();
    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so a positive value means the
            // finger moved left. The 40-pixel test applies to each scroll callback, so one long
            // drag can trigger several page changes.
            if(distanceX > 40) {
                mParentListener.onSwipeLeft();

            } else if(distanceX < -40) {
                mParentListener.onSwipeRight();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    private class DataSource extends BaseTableViewDataSource {
        @Override
        public int numberOfRowsInSection(TableViewAdapter tableView, int section) {
            return myKeys.length;
        }

        @Override
        public View viewForCellAt(TableViewAdapter tableView, TableViewCellPosition position, boolean isFirstRow, boolean isLastRow) {
            View rowView = tableView.comparisonCellViewForPosition(position);
            TextView titleTextView = rowView.findViewById(R.id.cell_title_textview);
            TextView firstDetailTextView = rowView.findViewById(R.id.first_cell_detail_textview);
            TextView secondDetailTextView = rowView.findViewById(R.id.second_cell_detail_textview);
            String key = myKeys[position.row];
            titleTextView.setText(S.localizedNameForParam(mContext, key));

            double value1 = 0.0, value2 = 0.0;
            // Maps rows to array indices: row 0 reads index 1, row 1 reads index 27, rows 2 and 3
            // read their own index, and rows 4 to 6 read row+20 (row 4 reads 24, row 6 reads 26).
            // Rows 7 to 11 come from the measurements. Any unlisted row keeps 0.0.
            switch (position.row) {
                case 0:
                    value1 = PPFD1[position.row + 1];
                    value2 = PPFD2[position.row + 1];
                    break;
                case 1:
                    value1 = PPFD1[27];
                    value2 = PPFD2[27];
                    break;
                case 2: case 3:
                    value1 = PPFD1[position.row];
                    value2 = PPFD2[position.row];
                    break;
                case 4: case 5: case 6:
                    // When the array is shorter than 27, index 26 does not exist, so row 6 is left
                    // at 0.0 and shown formatted as zero.
                    if(position.row==6 && PPFD1.length<27)
                        break;
                    value1 = PPFD1[position.row + 23-3];
                    value2 = PPFD2[position.row + 23-3];
                    break;
                case 7: // CRI
                    value1 = mFirstMeasurement.getCri();
                    value2 = mSecondMeasurement.getCri();
                    break;
                case 8: // CCT
                    value1 = mFirstMeasurement.getTemperature();
                    value2 = mSecondMeasurement.getTemperature();
                    break;
                case 9: // Lux
                    value1 = mFirstMeasurement.getLux();
                    value2 = mSecondMeasurement.getLux();
                    break;
                case 10: // PEAK
                    value1 = mFirstMeasurement.getPeakWavelength();
                    value2 = mSecondMeasurement.getPeakWavelength();
                    break;
                case 11: // DOM
                    value1 = mFirstMeasurement.getDominantWavelength();
                    value2 = mSecondMeasurement.getDominantWavelength();
                    break;
            }
            firstDetailTextView.setText(S.formattedStringForKey(mContext,key,value1));
            secondDetailTextView.setText(S.formattedStringForKey(mContext,key,value2));

            return rowView;

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity ctx = getActivity();
        mContext = ctx.getApplicationContext();
        Bundle fragmentArguments = getArguments();
        PPFD1 = fragmentArguments.getDoubleArray("compParam1");
        PPFD2 = fragmentArguments.getDoubleArray("compParam2");
        Parcelable[] measurements = fragmentArguments.getParcelableArray("measurements");
        Measurement[] internalMeasurements = new Measurement[measurements.length];
        System.arraycopy(measurements, 0, internalMeasurements, 0, measurements.length);
        // Only the first two measurements are compared. Any further ones are ignored.
        if (internalMeasurements.length > 1) {
            mFirstMeasurement = internalMeasurements[0];
            mSecondMeasurement = internalMeasurements[1];
        }

        mLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_comparison, null);
        mListView = mLayout.findViewById(R.id.listview);
        mListView.setVisibility(View.VISIBLE);
        TextView col0 = mLayout.findViewById(R.id.title_textview);
        col0.setText(getResources().getString(R.string.label_parameter));

        // Get product names
        RecordDao recordDao = S.daoSession.getRecordDao();
        Record firstRecord = recordDao
                .queryBuilder()
                .where(RecordDao.Properties.Id.eq(mFirstMeasurement.getRecordId()))
                .unique();
        TextView col1 = mLayout.findViewById(R.id.first_title_textview);
        col1.setText(firstRecord.getProductName());
        ImageView col1Iv = mLayout.findViewById(R.id.first_imageview);
        if (firstRecord.getLightPhoto() != null) {
            Bitmap bitmap = UtilImageProcess.getBitmapAspectFill(getActivity(), firstRecord.getLightPhoto(), 300, 300);
            col1Iv.setScaleType(ImageView.ScaleType.FIT_XY);
            col1Iv.setImageBitmap(bitmap);
        }

        Record secondRecord = recordDao
                .queryBuilder()
                .where(RecordDao.Properties.Id.eq(mSecondMeasurement.getRecordId()))
                .unique();

        TextView col2 = mLayout.findViewById(R.id.second_title_textview);
        col2.setText(secondRecord.getProductName());
        ImageView col2Iv = mLayout.findViewById(R.id.second_imageview);
        if (secondRecord.getLightPhoto() != null) {
            Bitmap bitmap = UtilImageProcess.getBitmapAspectFill(getActivity(), secondRecord.getLightPhoto(), 300, 300);
            col2Iv.setScaleType(ImageView.ScaleType.FIT_XY);
            col2Iv.setImageBitmap(bitmap);
        }

        mGestureDetector = new GestureDetectorCompat(getActivity(), new FlingGestureListener());
        mAdapter = new TableViewAdapter(ctx, new DataSource());
        mListView.setAdapter(mAdapter);

        // Touches go to the gesture detector. It returns false for a plain scroll, since
        // SimpleOnGestureListener does not consume events, so the list still scrolls vertically as
        // well.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        return mLayout;
    }

    /**
     * onAttach runs before onCreateView, so mParentListener is set before any touch can arrive. A
     * host that is not a ComparisonResultActivity causes a ClassCastException carrying the
     * activity's description.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mParentListener = ((ComparisonResultActivity) activity).getOnSwipeTouchListener();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTouchListener");
        }
    }
}
