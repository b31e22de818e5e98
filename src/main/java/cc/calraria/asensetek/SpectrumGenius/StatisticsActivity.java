/*
 * Shows a swipeable sequence of statistics pages for the measurements and parameter keys passed in
 * the launching intent. Page 0 is always the parameter table, and a graph page follows for each
 * supported diagram key in the selection. Every page change goes through showFragmentAtIndex,
 * which builds a fresh fragment from the stored class list, swaps it into the frame and re-dims a
 * row of dots. Swipes on the frame, the two page buttons and state restoration all move the same
 * index, mSelectedFrame.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class StatisticsActivity extends BaseActivity {
    static final String TAG = "StatisticsActivity";
    private FrameLayout mFrameLayout;
    private LinearLayout mDotsLayout;
    private Fragment mActiveFragment;
    /**
     * Both mMeasurements and mParameterKeys are put unchanged into the arguments of every page
     * that is created.
     */
    private Measurement[] mMeasurements;
    private ArrayList<String> mParameterKeys = new ArrayList<String>();
    /**
     * Index into mFragmentClasses of the page on screen; it also picks the one dot drawn fully
     * opaque.
     */
    private int mSelectedFrame = 0;
    /**
     * Page order. Its size fixes the number of dots and the valid index range 0 to size-1.
     */
    private ArrayList<Class> mFragmentClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        setupBackButton();
        setupTitle(getString(R.string.title_activity_statistics));
        setupHomeButton();

        // Extract parameters
        Bundle extras = getIntent().getExtras();
        Parcelable[] measurements = extras.getParcelableArray("measurements");
        mMeasurements = new Measurement[measurements.length];
        // The typed copy throws ArrayStoreException if any parcelable in the extra is not a
        // Measurement.
        System.arraycopy(measurements, 0, mMeasurements, 0, measurements.length);
        mParameterKeys = extras.getStringArrayList("selectedParameters");

        // Prepare fragments
        mFragmentClasses = new ArrayList<>();
        mFragmentClasses.add(ParamStatisticTableFragment.class);

        // Graph pages are added in this fixed order, whatever the order of the selection. For
        // example, selecting "IEC-SDCM" and "CIE1976" gives three pages: table, CIE1976, SDCM.
        Object graphParms[][]={
                {"CIE1931", CIE1931GraphFragment.class },
                {"CIE1976", CIE1976GraphFragment.class },
                {"C78.377-2008", C78377GraphFragment.class },
                {"IEC-SDCM", SDCMGraphFragment.class }};

        for (int i = 0; i < graphParms.length; ++i) {
            String key = (String) graphParms[i][0];
            if (mParameterKeys.contains(key)) {
                Class fragmentClass = (Class) graphParms[i][1];
                mFragmentClasses.add(fragmentClass);
            }
        }
        mFrameLayout = (FrameLayout)findViewById(R.id.frame_layout);
        mDotsLayout = (LinearLayout)findViewById(R.id.page_dots_layout);
        // Swiping right goes back one page and swiping left goes forward. Steps past either end
        // are ignored by the range check in showFragmentAtIndex.
        mFrameLayout.setOnTouchListener(new OnSwipeTouchListener(StatisticsActivity.this) {
            @Override
            public void onSwipeRight() {
                showFragmentAtIndex(mSelectedFrame-1);
            }
            @Override
            public void onSwipeLeft() {
                showFragmentAtIndex(mSelectedFrame+1);
            }
        });

        // Prepare page indicator
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(10, 10);
        lParams.setMargins(5, 5, 5, 5);
        for (int i = 0; i < mFragmentClasses.size(); ++i) {
            ImageView dotView = new ImageView(this);
            dotView.setImageResource(R.drawable.gray_dot);
            mDotsLayout.addView(dotView, lParams);
        }

        // After a configuration change the framework has restored the page shown; it is taken up
        // here, so that it is replaced rather than stacked under, and its index is kept.
        if (savedInstanceState != null) {
            mActiveFragment = getFragmentManager().findFragmentById(R.id.frame_layout);
            mSelectedFrame = mFragmentClasses.indexOf(mActiveFragment.getClass());
        }
        showFragmentAtIndex(mSelectedFrame);
    }

    public void showPreviousPage(View v) {
        showFragmentAtIndex(mSelectedFrame-1);
    }

    public void showNextPage(View v) {
        showFragmentAtIndex(mSelectedFrame+1);
    }

    /**
     * Pages are built by reflection, so each class needs a public no-argument constructor. Each
     * call makes a new instance with the same arguments. On failure the exception is printed and
     * null is returned.
     */
    private Fragment createFragmentAtIndex(int index) {
        try {
            Bundle frameBundle = new Bundle();
            frameBundle.putParcelableArray("measurements", mMeasurements);
            frameBundle.putStringArrayList("selectedParameters", mParameterKeys);
            Fragment newFragment = (Fragment) mFragmentClasses.get(index).newInstance();
            newFragment.setArguments(frameBundle);
            return newFragment;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An out-of-range index leaves the page, the index and the dots as they are. The old page is
     * removed and the new one added in one transaction, so nothing a page held is kept when you
     * come back to it.
     */
    private void showFragmentAtIndex(int index) {
        if(index < 0 || index >= mFragmentClasses.size()) {
            return;
        }
        mSelectedFrame = index;
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        if (mActiveFragment != null) {
            fragmentTransaction.remove(mActiveFragment);
        }
        mActiveFragment = createFragmentAtIndex(index);
        fragmentTransaction.add(R.id.frame_layout, mActiveFragment);
        fragmentTransaction.commit();

        // Also update page indicator
        for (int i = 0, count = mDotsLayout.getChildCount(); i < count; ++i) {
            float alpha;
            if (i == mSelectedFrame) {
                alpha = 1;
            } else {
                alpha = 0.5f;
            }
            mDotsLayout.getChildAt(i).setAlpha(alpha);
        }
    }
}
