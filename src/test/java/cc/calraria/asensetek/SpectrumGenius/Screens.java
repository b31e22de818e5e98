package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: starts screens as the app starts them, waits for the screen an action starts (a
 * measurement ends in the app's background task), and reads the warnings shown.
 */
class Screens {
    /**
     * Screens read their mode from the measurementMode extra, as when the app starts them.
     */
    static Intent intent(Class<? extends Activity> type, String mode) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("measurementMode", mode);
    }

    /**
     * setup() brings the screen to resumed. The idle that follows runs what it posted on start.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Meters.idle();
        return activity;
    }

    /** The intent of the screen that from starts next, once it does; it must be a to. */
    static Intent started(Activity from, Class<? extends Activity> to) throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart, so it gives up after about 10 seconds. Each idle
        // runs the main-thread work the background task posts.
        Intent next = null;
        for (int i = 0; i < 1000 && next == null; i++) {
            Meters.idle();
            next = shadowOf(from).getNextStartedActivity();
            if (next == null) Thread.sleep(10);
        }
        // Fails with a message when nothing started, instead of a null pointer.
        assertNotNull("no screen started", next);
        assertEquals(to.getName(), next.getComponent().getClassName());
        return next;
    }

    static <T extends Activity> T next(Activity from, Class<T> to) throws InterruptedException {
        return open(to, started(from, to));
    }

    static void pref(String key, boolean value) {
        // commit writes at once, so a screen opened next reads the new value.
        S.pref.edit().putBoolean(key, value).commit();
    }

    static void pref(String key, int value) {
        S.pref.edit().putInt(key, value).commit();
    }

    /** The messages of the alert dialogs shown so far (progress dialogs left out). */
    static List<String> warnings() {
        List<String> messages = new ArrayList<String>();
        // The dialogs come in the order shown and include those already dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is an AlertDialog subclass, so it must be excluded by name. Dialogs
            // without a message, such as list choosers, are skipped too.
            if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog)
                    && shadowOf((AlertDialog) d).getMessage() != null) {
                messages.add(shadowOf((AlertDialog) d).getMessage().toString());
            }
        }
        return messages;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
