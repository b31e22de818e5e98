// Stand-in for the device's media store (authority "media") as it answers this app, which targets
// API 28 with legacy storage: a row keeps the file path (_data) the app inserts, a query by _data or
// by a row's uri finds that row, and a row's uri opens the kept file. Robolectric's own media
// provider answers as for API 29+ and refuses _data. Register it with
// Robolectric.setupContentProvider(StandInMediaStore.class, "media").
package cc.calraria.asensetek.SpectrumGenius.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class StandInMediaStore extends ContentProvider {
    /** The kept paths; a row's _id is its index + 1. */
    private final List<String> paths = new ArrayList<String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
        return ContentUris.withAppendedId(uri, paths.size());
    }

    /** The row of a row's uri, or the rows whose _data is the selection's argument, or all rows. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String[] columns = projection != null ? projection
                : new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        long only = id(uri);
        for (int i = 0; i < paths.size(); i++) {
            long id = i + 1;
            // The selection text is not parsed: any selection compares args[0] with _data, and
            // sort order is ignored.
            if (only > 0 ? id != only : selection != null && !paths.get(i).equals(args[0])) continue;
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                if (columns[c].equals(MediaStore.MediaColumns._ID)) row[c] = id;
                else if (columns[c].equals(MediaStore.MediaColumns.DATA)) row[c] = paths.get(i);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = path(uri);
        if (path == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized String getType(Uri uri) {
        String path = path(uri);
        if (path == null) return null;
        return path.endsWith(".png") ? "image/png" : "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes nothing here; the device's media store removes the matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    /** The kept path of a row's uri, or null when the uri names no row. */
    private String path(Uri uri) {
        long id = id(uri);
        return id < 1 || id > paths.size() ? null : paths.get((int) id - 1);
    }

    private static long id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }
}
