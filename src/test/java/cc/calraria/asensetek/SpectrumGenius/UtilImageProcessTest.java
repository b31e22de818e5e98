/*
 * Checks the photo path of the e-mail export: a wide photo is aspect-filled into a square, resized
 * and written as the attachment, and a missing photo must yield no bitmap and no file. Each test
 * writes only under the temporary folder, which JUnit removes afterwards.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing, PNG compression and decoding produce real pixels, so
 * the pixel colours asserted below are meaningful.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilImageProcessTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /** A wide 400 x 200 photo: red left edge, green middle square, blue right edge. */
    private String widePhoto() throws Exception {
        // The bands split x into 0..100, 100..300 and 300..400. Filling 300 x 300 by height scales
        // by 300 / 200 = 1.5 to 600 x 300, and a centred 300-wide crop then keeps original x
        // 100..300, which is only green. That is what the corner assertions expect.
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 100, 200, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(100, 0, 300, 200, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(300, 0, 400, 200, paint);
        File file = new File(tmp.getRoot(), "light.png");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    @Test
    public void photoIsCroppedToFillTheFrameAndAttachedAsPng() throws Exception {
        // As the e-mail export does: aspect-fill 300 x 300, resize, write the attachment.
        Bitmap filled = UtilImageProcess.getBitmapAspectFill(context, widePhoto(), 300, 300);
        Bitmap resized = UtilImageProcess.getResizedBitmap(filled);
        // The test never creates the metadata folder, so reading the result back relies on
        // getAttachFile writing the file there itself.
        File attached = UtilImageProcess.getAttachFile(tmp.getRoot() + "/metadata/Lamp-light.png", resized);

        // (decodeStream: decodeFile needs java.io opened to Robolectric on this JDK)
        FileInputStream in = new FileInputStream(attached);
        Bitmap read = BitmapFactory.decodeStream(in);
        in.close();
        assertEquals(300, read.getWidth());
        assertEquals(300, read.getHeight());
        // Pixels two in from opposite corners must be exactly green, so neither the red nor the
        // blue band may survive the crop. PNG is lossless, which allows exact equality.
        assertEquals(Color.GREEN, read.getPixel(2, 2));
        assertEquals(Color.GREEN, read.getPixel(297, 297));
    }

    @Test
    public void unreadablePhotoGivesNoBitmapAndNoAttachment() {
        String missing = tmp.getRoot() + "/gone.jpg";
        Bitmap filled = UtilImageProcess.getBitmapAspectFill(context, missing, 300, 300);
        assertNull(filled);
        // The null bitmap goes straight through getResizedBitmap. The only expectation is that no
        // attachment file appears, not that an exception is thrown.
        File attached = UtilImageProcess.getAttachFile(tmp.getRoot() + "/metadata/Lamp-light.png",
                UtilImageProcess.getResizedBitmap(filled));
        assertFalse(attached.exists());
    }
}
