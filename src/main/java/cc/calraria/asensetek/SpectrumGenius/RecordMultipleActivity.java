/*
 * Shows the current book's measurements on two swipeable pages, a save-result page and a
 * multi-measurement list, with one dot per page marking the selected page. onCreate loads the
 * book's measurements in timestamp order and then shows page 0. Each page change builds a fresh
 * fragment by reflection and replaces the active one in a single transaction. On the list page the
 * right bar button toggles edit mode, swapping the email and analyze buttons for delete and
 * passing the state to the fragment; on the other page it opens SaveResultActivity. The
 * processDelete, processAnalyze and processEmail handlers act on these same measurements.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordMultipleActivity extends BaseActivity {
    /**
     * Of these request codes, only REQ_EDIT_NOTE is checked, in onActivityResult.
     */
    static final int REQ_TAKE_PICTURE = 1;
    static final int REQ_EDIT_NOTE = 2;
    static final int REQ_SELECT_PICTURE = 3;
    static final String TAG = "RecordMultipleActivity";

    private List<Measurement> mMeasurementList;
    private List<Record> mRecords;
    private Measurement[] mMeasurements;

    private FrameLayout mFrameLayout;
    private LinearLayout mDotsLayout;
    /**
     * Index into mFragmentClasses of the page on screen; it also picks which dot is fully opaque.
     */
    private int mSelectedFrame = 0;
    private OnSwipeTouchListener mOnSwipeTouchListener;
    private ArrayList<Class> mFragmentClasses = new ArrayList<Class>();
    private Fragment mActiveFragment;
    private Book localBook;
    private boolean mIsEditing = false;
    private String mMeasurementMode;
    private int viewID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_multiple);
        setupBackButton();
        setupEditButton();
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras. In save mode the title is the book's product name, or the
        // current record's product name when the book has none.
        if(extras.getBoolean("saveMode")) {
            if(S.currentBook.getProductName() != null)
                setupTitle(S.currentBook.getProductName());
            else
                setupTitle(S.currentRecord.getProductName());
        }
        else {
            setupTitle(getString(R.string.title_activity_save_result));
        }
        mMeasurementMode = extras.getString("measurementMode");
        localBook = S.currentBook;
        mRecords = S.daoSession.
                getRecordDao().queryBuilder().where(RecordDao.Properties.BookId.eq(localBook.getId())).list();

        // Only column 1, the fragment class, is read; the row order here is the page order on
        // screen.
        Object[][] fragmentInfo = {
                {"Spectrum", SaveResultFragment.class},
                {"Spectrum", MultipleListFragment.class}
        };

        for (int i = 0; i < fragmentInfo.length; ++i) {
            Class fragmentClass = (Class) fragmentInfo[i][1];
            mFragmentClasses.add(fragmentClass);
        }

        mOnSwipeTouchListener = new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                // Swiping right goes back a page and swiping left goes forward;
                // showFragmentAtIndex ignores indexes past either end, so a swipe beyond the first
                // or last page does nothing.
                showFragmentAtIndex(mSelectedFrame - 1);
            }

            @Override
            public void onSwipeLeft() {
                showFragmentAtIndex(mSelectedFrame+1);
            }
        };

        mFrameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        mDotsLayout = (LinearLayout) findViewById(R.id.page_dots_layout);
        mFrameLayout.setOnTouchListener(mOnSwipeTouchListener);

        // Dot size and margins are raw pixels, not density-scaled.
        LinearLayout.LayoutParams dotLayoutParams = new LinearLayout.LayoutParams(10, 10);
        dotLayoutParams.setMargins(5, 5, 5, 5);

        for (int i = 0 ; i < mFragmentClasses.size() ; i++) {
            ImageView dotImageView = new ImageView(this);
            dotImageView.setImageResource(R.drawable.gray_dot);
            mDotsLayout.addView(dotImageView, dotLayoutParams);
        }
        // Sorted by ascending timestamp, then copied into an array because the Bundle and Intent
        // extras used below take a Parcelable array rather than a List.
        mMeasurementList = S.daoSession.getMeasurementDao().queryBuilder().where(MeasurementDao.Properties.BookId.eq(S.currentBook.getId())).orderAsc(MeasurementDao.Properties.Timestamp).list();
        mMeasurements = new Measurement[mMeasurementList.size()];
        for (int i = 0; i < mMeasurementList.size(); i++) {
            mMeasurements[i] = mMeasurementList.get(i);
        }
        showFragmentAtIndex(mSelectedFrame);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private Fragment createFragmentAtIndex(int index) {
        try {
            Bundle arguments = new Bundle();
            // Only the save-result page gets recordtype 2; both pages receive the whole
            // measurement array.
            if(index == 0)
                arguments.putInt("recordtype", 2);
            arguments.putParcelableArray("measurements", mMeasurements);
            Class fragmentClass = mFragmentClasses.get(index);
            // newInstance needs a public no-argument constructor; on any failure the stack trace
            // is printed and null is returned.
            Fragment fragment = (Fragment) fragmentClass.newInstance();
            fragment.setArguments(arguments);
            return fragment;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private void showFragmentAtIndex(int index) {
        if (index < 0 || index >= mFragmentClasses.size())
            return;

        // Out-of-range requests return above, leaving the selection and the fragment untouched.
        mSelectedFrame = index;
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The old fragment is removed and a new instance is added in one transaction, so page
        // state is not kept; returning to a page rebuilds it from its arguments.
        if (mActiveFragment != null)
            ft.remove(mActiveFragment);
        mActiveFragment = createFragmentAtIndex(index);
        ft.add(R.id.frame_layout, mActiveFragment);
        ft.commit();

        int pageCount = mDotsLayout.getChildCount();

        for (int i = 0 ; i < pageCount ; i++) {
            // The selected dot is fully opaque and the others are at half opacity.
            mDotsLayout.getChildAt(i).setAlpha(i == mSelectedFrame ? 1.0f : 0.5f);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_EDIT_NOTE) {
            // Finishes for REQ_EDIT_NOTE whatever the result code; other requests are ignored.
            finish();
        }
    }
    public void setupEditButton() {
        setupRightBarButton(R.drawable.btn_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mActiveFragment instanceof MultipleListFragment) {
                    mIsEditing = !mIsEditing;
                    if (mIsEditing) {
                        // Entering edit mode hides the left bar button and the email and analyze
                        // buttons and shows delete; leaving edit mode reverses each of these
                        // changes.
                        setupRightBarButton(R.drawable.btn_remove);
                        goneLeftBarButton();
                        findViewById(R.id.btn_email).setVisibility(View.GONE);
                        findViewById(R.id.btn_analyze).setVisibility(View.GONE);
                        findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
                    }
                    else {
                        setupRightBarButton(R.drawable.btn_edit);
                        visibleLeftBarButton();
                        findViewById(R.id.btn_delete).setVisibility(View.GONE);
                        findViewById(R.id.btn_email).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_analyze).setVisibility(View.VISIBLE);
                    }
                    ((MultipleListFragment) mActiveFragment).onEditButtonCall(mIsEditing);
                }
                else {
                    saveResults();
                }
            }
        });
    }
    public void saveResults() {
        Intent intent = new Intent(this, SaveResultActivity.class);
        // Unlike processAnalyze, this passes the fixed mode "recordmultiple" rather than the mode
        // this activity was started with.
        intent.putExtra("measurementMode", "recordmultiple");
        intent.putExtra("editMode", true);
        intent.putExtra("measurements", mMeasurements);
        intent.putExtra("saveMode",true);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }
    public void processDelete(View v){
        // Deletion is delegated to the list fragment and does nothing on the other page.
        if(mActiveFragment instanceof MultipleListFragment){
        ((MultipleListFragment) mActiveFragment).onDelButtonCall();
        }
    }
    public void processAnalyze(View v){
        Intent intent = new Intent(this, ParameterChooserActivity.class);
        intent.putExtra("measurements", mMeasurements);
        intent.putExtra("measurementMode", mMeasurementMode);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }
    public void processEmail(View v) throws IOException {
            // Sends the list read in onCreate, which holds the same measurements as mMeasurements.
            Util.emailMultiple(this, mMeasurementList);
    }

    public OnSwipeTouchListener getOnSwipeTouchListener() {
        // Returns the detector that drives page changes, so any view that forwards touches to it
        // turns pages too.
        return mOnSwipeTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On the save-result page each event is dispatched normally and then also fed to the swipe
        // detector, whose result is returned, so swipes register even when a child consumed the
        // touch. On the other page, the frame layout's listener sees only the touches its children
        // leave unhandled.
        if(mActiveFragment instanceof SaveResultFragment) {
            super.dispatchTouchEvent(ev);
            return mOnSwipeTouchListener.onTouch(null, ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }
}
