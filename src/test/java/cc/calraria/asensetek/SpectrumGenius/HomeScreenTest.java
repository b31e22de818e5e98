/*
 * Tests the home screen, MainActivity, with the meter Bluetooth classes shadowed and the guide
 * already dismissed. One test clicks every drawer row and checks the started intent against a
 * table, another catches System.exit with a SecurityManager to test the double-back exit, and the
 * last connects a meter and waits for the battery icon. Each test starts from an empty static
 * meter list and a PREF_CHECK_VERSION equal to the stored version code, and home() clears the
 * intents start-up queued so the checks see only those the test triggers.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterAdapter;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class})
public class HomeScreenTest {

    /** Stands in for the process end System.exit would bring. */
    private static class ExitCalled extends SecurityException {
    }

    @Before
    public void pastTheGuide() {
        // mMeters is static and outlives each test, so it is emptied before each one.
        SpectrumMeterManager.mMeters.clear();
        // A checked version equal to the stored version code is what GuideTest's OK writes, after
        // which home did not start the guide.
        S.pref.edit().putInt("PREF_CHECK_VERSION", S.pref.getInt("PREF_VERSION_CODE", 0)).commit();
    }

    private ActivityController<MainActivity> home() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Meters.idle();
        // Intents queued during start-up are dropped so getNextStartedActivity returns only what a
        // drawer click or back press starts.
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller;
    }

    @Test
    public void eachDrawerRowOpensItsScreen() throws Exception {
        MainActivity home = home().get();
        ListView drawer = home.findViewById(R.id.left_drawer);
        // The table below has one entry per drawer row, in row order.
        assertEquals(16, drawer.getCount());
        String page = "file:///android_asset/";
        // Each entry is the expected class followed by extra key and value pairs; an empty entry
        // means the row starts nothing, and Intent.class marks the row that sends e-mail through a
        // chooser.
        Object[][] rows = {
                {},
                {DailyActivity.class},
                {ParameterChooserActivity.class, "measurementMode", "single"},
                {ParameterChooserActivity.class, "measurementMode", "multiple"},
                {ComparisonChooseRecordActivity.class},
                {KnowledgeActivity.class, "parMode", "global"},
                {RecordsActivity.class, "translateToRecord", RecordsActivity.translateType.FromMain.ordinal()},
                {SettingActivity.class},
                {WebBrowserActivity.class, "url", page + "Sgal_instruction_en.html", "title", "Instruction"},
                {KnowledgeChooseActivity.class},
                {PurchaseActivity.class},
                {WebBrowserActivity.class, "url", page + "faq_en.html", "title", "FAQ"},
                {WebBrowserActivity.class, "url", page + "version_en.html", "title", "Version"},
                {WebBrowserActivity.class, "url", page + "contact_us_en.html", "title", "Contact Us"},
                {Intent.class},
                {WebBrowserActivity.class, "url", page + "apps_en.html", "title", "Other Apps"},
        };
        for (int row = 0; row < rows.length; row++) {
            drawer.performItemClick(null, row, row);
            // Background tasks are awaited before reading the started intent, so a screen started
            // after such work is still caught.
            StartupTest.awaitAsyncTasks();
            Intent started = shadowOf(home).getNextStartedActivity();
            if (rows[row].length == 0) {
                assertNull("row 0 opens nothing", started);
                continue;
            }
            if (rows[row][0] == Intent.class) {
                // The question e-mail goes through the chooser.
                assertEquals(Intent.ACTION_CHOOSER, started.getAction());
                Intent email = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
                assertArrayEquals(new String[] {"service@vendor.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
                assertEquals(home.getString(R.string.label_question_for_sgal), email.getStringExtra(Intent.EXTRA_SUBJECT));
                assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("3.0.2"));
                continue;
            }
            assertEquals("row " + row, ((Class<?>) rows[row][0]).getName(), started.getComponent().getClassName());
            // Pairs are read two at a time: for {WebBrowserActivity.class, "url", u, "title", t}
            // the loop checks url against u at i = 1 and title against t at i = 3.
            for (int i = 1; i < rows[row].length; i += 2)
                assertEquals("row " + row, rows[row][i + 1], started.getExtras().get((String) rows[row][i]));
            // Opening the asset proves each local page exists; open throws IOException for a
            // missing one and fails the test.
            if (started.hasExtra("url"))
                RuntimeEnvironment.getApplication().getAssets()
                        .open(started.getStringExtra("url").substring(page.length())).close();
        }
    }

    @Test
    public void secondBackWithinTwoSecondsSavesTheReferenceAndExits() throws InterruptedException {
        // The previous manager is restored in finally so later tests run without this one.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Permission checks are allowed so only the exit is intercepted.
            @Override public void checkPermission(Permission perm) {
            }

            @Override public void checkPermission(Permission perm, Object context) {
            }

            @Override public void checkExit(int status) {
                // Throwing stops System.exit from ending the test process; the exception returns
                // through onBackPressed to the test.
                throw new ExitCalled();
            }
        });
        try {
            MainActivity home = home().get();
            home.onBackPressed();
            // The first back only shows the exit toast and leaves the screen open.
            assertEquals(home.getString(R.string.message_exit_application), ShadowToast.getTextOfLatestToast());
            assertFalse(home.isFinishing());

            // Too late (the screen reads the wall clock): the window starts again.
            Thread.sleep(2100);
            // After 2.1 seconds the window has lapsed, so this back counts as a first one again:
            // still not finishing, and a second toast is shown.
            home.onBackPressed();
            assertFalse(home.isFinishing());
            assertEquals(2, ShadowToast.shownToastCount());

            // A distinctive index proves the saved preference, whose default is -1, was written
            // from this field.
            SpectrumDataProcessor.selectedPAR_G = 2;
            try {
                // This back comes within two seconds of the last, so it saves and exits.
                home.onBackPressed();
                fail("the second back did not exit");
            } catch (ExitCalled expected) {
            }
            assertTrue(home.isFinishing());
            assertEquals(2, S.pref.getInt("PREF_SAVE_PARINDEX", -1));
        } finally {
            System.setSecurityManager(previous);
            // The static index is reset so other tests see its usual value.
            SpectrumDataProcessor.selectedPAR_G = 0;
        }
    }

    @Test
    public void batteryIconShowsTheConnectedMetersLevel() throws Exception {
        ActivityController<MainActivity> controller = home();
        ImageView battery = controller.get().findViewById(R.id.battery_level_imageview);
        // No icon is shown before a meter connects.
        assertNull(battery.getDrawable());

        Meters.connect("LPE-00000001");     // the stand-in reports 75 %
        // Pause and resume make home look at the connected meter again.
        controller.pause().resume();
        // Polls up to 500 times with 10 ms sleeps, about five seconds plus idling, until the icon
        // appears.
        for (int i = 0; i < 500 && battery.getDrawable() == null; i++) {
            Meters.idle();
            Thread.sleep(10);
        }
        assertNotNull("no battery icon", battery.getDrawable());
        // The reported level must map to the img_battery_4 drawable.
        assertEquals(R.drawable.img_battery_4, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }
}
