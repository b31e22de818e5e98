/*
 * Tests finding, connecting and losing the meter. The platform Bluetooth classes are shadowed by
 * ShadowMeterAdapter and ShadowMeterGatt, with a StandInMeter placed in range. Each test first
 * gets a fresh LocalBroadcastManager. It then connects either through BluetoothSettingActivity's
 * list or through the Meters helper, opens screens via Screens, and takes the meter out of range.
 * The checks cover the list row, the progress dialog, S.meterManager's current meter, and the
 * warnings gathered by Screens.warnings(). Connection answers arrive through the main looper and
 * background threads, so the waits use Meters.idle and Meters.until.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cc.calraria.asensetek.SpectrumGenius.SpectrumMeter.ErrCode;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterAdapter;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterGatt;
import cc.calraria.asensetek.SpectrumGenius.standin.StandInMeter;

/** J3 finding and connecting the meter, J27 the warning when it drops unasked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class})
public class MeterConnectionTest {

    // Runs before every test. LocalBroadcastManager.getInstance builds a new instance when its
    // static field is null.
    @Before
    public void ownBroadcasts() {
        // Screens earlier tests left open (each test is an app run of its own) still listen on the
        // LocalBroadcastManager kept in a static; this app run gets its own, as a process has.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    // Builds a fresh view for position 0 on each call, so every read reflects the adapter's
    // current state rather than an old view.
    private static View row(ListView list) {
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void meterIsFoundConnectedAndDisconnectedFromTheList() throws Exception {
        // The adapter is switched on and the static meter list emptied, so the count below can
        // only come from the one meter placed in range.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SpectrumMeterManager.mMeters.clear();
        ShadowMeterAdapter.placeInRange(new StandInMeter("LPE-00000001", "5A:00:00:00:00:01"));
        BluetoothSettingActivity screen = Screens.open(BluetoothSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BluetoothSettingActivity.class));

        ListView list = screen.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("LPE-00000001", ((TextView) row(list).findViewById(R.id.cell_title_textview)).getText());
        // An unchecked toggle means the listed meter is not connected yet.
        assertFalse(((ToggleButton) row(list).findViewById(R.id.cell_checkbox)).isChecked());

        // The tap starts connecting and shows a ProgressDialog until the connection answers.
        list.performItemClick(row(list), 0, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The dialog closing marks the end of the connect attempt, after which the toggle and the
        // current meter are read.
        Meters.until(() -> !progress.isShowing());
        assertTrue(((ToggleButton) row(list).findViewById(R.id.cell_checkbox)).isChecked());
        SpectrumMeter meter = S.meterManager.currentMeter();
        assertEquals("LPE-00000001", meter.getName());

        // Tapped again: the user's own disconnect, with no warning.
        list.performItemClick(row(list), 0, 0);
        // Lets the disconnect callbacks run before the meter and the list are checked.
        Meters.idle();
        assertFalse(meter.isConnected());
        // After the user's disconnect the row disappears from the list rather than just being
        // unticked.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(Screens.warnings().isEmpty());
    }

    @Test
    public void meterLostUnaskedIsWarnedAndRemoved() throws Exception {
        // Meters.connect leaves this meter as S.meterManager's current meter.
        StandInMeter standIn = Meters.connect("LPE-00000001");
        // An open BacklightSubtractionActivity in "single" mode is what receives and shows the
        // loss warning.
        Screens.open(BacklightSubtractionActivity.class,
                Screens.intent(BacklightSubtractionActivity.class, "single"));

        standIn.goOutOfRange();
        Meters.idle();
        assertEquals(Screens.string(R.string.msg_bluetooth_connection_error), Screens.warnings().get(0));
        // After an unasked loss, the manager keeps neither the discovered meter nor a current one.
        assertEquals(0, S.meterManager.getDiscoveredMetersCount());
        assertNull(S.meterManager.currentMeter());
    }

    @Test
    public void firstConnectAttemptThatFailsIsRetriedAndALaterLossWarned() throws Exception {
        StandInMeter standIn = new StandInMeter("LPE-00000001", "5A:00:00:00:00:01");
        ShadowMeterAdapter.placeInRange(standIn);
        // Only discovers the meter. The connect call below is issued by the test itself.
        SpectrumMeter meter = Meters.scan();
        // The first attempt fails before the link is up (status 133, as a busy radio answers).
        ShadowBluetoothDevice device = shadowOf(standIn.getDevice());
        // Keeps the interceptor that links normally, so it can be put back after one failure.
        ShadowBluetoothDevice.BluetoothGattConnectionInterceptor inRange =
                ReflectionHelpers.getField(device, "bluetoothGattConnectionInterceptor");
        // Restores the saved interceptor on its first call, so only the first attempt fails. The
        // failure is posted to HANDLER so that it arrives through the main looper like a platform
        // callback.
        device.setGattConnectionInterceptor(gatt -> {
            device.setGattConnectionInterceptor(inRange);
            Meters.HANDLER.post(() -> shadowOf(gatt).getGattCallback()
                    .onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        });
        Meters.Answer<Void> connected = new Meters.Answer<Void>();
        meter.connect(Meters.HANDLER, connected);
        // The result is None even though the first attempt failed, so the failure was retried
        // rather than handed to the caller as the result.
        assertEquals(ErrCode.None, Meters.await(connected).code);

        Screens.open(BacklightSubtractionActivity.class,
                Screens.intent(BacklightSubtractionActivity.class, "single"));
        standIn.goOutOfRange();
        Meters.idle();
        // A loss after a retried connect still produces the connection-error warning.
        assertEquals(Screens.string(R.string.msg_bluetooth_connection_error), Screens.warnings().get(0));
    }

    @Test
    public void meterLostWhileRecordingTheBackgroundEndsItsProgress() throws Exception {
        StandInMeter standIn = Meters.connect("LPE-00000001");
        BacklightSubtractionActivity screen = Screens.open(BacklightSubtractionActivity.class,
                Screens.intent(BacklightSubtractionActivity.class, "single"));

        // Starts recording the background. Its progress dialog is captured before the meter goes
        // away.
        screen.toggleBacklightSubtractionClicked(null);
        Dialog progress = ShadowDialog.getLatestDialog();
        standIn.goOutOfRange();
        Meters.idle();
        // The loss must dismiss the recording's progress dialog and not leave it spinning.
        assertFalse(progress.isShowing());
        // Exactly one warning, the connection error, is expected.
        assertEquals(Arrays.asList(Screens.string(R.string.msg_bluetooth_connection_error)), Screens.warnings());
    }
}
