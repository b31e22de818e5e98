package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper for the saved-records jobs: measures with the stand-in meter and saves through the
 * app's own SaveResultActivity, opens the next screen an activity started, taps list rows, and
 * waits for the app's background tasks.
 */
class Saved {
    /**
     * The Application this file last connected the meter in. It is compared by identity, and each
     * test gets a new Application, so a new test always connects again.
     */
    private static Object connectedIn;

    /** Connects the stand-in meter once in each test's Application (meters are static state). */
    static void connect() throws Exception {
        // Connects only once per Application: the meters are static state, so a second connect in
        // the same test is skipped.
        if (connectedIn != RuntimeEnvironment.getApplication()) Meters.connect("LPE-00000001");
        connectedIn = RuntimeEnvironment.getApplication();
    }

    /** One measurement of the stand-in's light, stored by SpectrumMeter as the app stores it. */
    static Measurement measure() throws Exception {
        connect();
        Meters.Answer<Measurement> measured = new Meters.Answer<Measurement>();
        // The result arrives through the callback into measured, and await blocks until it does.
        S.meterManager.currentMeter().takeMeasurement(Meters.HANDLER, SpectrumMeter.AUTO_INTEGRATION_TIME,
                false, false, false, measured);
        return Meters.await(measured).value;
    }

    /** Saves measurements as SaveResultActivity does when its caller starts it in this mode. */
    static void save(String mode, String productName, Measurement... measurements) throws Exception {
        // Both flags are false and the measurements travel as an array extra, which is how a
        // caller starts the plain save.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("measurementMode", mode)
                .putExtra("measurements", measurements)
                .putExtra("saveMode", false)
                .putExtra("editMode", false);
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are typed into.
        final SaveResultActivity save = Robolectric.buildActivity(SaveResultActivity.class, intent).setup().get();
        ((EditText) save.findViewById(R.id.input_product_name)).setText(productName);
        // The save button itself is passed as the clicked view, as a real tap would pass it.
        save.saveResult(save.findViewById(R.id.btn_save));
        // A save ends either by finishing or by starting another screen. Waiting for either one
        // covers both outcomes.
        Meters.until(new Callable<Boolean>() {
            public Boolean call() { return save.isFinishing() || shadowOf(save).peekNextStartedActivity() != null; }
        });
    }

    /** The activity that a screen started last, created and resumed as the system would. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // Reading the next started intent removes it from the queue. If nothing was started it is
        // null, and the next line fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The new activity is built from the started intent, so it receives the same extras the
        // app sent.
        T activity = Robolectric.buildActivity(type, next).setup().get();
        // Runs the work the new screen posted while starting up.
        Meters.idle();
        return activity;
    }

    /** Taps row i of a list, as the user's finger would. */
    static void tap(ListView list, int i) {
        // With a null convertView the adapter builds a new row, so the list need not be laid out
        // first.
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, list.getAdapter().getItemId(i));
        Meters.idle();
    }

    /** No row of the measurement nor of its spectrum is left in the database. */
    static void assertGone(Measurement m) {
        // Both counts are keyed by the measurement's id; the spectrum points point back to it
        // through MeasurementsId.
        assertEquals(0, S.daoSession.getMeasurementDao().queryBuilder()
                .where(MeasurementDao.Properties.Id.eq(m.getId())).count());
        assertEquals(0, S.daoSession.getSpectrumPointDao().queryBuilder()
                .where(SpectrumPointDao.Properties.MeasurementsId.eq(m.getId())).count());
    }

    /**
     * Taps the right button in the action bar's custom view, which the activity must have set,
     * then lets posted work run.
     */
    static void rightBarButton(Activity activity) {
        activity.getActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        Meters.idle();
    }
}
