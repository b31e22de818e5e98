/*
 * Shows a CIE 1931 chart drawn over a background asset. It plots every measurement from the
 * "measurements" argument and singles out one selected measurement, whose x, y and CCT also appear
 * as text. Each global layout pass rebuilds the chart bitmap until onStop removes the listener.
 * With more than one measurement, tapping the select text lists them by ordinal; the chosen item's
 * id becomes the selected index, which updates the text and redraws the chart. Touch input pans
 * and pinch-zooms the image through a matrix, and the combined zoom is kept between 1x and 2x.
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

import cc.calraria.asensetek.SpectrumGenius.charts.CIE1931Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.TwoDimentionalChartDataSource;

import java.io.InputStream;
import java.util.ArrayList;

public class CIE1931GraphFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener,
        View.OnClickListener, PopupMenu.OnMenuItemClickListener, View.OnTouchListener {
    private static final String TAG = "CIE1931GraphFragment";

    private Measurement mMeasurements[];
    private RelativeLayout mLayout;
    private ImageView mImageView;
    /**
     * Index into mMeasurements of the highlighted measurement; it is 0 on creation and afterwards
     * is set only from popup item ids, which are array positions.
     */
    private int mSelectedMeasurementId;

    /**
     * Pixels subtracted from the smaller layout dimension when sizing the chart bitmap.
     */
    private int GRAPH_ZOOM = 90;
    /**
     * matrix is what the image view shows; savedMatrix holds its value at the start of a drag or
     * zoom, so each move applies the full offset or factor to that snapshot instead of stacking
     * small steps.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Gesture state set by onTouch: NONE until a finger goes down, DRAG with one finger, ZOOM once
     * a second finger is more than 10 px from the first.
     */
    int mode = NONE;
    // Remember some things for zooming
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 0f;
    /**
     * scale is the zoom built up by earlier pinches; nScale is the factor of the current pinch and
     * is folded into scale when the next pinch starts.
     */
    float scale = 1f;
    float nScale = 1f;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle bundle = getArguments();
        Parcelable[] parcels = bundle.getParcelableArray("measurements");
        mMeasurements = new Measurement[parcels.length];
        System.arraycopy(parcels, 0, mMeasurements, 0, parcels.length);

        mLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_graph, container, false);
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this); // Register for layout complete callback
        mImageView = mLayout.findViewById(R.id.imageview);
        // The matrix scale type lets onTouch pan and zoom the bitmap through setImageMatrix.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setOnTouchListener(this);

        TextView titleTextView = mLayout.findViewById(R.id.title_textview);
        titleTextView.setText(S.localizedNameForParam(activity, "CIE1931"));

        TextView selectTextView = mLayout.findViewById(R.id.id_select_data);
        // With a single measurement there is nothing to choose, so the selector is hidden.
        if (mMeasurements.length > 1) {
            selectTextView.setOnClickListener(this);
        } else {
            selectTextView.setVisibility(View.GONE);
        }
        mSelectedMeasurementId = 0;
        // Fills the text views now, before the first layout pass draws the chart.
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
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Item ids are the array positions added in onClick, so this is always a valid index.
        mSelectedMeasurementId = menuItem.getItemId();
        setOnScreenParameter();

        redrawChart();
        return true;
    }

    /**
     * Shows the selected measurement's x and y to four decimals and its CCT rounded to whole
     * kelvin, so 4523.6 becomes "CCT: 4524 K".
     */
    private void setOnScreenParameter() {
        TextView textView = mLayout.findViewById(R.id.action_textview);
        Measurement measurement = mMeasurements[mSelectedMeasurementId];
        textView.setText(String.format("x:%.4f, y:%.4f", measurement.getX(), measurement.getY()));
        textView.setVisibility(View.VISIBLE);
        textView = mLayout.findViewById(R.id.cct_textview);
        textView.setText(String.format("CCT: %.0f K", measurement.getTemperature()));
    }

    @Override
    public void onClick(View view) {
        // Matches onCreateView, which only attaches this listener when there are two or more
        // measurements.
        if (mMeasurements.length < 2) {
            return;
        }

        PopupMenu popup = new PopupMenu(getActivity(), view);

        Menu menu = popup.getMenu();

        for (int j = 0; j < mMeasurements.length; j++) {
            int ordinal = j + 1;
            // English ordinal suffix: 1, 21 and 101 take st, 2 and 22 take nd, 3 and 23 take rd,
            // while 11, 12, 13 and 111 keep th because the last-two-digits test excludes them.
            int lastDigit = ordinal % 10;
            int lastTwoDigits = ordinal % 100;

            String suffix = "th";

            if (lastDigit == 1 && lastTwoDigits != 11) {
                suffix = "st";
            }

            if (lastDigit == 2 && lastTwoDigits != 12) {
                suffix = "nd";
            }

            if (lastDigit == 3 && lastTwoDigits != 13) {
                suffix = "rd";
            }

            // The localized format receives the 1-based ordinal and its suffix, while the item id
            // stays the 0-based array index.
            String title = String.format(getActivity().getString(R.string.fmt_ordial_result), ordinal, suffix);
            menu.add(0, j, j, title);
        }

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    private void midPoint(PointF point, MotionEvent event) {
        // Centre point of pointers 0 and 1, used as the pivot for postScale during a pinch.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private float spacing(MotionEvent event) {
        // Euclidean distance between pointers 0 and 1; for example, (0,0) and (30,40) give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void redrawChart() {
        try {
            InputStream resourceStream = getActivity().getAssets().open("bkg_cie1931.png");
            int width = mLayout.getWidth();
            int height = mLayout.getHeight();
            // The background is decoded from assets on every redraw. The side is the smaller
            // layout dimension minus GRAPH_ZOOM, so 1080x1700 gives 990. Any exception, including
            // a failed asset read, is printed and leaves the previous image in place.
            int size = Math.min(width, height) - GRAPH_ZOOM;
            Bitmap bitmap = BitmapFactory.decodeStream(resourceStream);
            resourceStream.close();
            CIE1931Chart chart = new CIE1931Chart(size, size, new DataSource(), bitmap, 1);
            chart.drawCharLabel = false;
            chart.drawCCTLabel = false;
            // Character and CCT labels are turned off on the chart; the coordinates and CCT appear
            // in the text views set by setOnScreenParameter.
            mImageView.setImageDrawable(new BitmapDrawable(getResources(), chart.draw()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Handle multi touch
        if (event.getPointerCount() == 2 && mode == DRAG) {
            oldDist = spacing(event);
            Log.d(TAG, "oldDist=" + oldDist);
            if (oldDist > 10f) {
                savedMatrix.set(matrix);
                scale = scale * nScale;
                nScale = 1f;
                midPoint(mid, event);
                Log.d(TAG, "mode=ZOOM");
                mode = ZOOM;
            }
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts from the current matrix.
                savedMatrix.set(matrix);
                start.x = event.getX();
                start.y = event.getY();
                Log.d(TAG, "mode=DRAG");
                mode = DRAG;
                break;
            case MotionEvent.ACTION_UP:
                mode = NONE;
                Log.d(TAG, "mode=NONE");
                break;
            // Lifting either finger of a pinch ends the gesture; moves of the remaining finger are
            // ignored until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                Log.d(TAG, "mode=NONE");
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    Log.d(TAG, "mode=DRAG!" + " " + (event.getX() - start.x) + " " + (event.getY() - start.y));
                    // Translates the snapshot by the full offset since ACTION_DOWN.
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // The factor is relative to the pinch start and is clamped so that scale *
                        // nScale stays within [1, 2]. With scale 1.5 and fingers twice as far
                        // apart, 3 exceeds 2, so nScale becomes 2/1.5 ≈ 1.33.
                        nScale = newDist / oldDist;
                        Log.d(TAG, "0newDist=" + newDist + " " + nScale + " " + scale);
                        if (nScale * scale > 2) {
                            nScale = 2 / (scale);
                        }
                        if (nScale * scale < 1) {
                            nScale = 1 / (scale);
                        }
                        Log.d(TAG, "1newDist=" + newDist + " " + nScale + " " + scale);
                        matrix.postScale(nScale, nScale, mid.x, mid.y);
                    }
                }
                break;
        }
        // The matrix is applied on every event, including events that change nothing.
        mImageView.setImageMatrix(matrix);
        return true; // indicate event was handled
    }

    private class DataSource extends TwoDimentionalChartDataSource {

        @Override
        public ArrayList<Integer> indexesForSpecialGroup(Chart chart, int i) {
            ArrayList<Integer> indexes = new ArrayList<Integer>();
            // Group 1 holds only the selected measurement; every other group number gets all the
            // remaining measurements.
            if (i == 1) {
                indexes.add(mSelectedMeasurementId);
                return indexes;
            }
            for (int j = 0; j < mMeasurements.length; j++) {
                if (j != mSelectedMeasurementId) {
                    indexes.add(j);
                }
            }

            return indexes;
        }

        @Override
        public int numberOfDataPoints(Chart chart) {
            return mMeasurements.length * 2;
        }

        @Override
        public double valueAtIndex(Chart chart, int i) {
            // Same interleaving as numberOfDataPoints: even i gives x and odd i gives y of
            // measurement i/2.
            Measurement measurement = mMeasurements[i / 2];
            Float value = 0f;
            if (i % 2 == 0) {
                value = measurement.getX();
            } else {
                value = measurement.getY();
            }

            return value;
        }

        @Override
        public int numberOfSpecialGroups(Chart chart) {
            return 2;
        }
    }
}
