/*
 * Grants only CAMERA, starts MainActivity, and checks that the permission request it makes has
 * code 100 and exactly the eight listed permissions in that order, with CAMERA left out.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric supplies the application whose granted permissions the activity sees on start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startAsksForThePermissionsNotYetGranted() {
        // CAMERA is granted beforehand, so the expected request below must not contain it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Only the most recent request is returned, so an earlier request made during the start is
        // not checked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        // assertArrayEquals compares element by element, so the order of the request matters as
        // well as its content.
        assertArrayEquals(new String[] {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, request.requestedPermissions);
    }
}
