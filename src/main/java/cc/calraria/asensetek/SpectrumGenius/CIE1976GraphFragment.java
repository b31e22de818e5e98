/*
 * Draws a CIE 1976 u'v' chart of the measurements passed in the fragment arguments, highlights the
 * selected one, and shows its u', v' and CCT as text. A popup menu changes the selection when
 * there is more than one measurement. The chart is rebuilt on every global layout pass and after
 * each selection change. mSelectedMeasurementId is shared by the text update, the redraw and the
 * inner DataSource. Touch input pans and pinch-zooms the rendered image through an image matrix
 * rather than redrawing the chart.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.calraria.asensetek.SpectrumGenius.charts.CIE1976Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.TwoDimentionalChartDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CIE1976GraphFragment extends Fragment
implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener, View.OnTouchListener {
    private static final String TAG = "CIE1976GraphFragment";
    /**
     * Copied from the Parcelable array in onCreateView; System.arraycopy throws
     * ArrayStoreException if an element is not a Measurement.
     */
    private Measurement[] mMeasurements;
    /**
     * Index into mMeasurements; the popup menu uses the same value as each item's id.
     */
    private int mSelectedMeasurementId;

    private RelativeLayout mLayout;
    private ImageView mImageView;
    /**
     * Pixels subtracted from the layout's shorter side to get the square chart size.
     */
    private int GRAPH_ZOOM = 90;

    /**
     * Current image transform; savedMatrix is a snapshot taken when a drag or pinch starts, and
     * each move rebuilds matrix from that snapshot.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    /**
     * Holds NONE, DRAG or ZOOM and decides how ACTION_MOVE is handled.
     */
    int mode = 0;
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 0f;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * scale is the zoom kept from earlier pinches and nScale the factor of the pinch in progress;
     * onTouch clamps their product to between 1 and 2.
     */
    float scale = 1;
    float nScale = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity parentActivity = getActivity();
        Bundle bundle = getArguments();
        // Needs arguments holding a "measurements" array with at least one element, because index
        // 0 is read below.
        Parcelable[] measurements = bundle.getParcelableArray("measurements");
        mMeasurements = new Measurement[measurements.length];
        System.arraycopy(measurements, 0, mMeasurements, 0, measurements.length);

        mLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_graph, container, false);
        // The layout size is known only after layout, so the chart is drawn from onGlobalLayout
        // and not here.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        mImageView = mLayout.findViewById(R.id.imageview);
        // MATRIX scale type is what makes setImageMatrix in onTouch take effect.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setOnTouchListener(this);

        TextView tv = mLayout.findViewById(R.id.title_textview);
        tv.setText(S.localizedNameForParam(parentActivity, "CIE1976"));

        TextView selectorTextView = mLayout.findViewById(R.id.id_select_data);

        // The selector only makes sense with two or more measurements; with one it is hidden.
        if (mMeasurements.length > 1) {
            selectorTextView.setOnClickListener(this);
        } else {
            selectorTextView.setVisibility(View.GONE);
        }
        // Selection starts at the first measurement, and the text fields are filled before the
        // first layout pass.
        mSelectedMeasurementId = 0;
        setOnScreenParameter();

        return mLayout;
    }

    @Override
    public void onStop() {
        mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onStop();
    }

    @Override
    public void onGlobalLayout() {
        redrawChart();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Item ids were set to measurement indexes in onClick, so the id is the new selection.
        mSelectedMeasurementId = item.getItemId();
        setOnScreenParameter();
        redrawChart();
        return true;
    }

    private void setOnScreenParameter() {
        TextView textView = mLayout.findViewById(R.id.action_textview);
        Measurement measurement = mMeasurements[mSelectedMeasurementId];
        // String.format uses the default locale here, so the decimal separator follows the device
        // settings.
        textView.setText(String.format("u':%.4f, v':%.4f",
                measurement.getU(), measurement.getV()));
        textView.setVisibility(View.VISIBLE);

        TextView cctTextView = mLayout.findViewById(R.id.cct_textview);
        // %.0f rounds the temperature to whole kelvin, e.g. 6503.6 shows as 6504 K.
        cctTextView.setText(String.format("CCT: %.0f K", measurement.getTemperature()));
    }

    @Override
    public void onClick(View v) {
        if (mMeasurements.length < 2)
            return;
        PopupMenu popup = new PopupMenu(getActivity(), v);

        String suffix;
        Menu menu = popup.getMenu();
        for (int i = 0; i < mMeasurements.length; i++) {

            int ordinal = i + 1;

            // English ordinal suffix: 1→st, 2→nd, 3→rd, 11/12/13→th because the last two digits
            // are checked, 21→st, 112→th.
            int lastTwoDigits = ordinal % 100;
            int lastDigit = ordinal % 10;
            suffix = "th";
            if (lastDigit == 1 && lastTwoDigits != 11)
                suffix = "st";
            if (lastDigit == 2 && lastTwoDigits != 12)
                suffix = "nd";
            if (lastDigit == 3 && lastTwoDigits != 13)
                suffix = "rd";

            // Group 0, item id i, order i; the localized format receives the ordinal number and
            // its suffix.
            menu.add(0, i, i, String.format(getActivity().getString(R.string.fmt_ordial_result), ordinal, suffix));
        }

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Midpoint of the first two pointers, used as the pivot for pinch scaling.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Euclidean distance between the first two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void redrawChart() {
        try {
            // Square chart side, e.g. a 1080×1500 layout gives 1080−90 = 990 pixels.
            int chartSize = Math.min(mLayout.getWidth(), mLayout.getHeight()) - GRAPH_ZOOM;
            // The background bitmap is decoded again on every redraw.
            InputStream istr = getActivity().getAssets().open("bkg_cie1976.png");
            Bitmap bitmap = BitmapFactory.decodeStream(istr);
            istr.close();

            CIE1976Chart chart = new CIE1976Chart(chartSize, chartSize, new DataSource(), bitmap, 1);
            Measurement measurement = mMeasurements[mSelectedMeasurementId];
            // The chart receives the selected measurement's colour temperature before draw().
            chart.dataCCT = measurement.getTemperature();
            mImageView.setImageDrawable( new BitmapDrawable(getResources(), chart.draw()) );

        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Handle touch events here...
        if (event.getPointerCount() == 2) {
            if (mode == DRAG) {
                oldDist = spacing(event);
                Log.d(TAG, "oldDist=" + oldDist);
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    scale *= nScale;
                    nScale = 1;
                    midPoint(mid, event);
                    Log.d(TAG, "mode=ZOOM" );
                    mode = ZOOM;
                }
            }
        }
        // ACTION_MASK strips the pointer index bits so that pointer events match the plain action
        // constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.x = event.getX();
                start.y = event.getY();
                Log.d(TAG, "mode=DRAG" );
                mode = DRAG;
                break;
            // ACTION_UP falls through to ACTION_POINTER_UP; both end the gesture, and the
            // remaining finger does not drag until a new ACTION_DOWN.
            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                Log.d(TAG, "mode=NONE" );
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    Log.d(TAG, "mode=DRAG! " + (event.getX() - start.x) + " " + (event.getY() - start.y) );
                    // Starting from the snapshot makes the translation the total offset from the
                    // touch-down point, not a sum of per-event deltas.
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);

                }
                else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // Ratio against the finger spacing when the zoom began.
                        nScale = newDist / oldDist;
                        Log.d(TAG, "0newDist=" + newDist + " " + nScale + " " + scale);
                        // Clamps total zoom to 1..2: with scale 1.5 and a ratio of 2, the product
                        // 3 gives nScale = 2/1.5 ≈ 1.33; with a ratio of 0.5 the product 0.75
                        // gives nScale = 1/1.5.
                        if ((nScale*scale) > 2)
                            nScale = 2/scale;
                        if ((nScale*scale) < 1)
                            nScale = 1/scale;
                        Log.d(TAG, "1newDist=" + newDist + " " + nScale + " " + scale);
                        matrix.postScale(nScale, nScale, mid.x, mid.y);// 倍數縮放

                    }

                }
                break;
        }


        // Applied after every event, including ones that changed nothing.
        mImageView.setImageMatrix(matrix);


        // Consuming the event keeps the following MOVE and UP events coming to this listener.
        return true;
    }

    /**
     * Exposes each measurement as a (u', v') pair and puts the points in two special groups: the
     * selected measurement, and all the others.
     */
    private class DataSource extends TwoDimentionalChartDataSource {

        @Override
        public int numberOfSpecialGroups(Chart chart) {
            return 2;
        }

        @Override
        public ArrayList<Integer> indexesForSpecialGroup(Chart ch, int group) {
            ArrayList<Integer> indexes = new ArrayList<Integer>();
            // Group 1 is the selection; any other group number gets every other index.
            if (group == 1) {
                indexes.add(mSelectedMeasurementId);
            } else {
                for (int i = 0; i < mMeasurements.length; i++) {
                    if (i != mSelectedMeasurementId)
                        indexes.add(i);
                }
            }

            return indexes;
        }

        @Override
        public int numberOfDataPoints(Chart ch) {
            // Two values per measurement, u' then v'.
            return mMeasurements.length * 2;
        }

        @Override
        public double valueAtIndex(Chart chart, int index) {
            // Index 2k is u' and 2k+1 is v' of measurement k; e.g. index 5 gives v' of measurement
            // 2.
            Measurement measurement = mMeasurements[index / 2];
            Float value = null;
            if (index % 2 == 0)
                value = measurement.getU();
            else
                value = measurement.getV();

            return value.floatValue();
        }
    }
}
