/*
 * Checks the first-start guide, IndicatorActivity, as MainActivity launches it with Bluetooth
 * reported on. The setup builds home, takes the intent home started and builds the guide from that
 * intent, so the guide receives exactly what home sent. Page views are found through the tags
 * FragmentPagerAdapter gives its fragments, and closeDialog reaches the close choices through the
 * second page's close button. The tests read S.pref to tell OK, which records the version code,
 * from Cancel, which only turns PREF_SHOW_GUIDE off.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /**
     * The home controller is kept so a test can pause and resume home after the guide is closed.
     */
    private ActivityController<MainActivity> mHome;
    private ActivityController<IndicatorActivity> mGuideController;
    private IndicatorActivity mGuide;

    /** Starts the home screen as on a fresh install, and the guide with the intent it sends. */
    @Before
    public void openTheGuideFromHome() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mHome = Robolectric.buildActivity(MainActivity.class).setup();
        // On a fresh install the activity home starts must be the guide.
        Intent intent = shadowOf(mHome.get()).getNextStartedActivity();
        assertEquals(IndicatorActivity.class.getName(), intent.getComponent().getClassName());
        mGuideController = Robolectric.buildActivity(IndicatorActivity.class, intent).setup();
        mGuide = mGuideController.get();
        Meters.idle();
    }

    private View page(int position) {
        // FragmentPagerAdapter tags each fragment "android:switcher:" + pager id + ":" + position;
        // a page that has not been created yields a null fragment and a NullPointerException here.
        return mGuide.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.indicator_pager + ":" + position).getView();
    }

    /** Goes to the second page and taps its close button; returns the "don't show again" dialog. */
    private ListView closeDialog() {
        ((ViewPager) mGuide.findViewById(R.id.indicator_pager)).setCurrentItem(1, false);
        // Idling lets the pager create and attach the second page before its view is looked up.
        Meters.idle();
        page(1).findViewById(R.id.close_image_view).performClick();
        Meters.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mGuide.getString(R.string.message_donot_show_again), shadowOf(dialog).getTitle().toString());
        // OK and Cancel are list items, not dialog buttons, so callers click rows of this list.
        return dialog.getListView();
    }

    @Test
    public void okHidesTheGuideForThisVersionAndHomeFollows() {
        View first = page(0);
        assertEquals(mGuide.getString(R.string.label_top_guide_first_0),
                ((TextView) first.findViewById(R.id.top_second_text_view)).getText().toString());
        // The first page has no close button; only the second page can end the guide.
        assertEquals(View.GONE, first.findViewById(R.id.close_image_view).getVisibility());

        ListView choices = closeDialog();
        WebView promo = page(1).findViewById(R.id.webView);
        // The second page's web view loads the English promotion page from the app's assets.
        assertEquals("file:///android_asset/promoevent_en.html", shadowOf(promo).getLastLoadedUrl());
        assertEquals(mGuide.getString(R.string.ok), choices.getAdapter().getItem(0));
        // Row 0 is OK, as the adapter check above confirms.
        choices.performItemClick(null, 0, 0);
        Meters.idle();

        // Different defaults, -1 and -2, make this pass only if PREF_CHECK_VERSION was actually
        // written with the stored version code.
        assertEquals(S.pref.getInt("PREF_VERSION_CODE", -1), S.pref.getInt("PREF_CHECK_VERSION", -2));
        assertFalse(S.pref.getBoolean("PREF_SHOW_GUIDE", true));
        assertTrue(mGuide.isFinishing());

        // Start intents queued earlier are cleared so only one sent on resume would count; null
        // shows home does not start the guide again.
        shadowOf(mHome.get()).clearNextStartedActivities();
        mHome.pause().resume();
        assertNull(shadowOf(mHome.get()).getNextStartedActivity());
    }

    @Test
    public void cancelHidesTheGuideForThisRunOnly() {
        ListView choices = closeDialog();
        assertEquals(mGuide.getString(R.string.cancel), choices.getAdapter().getItem(1));
        // Row 1 is Cancel.
        choices.performItemClick(null, 1, 1);
        Meters.idle();

        // Unlike OK, Cancel writes no PREF_CHECK_VERSION, yet PREF_SHOW_GUIDE is still turned off
        // and the guide finishes.
        assertFalse(S.pref.contains("PREF_CHECK_VERSION"));
        assertFalse(S.pref.getBoolean("PREF_SHOW_GUIDE", true));
        assertTrue(mGuide.isFinishing());
    }

    @Test
    public void pagesKeepTheirContentWhenTheGuideIsRecreated() {
        ((ViewPager) mGuide.findViewById(R.id.indicator_pager)).setCurrentItem(1, false);
        Meters.idle();
        // recreate destroys the old instance, so mGuide is replaced before page() is used again.
        mGuide = mGuideController.recreate().get();
        Meters.idle();
        // After recreation the restored second page still shows its web view and close button, and
        // the first page still hides its close button.
        assertEquals(View.VISIBLE, page(1).findViewById(R.id.webView).getVisibility());
        assertEquals(View.VISIBLE, page(1).findViewById(R.id.close_image_view).getVisibility());
        assertEquals(View.GONE, page(0).findViewById(R.id.close_image_view).getVisibility());
    }
}
