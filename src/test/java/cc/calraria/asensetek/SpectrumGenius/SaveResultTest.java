/*
 * Takes a measurement from the meter connected through Meters and opens it on
 * SingleResultActivity. It then fills in SaveResultActivity: the text fields, a manufacturer and a
 * user from pickers, a mark, and a light photo from a camera app registered with the package
 * manager. After saving, it reads the Book, its one Record and its Measurement back through
 * S.daoSession. It checks that each field and the photo path were stored where expected, and the
 * stored photo's width shows that the chosen size was applied.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterAdapter;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterGatt;
import cc.calraria.asensetek.SpectrumGenius.standin.StandInMediaStore;

/** J12: a new single result saved and annotated as a Book with its Record. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class})
public class SaveResultTest {

    /** The result screen as BacklightSubtractionActivity opens it after a measurement. */
    private SingleResultActivity measuredResult() throws InterruptedException {
        // The device name must match the one passed as device_name below.
        Meters.connect("LPE-00000001");
        Meters.Answer<Measurement> measured = new Meters.Answer<Measurement>();
        // Uses auto integration time with all three flags false; the answer is awaited before its
        // value is used.
        S.meterManager.currentMeter().takeMeasurement(Meters.HANDLER, SpectrumMeter.AUTO_INTEGRATION_TIME,
                false, false, false, measured);
        Meters.await(measured);
        ArrayList<String> errors = new ArrayList<String>();
        // The measurement's result code becomes the only entry of the errorCode list.
        errors.add(measured.code.toString());
        // A new measurement opens with saveMode false, and its Save button leads on to
        // SaveResultActivity.
        Intent intent = Screens.intent(SingleResultActivity.class, "single")
                .putExtra("saveMode", false)
                .putExtra("measurement", measured.value)
                .putExtra("selectedParameters", new ArrayList<String>())
                .putExtra("device_name", "LPE-00000001")
                .putExtra("hideEmailButton", true)
                .putExtra("errorCode", errors);
        return Screens.open(SingleResultActivity.class, intent);
    }

    private static void pick(String item) {
        // Picks an item by its visible text in the latest dialog and fails when no item matches,
        // so a renamed item shows up as an error rather than a wrong pick.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = dialog.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(item)) {
                dialog.clickOnItem(i);
                Meters.idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void resultIsSavedWithItsNotesMarkAndPhoto() throws Exception {
        Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
        // Inserted so that the manufacturer and user pickers list them.
        S.daoSession.getManufacturerDao().insert(new Manufacturer(null, "GreenLamps"));
        S.daoSession.getAgentDao().insert(new Agent(null, "Alice", null));
        // Registers a handler for ACTION_IMAGE_CAPTURE, so the camera choice finds an app to
        // start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        SingleResultActivity result = measuredResult();
        result.findViewById(R.id.btn_save).performClick();
        SaveResultActivity save = Screens.next(result, SaveResultActivity.class);

        type(save, R.id.input_product_name, "Lamp 7");
        type(save, R.id.input_plant_name, "Basil");
        type(save, R.id.input_distance, "30");
        type(save, R.id.input_note, "bench 2");
        save.findViewById(R.id.input_manufacturer_name).performClick();
        pick("GreenLamps");
        save.findViewById(R.id.input_user_name).performClick();
        pick("Alice");
        // This tap sets the book's mark; the icon checked below is mark_2_on.
        save.findViewById(R.id.imageView2).performClick();

        // The light photo from the camera: it writes its picture to EXTRA_OUTPUT's media store row.
        save.findViewById(R.id.imagelightview).performClick();
        pick(Screens.string(R.string.label_camera));
        // No camera runs. The test writes the picture to the EXTRA_OUTPUT row itself and returns
        // RESULT_OK with no data, so the screen must read the photo from the URI it chose.
        Intent capture = shadowOf(save).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // The book and the record must both store the path behind the output URI as their light
        // photo.
        String photo = Util.getRealPathFromURI(save, output);
        // The picture is 400 by 200 pixels, so its width is easy to trace after scaling.
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF40A040);
        OutputStream out = save.getContentResolver().openOutputStream(output);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(save).receiveResult(capture, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) save.findViewById(R.id.imagelightview)).getDrawable());

        save.findViewById(R.id.btn_save).performClick();
        // Saving finishes the screen once its work is done, and the test waits for that before it
        // queries.
        Meters.until(() -> save.isFinishing());
        assertTrue(save.isFinishing());

        Book book = S.daoSession.getBookDao().queryBuilder()
                .where(BookDao.Properties.ProductName.eq("Lamp 7")).unique();
        // A saved single result is a Book of type MTypeSingle, with exactly one Record and one
        // Measurement linked to it.
        assertEquals(Integer.valueOf(DailyActivity.bookType.MTypeSingle.ordinal()), book.getBookType());
        assertEquals("GreenLamps", book.getManufacturer());
        assertEquals("Alice", book.getUser());
        assertEquals("Basil", book.getPlantName());
        assertEquals(Integer.valueOf(R.drawable.mark_2_on), book.getIcon());
        assertEquals(photo, book.getLightPhoto());
        Record record = S.daoSession.getRecordDao().queryBuilder()
                .where(RecordDao.Properties.BookId.eq(book.getId())).unique();
        assertEquals("30", record.getDistance());
        assertEquals("bench 2", record.getNote());
        assertEquals(photo, record.getLightPhoto());
        Measurement m = S.daoSession.getMeasurementDao().queryBuilder()
                .where(MeasurementDao.Properties.RecordId.eq(record.getId())).unique();
        assertEquals(book.getId(), m.getBookId());
        // The photo is kept at the chosen size, Small (25 %) unless set otherwise.
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the dimensions of the stored file, without decoding its pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo, size);
        // For example, a 400-pixel-wide picture stored at 25 % is 100 pixels wide.
        assertEquals(100, size.outWidth);
    }
}
