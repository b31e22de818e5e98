package cc.calraria.asensetek.SpectrumGenius;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs the files of an export folder into one archive (.ast) and unpacks an archive into a
 * folder of its own.
 */
public class ZipManager {
    private static final String TAG = "ZipManager";
    private static final int BUFFER_SIZE = 8192;

    public ZipManager() {
    }

    /**
     * Writes the given files flat, each under its own file name, into zipFilePath. Folders and the
     * archive itself are left out. The comment, when given, is stored as the archive comment.
     */
    public void zip(File[] files, String comment, String zipFilePath) throws IOException {
        File zipFile = new File(zipFilePath);
        // FileOutputStream truncates an archive that already exists at this path.
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            if (comment != null)
                out.setComment(comment);
            if (files != null) {
                for (File file : files) {
                    // The canonical path comparison skips the archive when it lies in the folder
                    // being packed, so it is never read while it is being written.
                    if (file == null || !file.isFile()
                            || file.getCanonicalPath().equals(zipFile.getCanonicalPath()))
                        continue;
                    // Entries are flat, so two files with the same name make ZipOutputStream throw
                    // a duplicate entry ZipException.
                    out.putNextEntry(new ZipEntry(file.getName()));
                    InputStream in = new BufferedInputStream(new FileInputStream(file));
                    try {
                        copy(in, out);
                    } finally {
                        in.close();
                    }
                    out.closeEntry();
                }
            }
        } finally {
            // Closing writes the central directory and the comment; without it the archive cannot
            // be read.
            out.close();
        }
    }

    /**
     * Extracts zipFilePath into a new folder of destDir named after the archive without its
     * extension, and returns that folder. An entry whose path would lead out of the folder is not
     * written. On a read error the folder keeps what was extracted so far.
     */
    public File unzip(String zipFilePath, String destDir) {
        String name = new File(zipFilePath).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name such as ".ast" whole instead of emptying it. "trial.ast" becomes
        // "trial".
        if (dot > 0)
            name = name.substring(0, dot);
        File folder = new File(destDir, name);
        folder.mkdirs();

        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFilePath)));
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                // The check runs before any mkdirs, so no folder is made for a skipped entry
                // either.
                if (!SpectrumMeter.isInsideFolder(folder, target)) {
                    Log.i(TAG, "unzip skips entry outside the folder: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Entries may arrive without a preceding directory entry, so the parent is created
                // here.
                target.getParentFile().mkdirs();
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                try {
                    // copy stops at the end of the current entry; getNextEntry then moves on to
                    // the next one.
                    copy(in, out);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "unzip exception=" + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return folder;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
