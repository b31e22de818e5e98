/*
 * Shows the details of one saved measurement in a scrolling form: product, manufacturer, plant,
 * user, temperature, humidity, distance, lamp warm-up, growth height, note, creation time and two
 * photos. The source is chosen by the "recordtype" argument: 1 reads the shared S.currentRecord
 * and 2 reads S.currentBook. The form is filled when the view is created and again on every
 * resume. Horizontal drags on the scroll view become swipe-left or swipe-right calls on a listener
 * that onAttach takes from the host activity, which must be a SingleResultActivity or a
 * RecordMultipleActivity.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import java.text.SimpleDateFormat;

public class SaveResultFragment extends Fragment {

    final static String TAG = "SaveResultFragment";
    final static int REQ_EDIT_NOTE = 2;
    final static int REQ_SELECT_PICTURE = 3;
    static final int REQ_TAKE_PICTURE = 1;

    /**
     * Set in onAttach from the host activity and called by FlingGestureListener. It stays null
     * until the fragment is attached.
     */
    private OnSwipeTouchListener mParentListener = null;
    private ScrollView mLayout;
    private GestureDetectorCompat mGestureDetector;
    /**
     * 1 selects S.currentRecord and 2 selects S.currentBook. Any other value leaves every field as
     * the layout defines it.
     */
    private int recordType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mLayout = (ScrollView)inflater.inflate(R.layout.fragment_save_result, container, false);

        // The touch listener set below passes raw events to this detector, and the detector turns
        // them into onScroll callbacks on FlingGestureListener.
        mGestureDetector = new GestureDetectorCompat(getActivity(), new FlingGestureListener());

        getActivity().getActionBar().setTitle(getString(R.string.title_activity_save_result));

        // getArguments() must hold a bundle here. A missing "recordtype" key reads as 0, which
        // fills nothing.
        recordType = getArguments().getInt("recordtype");

        setViewItemRecord(recordType);
        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The detector's result is returned as the touch result, so it decides whether the
                // ScrollView still receives the event for its own scrolling.
                return mGestureDetector.onTouchEvent(event);
            }
        });

        return mLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Filling the form again here picks up any change made to S.currentBook or S.currentRecord
        // while the fragment was not resumed.
        setViewItemRecord(recordType);
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host is cast to one of two activity types. Any other host makes the cast in the
            // else branch fail, and the catch below turns that into a ClassCastException with a
            // message.
            if(activity instanceof  SingleResultActivity)
                mParentListener = ((SingleResultActivity)activity).getOnSwipeTouchListener();
            else
                mParentListener = ((RecordMultipleActivity)activity).getOnSwipeTouchListener();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTouchListener");
        }
    }

    /**
     * Both branches read the same getters from a different source and only write a view when the
     * value is non-null. A null field therefore keeps whatever text the view already shows: the
     * layout default on first fill, or the earlier value on a refill.
     */
    private void setViewItemRecord(int num) {

        TextView productnameView = (TextView) mLayout.findViewById(R.id.input_product_name);
        TextView manufacturerView = (TextView) mLayout.findViewById(R.id.input_manufacturer_name);
        TextView plantnameView = (TextView) mLayout.findViewById(R.id.input_plant_name);
        TextView userView = (TextView) mLayout.findViewById(R.id.input_user_name);
        TextView tempView = (TextView) mLayout.findViewById(R.id.input_temp);
        TextView humidityView = (TextView) mLayout.findViewById(R.id.input_humidity);
        TextView distanceView = (TextView) mLayout.findViewById(R.id.input_distance);
        TextView lampView = (TextView) mLayout.findViewById(R.id.input_lamp);
        TextView heightView = (TextView) mLayout.findViewById(R.id.input_height);
        TextView noteView = (TextView) mLayout.findViewById(R.id.input_note);

        // Book branch. It is skipped when no book is current, leaving the form unchanged.
        if(num == 2&&S.currentBook!=null) {
            String productNameStr = S.currentBook.getProductName();
            if(productNameStr!=null) {
                productnameView.setText(productNameStr);
            }
            String manufacturerStr = S.currentBook.getManufacturer();
            if(manufacturerStr!=null) {
                manufacturerView.setText(manufacturerStr);
            }
            String userStr = S.currentBook.getUser();
            if(userStr!=null) {
                userView.setText(userStr);
            }
            String distanceStr = S.currentBook.getDistance();
            if(distanceStr!=null) {
                distanceView.setText(distanceStr);
            }
            String humidityStr = S.currentBook.getHumidity();
            if(humidityStr!=null) {
                humidityView.setText(humidityStr);
            }
            String plantnameStr = S.currentBook.getPlantName();
            if(plantnameStr!=null) {
                plantnameView.setText(plantnameStr);
            }
            String tempStr = S.currentBook.getTemperature();
            if(tempStr!=null) {
                tempView.setText(tempStr);
            }
            String heightStr = S.currentBook.getGrowthHeight();
            if(heightStr!=null) {
                heightView.setText(heightStr);
            }
            String lampStr = S.currentBook.getLampWarmUpPeriod();
            if(lampStr!=null) {
                lampView.setText(lampStr);
            }
            String noteStr = S.currentBook.getNote();
            if(noteStr!=null) {
                noteView.setText(noteStr);
            }

            TextView dateView = (TextView)mLayout.findViewById(R.id.header_date);
            // createdAt is formatted with no null check, so a record shown here needs a creation
            // time. The pattern gives a four-digit year, two-digit month, day, 24-hour hour,
            // minute and second.
            dateView.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(S.currentBook.getCreatedAt()));

            // Stored photo bytes are decoded to fill a 300x300 target. With no photo, the
            // ImageView keeps its layout image.
            if(S.currentBook.getLightPhoto() !=null){
                ImageView imageView = (ImageView) mLayout.findViewById(R.id.imagelightview);
                Bitmap b= UtilImageProcess.getBitmapAspectFill(getActivity(), S.currentBook.getLightPhoto(),300,300);
                imageView.setImageBitmap(b);
            }

            if(S.currentBook.getPlantPhoto() !=null){
                ImageView imageView = (ImageView) mLayout.findViewById(R.id.imageplantview);
                Bitmap b= UtilImageProcess.getBitmapAspectFill(getActivity(), S.currentBook.getPlantPhoto(),300,300);
                imageView.setImageBitmap(b);
            }
        }

        // Single-record branch. It mirrors the book branch field for field, so a new field must be
        // added to both.
        if(num == 1&&S.currentRecord!=null) {
            String productNameStr = S.currentRecord.getProductName();
            if(productNameStr!=null) {
                productnameView.setText(productNameStr);
            }
            String manufacturerStr = S.currentRecord.getManufacturer();
            if(manufacturerStr!=null) {
                manufacturerView.setText(manufacturerStr);
            }
            String userStr = S.currentRecord.getUser();
            if(userStr!=null) {
                userView.setText(userStr);
            }
            String distanceStr = S.currentRecord.getDistance();
            if(distanceStr!=null) {
                distanceView.setText(distanceStr);
            }
            String humidityStr = S.currentRecord.getHumidity();
            if(humidityStr!=null) {
                humidityView.setText(humidityStr);
            }
            String plantnameStr = S.currentRecord.getPlantName();
            if(plantnameStr!=null) {
                plantnameView.setText(plantnameStr);
            }
            String tempStr = S.currentRecord.getTemperature();
            if(tempStr!=null) {
                tempView.setText(tempStr);
            }
            String heightStr = S.currentRecord.getGrowthHeight();
            if(heightStr!=null) {
                heightView.setText(heightStr);
            }
            String lampStr = S.currentRecord.getLampWarmUpPeriod();
            if(lampStr!=null) {
                lampView.setText(lampStr);
            }
            String noteStr = S.currentRecord.getNote();
            if(noteStr!=null) {
                noteView.setText(noteStr);
            }

            TextView dateView = (TextView)mLayout.findViewById(R.id.header_date);
            dateView.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(S.currentRecord.getCreatedAt()));

            if(S.currentRecord.getLightPhoto() !=null){
                ImageView imageView = (ImageView) mLayout.findViewById(R.id.imagelightview);
                Bitmap b= UtilImageProcess.getBitmapAspectFill(getActivity(), S.currentRecord.getLightPhoto(),300,300);
                imageView.setImageBitmap(b);
            }

            if(S.currentRecord.getPlantPhoto() !=null){
                ImageView imageView = (ImageView) mLayout.findViewById(R.id.imageplantview);
                Bitmap b= UtilImageProcess.getBitmapAspectFill(getActivity(), S.currentRecord.getPlantPhoto(),300,300);
                imageView.setImageBitmap(b);
            }
        }

    }

    /**
     * Watches scroll events, not flings. In onScroll, distanceX is the previous x minus the
     * current x, so a positive value means the finger moved left.
     */
    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // With a threshold of 40 pixels per scroll event: a finger going from x=300 to x=250
            // gives distanceX=50 and triggers a left swipe, and 250 to 300 gives -50 and triggers
            // a right swipe. One long drag can fire several calls, and mParentListener must
            // already be set.
            if(distanceX > 40) {
                mParentListener.onSwipeLeft();
            } else if (distanceX < -40) {
                mParentListener.onSwipeRight();
            }
            // SimpleOnGestureListener.onScroll returns false, so scrolls are reported as not
            // consumed.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
