// The start: runs the app under Robolectric, its host here. It boots the real
// SpectrumGeniusApplication, puts the stand-in meter in range, registers the stand-in media store,
// starts the launcher activity of the manifest as a tap on the app's icon would, and saves what
// each screen shows as PNG files in target/start/: the first-run guide, the home screen after
// closing it, and its drawer.
// Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package cc.calraria.asensetek.SpectrumGenius.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cc.calraria.asensetek.SpectrumGenius.R;
import cc.calraria.asensetek.SpectrumGenius.SpectrumGeniusApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = SpectrumGeniusApplication.class, shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final File out = new File("target/start");

    @Test
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowMeterAdapter.placeInRange(new StandInMeter("LPE-00000001", "5A:00:00:00:00:01"));
        Robolectric.setupContentProvider(StandInMediaStore.class, "media");
        out.mkdirs();

        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = open(launch);
        Activity guide = open(shadowOf(home).getNextStartedActivity());
        save(guide, "1-guide.png");

        // Page 2 of the guide has the close button; its dialog's OK ends the guide.
        androidx.viewpager.widget.ViewPager pager = guide.findViewById(R.id.indicator_pager);
        pager.setCurrentItem(1, false);
        idle();
        clickClose(pager);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        idle();

        home = open(launch);
        save(home, "2-home.png");
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        save(home, "3-drawer.png");
        System.out.println("Screens saved in " + out.getAbsolutePath());
    }

    private void clickClose(View root) {
        for (View v : root.getTouchables()) {
            if (v.getId() == R.id.close_image_view && v.isShown()) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("the guide has no close button");
    }

    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream file = new FileOutputStream(new File(out, name));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        file.close();
    }
}
