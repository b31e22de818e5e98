package cc.calraria.asensetek.SpectrumGenius;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Image and attachment file helpers: photos scaled to fill a frame, charts and tables written as
 * PNG files, CSV attachments, and the photo files of the camera and of imported records.
 */
public class UtilImageProcess {
    private static final String TAG = "UtilImageProcess";

    /**
     * Photos taken with the camera and photos of imported records are kept here.
     */
    private static final String IMAGE_PATH = C.SPECTRUMGENISAL + "images/";

    /**
     * Frame size used when the caller's view has not been laid out yet (width or height 0).
     */
    private static final int DEFAULT_FRAME_SIZE = 300;

    /**
     * Longest side of a resized attachment image.
     */
    private static final int MAX_ATTACH_SIZE = 600;

    /**
     * Title text height at full image size; it shrinks with the export scale.
     */
    private static final int TITLE_TEXT_SIZE = 40;

    private static final int JPEG_QUALITY = 90;

    /**
     * Decodes the image at path (a file path or a content:// or file:// URI) and returns it scaled
     * to cover w x h and cropped to that size around its centre. Returns null when the image
     * cannot be read.
     */
    public static Bitmap getBitmapAspectFill(Context c, String path, int w, int h) {
        // Null and empty paths return before any decode, because decode() would otherwise try to
        // open them.
        if (path == null || path.length() == 0)
            return null;
        if (w <= 0 || h <= 0) {
            w = DEFAULT_FRAME_SIZE;
            h = DEFAULT_FRAME_SIZE;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels, so the sample size can be
        // chosen before the full decode.
        bounds.inJustDecodeBounds = true;
        decode(c, path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return null;

        // Halve while decoding as long as the image still covers the frame.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Example: 4000x3000 into 300x300 gives sample 8 (500x375), since sample 16 (250x187)
        // would no longer cover the frame.
        while (bounds.outWidth / (options.inSampleSize * 2) >= w
                && bounds.outHeight / (options.inSampleSize * 2) >= h) {
            options.inSampleSize *= 2;
        }
        Bitmap source = decode(c, path, options);
        if (source == null)
            return null;

        // Taking the larger ratio makes the image cover the whole frame; the crop is the source
        // region that maps onto it. Example: 500x375 into 300x300 gives scale 0.8 and a 375x375
        // crop from left 62, top 0.
        float scale = Math.max((float) w / source.getWidth(), (float) h / source.getHeight());
        // Math.min stops rounding from asking for more pixels than the source has.
        int cropWidth = Math.min(source.getWidth(), Math.round(w / scale));
        int cropHeight = Math.min(source.getHeight(), Math.round(h / scale));
        int left = (source.getWidth() - cropWidth) / 2;
        int top = (source.getHeight() - cropHeight) / 2;

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, new Rect(left, top, left + cropWidth, top + cropHeight),
                new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        // The source is a fresh decode owned here; only the cropped copy is returned.
        source.recycle();
        return result;
    }

    /**
     * Returns the bitmap scaled down so that its longer side is at most MAX_ATTACH_SIZE; smaller
     * bitmaps and null are returned as they are.
     */
    public static Bitmap getResizedBitmap(Bitmap b) {
        if (b == null)
            return null;
        int longer = Math.max(b.getWidth(), b.getHeight());
        if (longer <= MAX_ATTACH_SIZE)
            return b;
        // Example: 1200x800 becomes 600x400. Math.max keeps a very thin side at least 1 pixel, so
        // 3000x2 becomes 600x1 rather than 0.
        float ratio = (float) MAX_ATTACH_SIZE / longer;
        int width = Math.max(1, Math.round(b.getWidth() * ratio));
        int height = Math.max(1, Math.round(b.getHeight() * ratio));
        // The caller's bitmap is not recycled here and stays owned by the caller.
        return Bitmap.createScaledBitmap(b, width, height, true);
    }

    /**
     * Writes the bitmap as a PNG file at path, creating its folder, and returns the file. With no
     * bitmap nothing is written.
     */
    public static File getAttachFile(String path, Bitmap b) {
        File file = new File(path);
        // The file is returned even when it does not exist, so callers must check exists()
        // themselves.
        if (b == null)
            return file;
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try {
            writeBitmap(b, Bitmap.CompressFormat.PNG, 100, file);
        } catch (IOException e) {
            Log.i(TAG, "getAttachFile exception=" + e.getMessage());
        }
        return file;
    }

    /**
     * Writes the CSV text at path in UTF-16LE preceded by a byte order mark, and returns the file.
     */
    public static File getAttachCSVFile(String path, String content) {
        File file = new File(path);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), C.STRING_CHARSET_UTF16LE);
            try {
                // The byte order mark must be the first character so that readers detect UTF-16LE.
                // With null content the file holds only the mark.
                writer.write('\uFEFF');
                if (content != null)
                    writer.write(content);
            } finally {
                // Closing in finally flushes the writer; otherwise the end of the text could stay
                // in its buffer.
                writer.close();
            }
        } catch (IOException e) {
            Log.i(TAG, "getAttachCSVFile exception=" + e.getMessage());
        }
        return file;
    }

    /**
     * Returns a new bitmap with the title written in a strip above the chart. The text shrinks
     * with scale (100 / image size percentage). whiteBg paints the bitmap white; otherwise the
     * strip stays transparent.
     */
    public static Bitmap addTitleForBitmap(Bitmap chart, String title, int scale, boolean whiteBg) {
        // Clamping to 1 avoids a division by zero and keeps text from growing past full size.
        if (scale < 1)
            scale = 1;
        // Example: scale 2 gives 20 px text in a 40 px strip.
        float textSize = (float) TITLE_TEXT_SIZE / scale;
        int stripHeight = Math.round(textSize * 2);

        Bitmap result = Bitmap.createBitmap(chart.getWidth(), chart.getHeight() + stripHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (whiteBg)
            canvas.drawColor(Color.WHITE);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so this baseline centres the text box vertically in the strip.
        float baseline = (stripHeight - paint.ascent() - paint.descent()) / 2;
        canvas.drawText(title, chart.getWidth() / 2f, baseline, paint);
        // The chart is drawn after the white fill, which would otherwise cover it.
        canvas.drawBitmap(chart, 0, stripHeight, null);
        return result;
    }

    /**
     * Copies the image at srcPath into the app's image folder as a new PNG file and returns it.
     * If the copy cannot be made, the source file itself is returned.
     */
    public static File createPNGFile(Context c, String srcPath) {
        File src = new File(srcPath);
        try {
            // createTempFile makes a new, empty file with a unique name. If the folder cannot be
            // made, the IOException path returns the source.
            File dest = File.createTempFile(imageFilePrefix(), C.IMAGEFILE_SUFFIX, getImageFolder());
            Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
            if (bitmap != null) {
                writeBitmap(bitmap, Bitmap.CompressFormat.PNG, 100, dest);
                bitmap.recycle();
            } else {
                // A source that cannot be decoded is copied byte for byte under the PNG name.
                copyFile(src, dest);
            }
            return dest;
        } catch (IOException e) {
            Log.i(TAG, "createPNGFile exception=" + e.getMessage());
            // Callers get the source itself back here, so they must not delete what they receive
            // as if it were a copy.
            return src;
        }
    }

    /**
     * Creates a new empty, uniquely named JPEG file in the app's image folder, for the camera to
     * write its picture into.
     */
    public static File createImageFile(Context c) throws IOException {
        return File.createTempFile(imageFilePrefix(), ".jpg", getImageFolder());
    }

    /**
     * Re-encodes the photo at path in place, scaled to sizePercent of its width and height.
     */
    public static void compressImage(Context c, String path, int sizePercent) {
        if (path == null || path.length() == 0)
            return;
        // Out-of-range values fall back to 100, which re-encodes the photo at full size.
        if (sizePercent <= 0 || sizePercent > 100)
            sizePercent = 100;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return;
        // Example: 4000x3000 at 25 percent gives 1000x750.
        int width = Math.max(1, bounds.outWidth * sizePercent / 100);
        int height = Math.max(1, bounds.outHeight * sizePercent / 100);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // For 1000x750 from 4000x3000 this stops at sample 4; createScaledBitmap then sets the
        // exact size.
        while (bounds.outWidth / (options.inSampleSize * 2) >= width
                && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null)
            return;
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        // JPEG_QUALITY has no effect when the format is PNG.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(C.IMAGEFILE_SUFFIX) ?
                Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try {
            // The file is overwritten only after the whole image has been decoded into memory.
            writeBitmap(scaled, format, JPEG_QUALITY, new File(path));
        } catch (IOException e) {
            Log.i(TAG, "compressImage exception=" + e.getMessage());
        }
    }

    /**
     * Deletes the images generated for e-mail in each trial's export folder (product.png and
     * image-N.png), so that they are made again from current data.
     */
    public static void cleanTempImage(List<Trial> trials) {
        if (trials == null)
            return;
        for (Trial trial : trials) {
            if (trial == null)
                continue;
            // listFiles returns null when the folder is missing or not a directory; such a trial
            // is skipped.
            File[] files = new File(trial.getStorageMetaPath()).listFiles();
            if (files == null)
                continue;
            for (File file : files) {
                String name = file.getName();
                // All other files in the export folder are kept.
                if (name.equals(C.STRING_PRODUCT + C.IMAGEFILE_SUFFIX)
                        || (name.startsWith(C.STRING_IMAGE) && name.endsWith(C.IMAGEFILE_SUFFIX))) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Writes the image at srcImagePath as a PNG file at destPath. Nothing happens when there is no
     * source image.
     */
    public static void saveImageFileToRecordFolder(Context c, String destPath, String srcImagePath) {
        if (srcImagePath == null || srcImagePath.length() == 0)
            return;
        Bitmap bitmap = BitmapFactory.decodeFile(srcImagePath);
        // An undecodable source gives a null bitmap, and getAttachFile then writes nothing.
        getAttachFile(destPath, bitmap);
    }

    private static Bitmap decode(Context c, String path, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            // URIs go through the ContentResolver; anything else is opened as a plain file path.
            if (path.startsWith("content://") || path.startsWith("file://"))
                in = c.getContentResolver().openInputStream(Uri.parse(path));
            else
                in = new FileInputStream(path);
            // With inJustDecodeBounds this returns null but still fills options.outWidth and
            // outHeight.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.i(TAG, "decode exception=" + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void writeBitmap(Bitmap b, Bitmap.CompressFormat format, int quality, File file)
            throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            b.compress(format, quality, out);
        } finally {
            out.close();
        }
    }

    private static void copyFile(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static File getImageFolder() throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory().toString() + IMAGE_PATH);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("cannot create " + folder.getPath());
        return folder;
    }

    private static String imageFilePrefix() {
        // The time has one-second resolution; createTempFile adds its own unique part, so two
        // files made in the same second still differ.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
    }
}
