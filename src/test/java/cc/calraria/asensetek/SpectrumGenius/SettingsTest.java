/*
 * Drives the app's settings screens under Robolectric the way a user would, then checks what each
 * action left behind: preferences in S.pref, rows in S.daoSession, files under external storage,
 * or the intent of the next screen. Every tap goes through the helpers at the bottom, which
 * inflate a fresh row from the adapter, pass it to performItemClick and then call idle() so that
 * posted UI work has run before any assertion. Dialog input goes through enter(), which types into
 * the latest dialog and presses OK. Connected meters live in SpectrumMeterManager.mMeters, which
 * the @After hook empties so no test inherits another's meter.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static cc.calraria.asensetek.SpectrumGenius.Meters.idle;
import static cc.calraria.asensetek.SpectrumGenius.Meters.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterAdapter;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterGatt;

/** The settings screens, opened from SettingActivity as the user does (J4-J8). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class})
public class SettingsTest {
    // Runs after every test. SettingActivity shows 7 rows with a connected meter and 5 without, as
    // the tests below assert, so a meter left in mMeters would change the next test's rows.
    @After
    public void noMeterLeftConnected() {
        SpectrumMeterManager.mMeters.clear();
    }

    @Test
    public void cleanDeviceCacheDeletesTheChosenMeterFile() throws Exception {
        // DeviceListActivity lists this folder. The extra notes.txt checks that only the .dat file
        // becomes a row, hence the count of 1.
        File params = new File(Environment.getExternalStorageDirectory(), "SpectrumGeniusAL/params");
        params.mkdirs();
        File dat = write(new File(params, "LPE-00000001.dat"), "0");
        write(new File(params, "notes.txt"), "0");

        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.menu_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("LPE-00000001.dat", title(row(list, 0)));

        // The order matters: edit mode first, then the row click marks row 0, and only then does
        // delete act on the marked file.
        activity.findViewById(R.id.edit_textview).performClick();
        click(list, 0);
        activity.findViewById(R.id.delete_textview).performClick();
        // until() polls because the list empties only after the delete has finished; the file
        // check is safe only once the count reaches 0.
        until(() -> list.getAdapter().getCount() == 0);
        assertFalse(dat.exists());
    }

    @Test
    public void rowsTappedBeforeEditModeAreNotDeletedWithTheOneWhoseButtonIsPressed() throws Exception {
        File params = new File(Environment.getExternalStorageDirectory(), "SpectrumGeniusAL/params");
        File shortName = write(new File(params, "LPE-7.dat"), "0");
        File pressed = write(new File(params, "LPE-00000008.dat"), "0");

        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.menu_listview);
        // The adapter's file order is not assumed, so the row holding the short name is found in
        // either 0 or 1, and the other row is then 1 - shortRow.
        int shortRow = title(row(list, 0)).equals("LPE-7.dat") ? 0 : 1;
        assertEquals("LPE-7.dat", title(row(list, shortRow)));
        click(list, shortRow);                                  // not in edit mode yet

        activity.findViewById(R.id.edit_textview).performClick();
        // The row's own edit button deletes only its file, so the earlier tap outside edit mode
        // must not carry over. The test waits for that file to vanish, then idles so the list can
        // redraw with one row.
        row(list, 1 - shortRow).findViewById(R.id.cell_edit_button).performClick();
        until(() -> !pressed.exists());
        idle();
        assertTrue(shortName.exists());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void integrationTimeIsSetByHandAndSavedOnBack() {
        IntegrationTimeSettingActivity activity = Robolectric.buildActivity(IntegrationTimeSettingActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());

        // The screen starts with a single row. Clicking it turns auto off and the list grows to 3
        // rows, with the stepper at index 2.
        click(list, 0);                       // Auto off: the hint and the stepper appear
        assertEquals(3, list.getAdapter().getCount());
        View stepper = row(list, 2);
        stepper.findViewById(R.id.stepper_textview).performClick();
        enter("250");
        // Rows are inflated anew on each call, so the stepper is fetched again after the dialog;
        // the old view would still show the earlier value.
        stepper = row(list, 2);
        // Pressing the right arrow adds one to the typed value: 250 becomes 251.
        stepper.findViewById(R.id.stepper_right_imageview).performClick();
        assertEquals("251", ((TextView) row(list, 2).findViewById(R.id.stepper_textview)).getText().toString());

        // The values reach S.pref only on back, which also finishes the screen.
        activity.onBackPressed();
        assertFalse(S.pref.getBoolean("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", true));
        assertEquals(251, S.pref.getInt("PREF_INTEGRATION_TIME", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void integrationTimeStaysWithin6To16000() {
        // Auto is off and the value starts at the lower bound, so the stepper row is already at
        // index 2 when the screen opens.
        S.pref.edit().putBoolean("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", false).putInt("PREF_INTEGRATION_TIME", 6).commit();
        IntegrationTimeSettingActivity activity = Robolectric.buildActivity(IntegrationTimeSettingActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);

        // The bounds are traced in turn. Left at 6 stays 6, typed 99999 is capped to 16000, and
        // right at 16000 stays 16000. Typed 2 is raised to 6, and empty input leaves 6.
        row(list, 2).findViewById(R.id.stepper_left_imageview).performClick();
        assertEquals(6, activity.mIntegrationTime);
        row(list, 2).findViewById(R.id.stepper_textview).performClick();
        enter("99999");
        assertEquals(16000, activity.mIntegrationTime);
        row(list, 2).findViewById(R.id.stepper_right_imageview).performClick();
        assertEquals(16000, activity.mIntegrationTime);
        row(list, 2).findViewById(R.id.stepper_textview).performClick();
        enter("2");
        assertEquals(6, activity.mIntegrationTime);
        row(list, 2).findViewById(R.id.stepper_textview).performClick();
        enter("");
        assertEquals(6, activity.mIntegrationTime);
    }

    @Test
    public void imageSettingsAreSaved() {
        SaveImageSettingActivity activity = Robolectric.buildActivity(SaveImageSettingActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);

        // Row 0 switches image saving off, so the stored flag reads false.
        click(list, 0);
        assertFalse(S.pref.getBoolean("PREF_SHOULD_SAVE_IMAGES", true));
        click(list, 1);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // The size dialog opens with position 2 checked. Choosing position 0 stores 100 under
        // PREF_SAVE_IMAGE_SIZE, and row 1's detail then reads label_large.
        assertEquals(2, sizes.getListView().getCheckedItemPosition());   // Small by default
        sizes.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(100, S.pref.getInt("PREF_SAVE_IMAGE_SIZE", 0));
        assertEquals(activity.getString(R.string.label_large),
                ((TextView) row(list, 1).findViewById(R.id.cell_detail_textview)).getText().toString());
    }

    @Test
    public void agentsAndManufacturersAreAddedOnceAndDeleted() throws Exception {
        IdentitySettingActivity activity = Robolectric.buildActivity(IdentitySettingActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        AgentDao agents = S.daoSession.getAgentDao();
        long before = agents.count();

        // Two adds, one per popup item. Only the agent table grows by one, and the manufacturer is
        // checked by name in its own table.
        add(activity, R.id.action_add_agent, "Alice");
        add(activity, R.id.action_add_manufacturer, "Lumen Co");
        assertEquals(before + 1, agents.count());
        assertEquals(1, S.daoSession.getManufacturerDao().queryBuilder()
                .where(ManufacturerDao.Properties.Name.eq("Lumen Co")).count());
        // Row 0 is the Agent header and existing agents fill rows 1 to before, so the new name
        // lands last. With no agents before, that is row 1.
        int agentRow = (int) before + 1;      // row 0 is the Agent header
        assertEquals("Alice", title(row(list, agentRow)));

        // edit mode (the bar's right button), tick Alice, then the bottom button deletes
        activity.getActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        click(list, agentRow);
        // The delete task is caught rather than run. It is then run on its own thread and joined,
        // so the database delete is done while the UI thread has not yet updated the list.
        List<Runnable> work = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        activity.findViewById(R.id.nextbutton).performClick();
        // The executor is restored right after the click, so later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Thread worker = new Thread(work.get(0));
        worker.start();
        worker.join();
        // Redrawn while the row goes: Alice is there until the UI thread drops her.
        assertEquals("Alice", title(row(list, agentRow)));
        // The list drops the row only when the UI thread handles the task's result; until() waits
        // for the agent count to return to before.
        until(() -> agents.count() == before);
        assertEquals(0, agents.queryBuilder().where(AgentDao.Properties.Name.eq("Alice")).count());
    }

    @Test
    public void aSecondAgentOfTheSameNameOrAnEmptyNameIsRefused() {
        IdentitySettingActivity activity = Robolectric.buildActivity(IdentitySettingActivity.class).setup().get();
        AgentDao agents = S.daoSession.getAgentDao();

        // The second add of the same name is refused with error_name_exists, and an empty name
        // with error_name_cannot_be_emtpy. The final counts show that neither reached the table.
        add(activity, R.id.action_add_agent, "Bob");
        add(activity, R.id.action_add_agent, "Bob");
        assertEquals(activity.getString(R.string.error_name_exists), ShadowToast.getTextOfLatestToast());
        add(activity, R.id.action_add_agent, "");
        assertEquals(activity.getString(R.string.error_name_cannot_be_emtpy), ShadowToast.getTextOfLatestToast());
        assertEquals(1, agents.queryBuilder().where(AgentDao.Properties.Name.eq("Bob")).count());
        assertEquals(0, agents.queryBuilder().where(AgentDao.Properties.Name.eq("")).count());
    }

    @Test
    public void sensorBoardMeterShowsTemperatureHumidityAndPrecision() throws Exception {
        // Cleared before connecting, so this meter is the only one, and SettingActivity shows its
        // 7 rows.
        SpectrumMeterManager.mMeters.clear();
        Meters.connect("LPP-00000001");
        S.pref.edit().putBoolean("PREF_HAS_TEMP_HUM", false).putBoolean("PREF_SLOW_MODE", false).commit();

        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        ListView list = (ListView) settings.findViewById(R.id.listview);
        assertEquals(7, list.getAdapter().getCount());

        // Rows 4 and 5 open the temperature and precision screens. Flipping each screen's first
        // toggle sets its preference from false to true.
        toggleFirstRow(open(settings, list, 4, TempHumSettingActivity.class));
        assertTrue(S.pref.getBoolean("PREF_HAS_TEMP_HUM", false));
        toggleFirstRow(open(settings, list, 5, PrecisionSettingActivity.class));
        assertTrue(S.pref.getBoolean("PREF_SLOW_MODE", false));

        // The pause and resume come before the details are read, and after them rows 4 and 5 show
        // label_on.
        controller.pause().resume();
        assertEquals(settings.getString(R.string.label_on), detail(row(list, 4)));
        assertEquals(settings.getString(R.string.label_on), detail(row(list, 5)));
    }

    @Test
    public void tappingATemperatureOrPrecisionRowMovesItsToggleWithTheSetting() {
        String[] keys = {"PREF_HAS_TEMP_HUM", "PREF_SLOW_MODE"};
        S.pref.edit().putBoolean(keys[0], false).putBoolean(keys[1], false).commit();
        Activity[] screens = {Robolectric.buildActivity(TempHumSettingActivity.class).setup().get(),
                Robolectric.buildActivity(PrecisionSettingActivity.class).setup().get()};
        for (int i = 0; i < screens.length; i++) {
            ListView list = (ListView) screens[i].findViewById(R.id.listview);
            click(list, 0);
            assertTrue(S.pref.getBoolean(keys[i], false));
            // getChildAt reads the row actually laid out on screen, not a freshly inflated one.
            // This checks that the shown toggle moved when the row, not the toggle, was tapped.
            ViewGroup accessory = (ViewGroup) list.getChildAt(0).findViewById(R.id.cell_right_accessory_layout);
            assertTrue(((ToggleButton) accessory.getChildAt(0)).isChecked());
        }
    }

    @Test
    public void settingRowsOpenTheirScreens() {
        SpectrumMeterManager.mMeters.clear();
        S.pref.edit().putBoolean("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", false).putInt("PREF_INTEGRATION_TIME", 2500).commit();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.listview);

        // With no meter connected, there are 5 rows.
        assertEquals(5, list.getAdapter().getCount());
        Class<?>[] screens = {BluetoothSettingActivity.class, IdentitySettingActivity.class,
                SaveImageSettingActivity.class, IntegrationTimeSettingActivity.class, DeviceListActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Each click records one started intent, and getNextStartedActivity removes it, so
            // each pass sees only the screen just opened.
            click(list, i);
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        // A stored 2500 is shown as "2.5s" on row 3.
        assertEquals("2.5s", detail(row(list, 3)));
    }

    // ---- helpers ----

    private static <T extends Activity> T open(Activity from, ListView list, int position, Class<T> screen) {
        // Pops the intent the row click started, checks its class, and builds that screen from the
        // same intent, so it gets the extras the app passed.
        click(list, position);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void toggleFirstRow(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // The toggle is the first child of the row's accessory layout. It is clicked directly, not
        // by tapping the row.
        ViewGroup accessory = (ViewGroup) row(list, 0).findViewById(R.id.cell_right_accessory_layout);
        ((ToggleButton) accessory.getChildAt(0)).performClick();
        idle();
    }

    /** Adds a name as the user does: the add button, the PopupMenu item, the name dialog. */
    private static void add(IdentitySettingActivity activity, int menuItem, String name) {
        // The add button shows a popup. Its listener is called with the chosen item, which opens
        // the name dialog that enter() fills.
        activity.findViewById(R.id.nextbutton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItem));
        enter(name);
    }

    /** Types into the latest input dialog and presses OK. */
    private static void enter(String text) {
        // The latest dialog must be an input dialog whose custom view is an EditText; otherwise
        // the casts fail.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ShadowAlertDialog) shadowOf(dialog)).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void click(ListView list, int position) {
        // The item id comes from the adapter, as a real tap would pass it.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        idle();
    }

    static View row(ListView list, int position) {
        // Passing null as convertView inflates a new view each time, so the row reflects the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.cell_title_textview)).getText().toString();
    }

    private static String detail(View row) {
        return ((TextView) row.findViewById(R.id.cell_detail_textview)).getText().toString();
    }

    static File write(File file, String text) throws Exception {
        // Creates missing parent folders, overwrites any existing file, and returns the file so
        // callers can check it later.
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }
}
