/*
 * Round-trips an export through ASTFileManager, packing a folder into an .ast archive and
 * unpacking it into a folder named after that archive. It also checks that ZipManager.unzip
 * refuses an entry whose path climbs out of the destination while still extracting the rest.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The file is returned so a call can create and use it in one expression. The text is always
     * written as UTF-8.
     */
    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void exportPackageUnpacksIntoAFolderNamedAfterIt() throws Exception {
        File export = tmp.newFolder("export");
        write(new File(export, "header.ini"), "app_name=SGAL\nast_format=Single\n");
        write(new File(export, "data.txt"), "Lamp\t1000\n");
        new File(export, "photos").mkdir();
        // This file sits in a subfolder. The expected listing below has only the two top-level
        // files, so nested folders must not be packed.
        write(new File(export, "photos/inner.png"), "not packed");
        Book book = new Book();
        book.setProductName("Lamp");
        book.setCreatedAt(new Date());
        // The test expects the archive name to start with "Lamp-single-", so buildAST must take
        // the product name from this shared current book.
        S.currentBook = book;

        ASTFileManager manager = new ASTFileManager();
        File ast = manager.buildAST("single", export.getPath());
        assertTrue(ast.getName().startsWith("Lamp-single-") && ast.getName().endsWith(".ast"));

        // The destination is passed with a trailing slash, and the returned folder must be the
        // archive name minus ".ast".
        File folder = manager.unzipAST(ast.getPath(), tmp.newFolder("metadata").getPath() + "/");
        assertEquals(ast.getName().replace(".ast", ""), folder.getName());
        String[] names = folder.list();
        // File.list gives no guaranteed order, so the names are sorted before comparison.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"data.txt", "header.ini"}, names);
        assertArrayEquals(Files.readAllBytes(new File(export, "header.ini").toPath()),
                Files.readAllBytes(new File(folder, "header.ini").toPath()));
    }

    @Test
    public void entryLeavingTheFolderIsNotWritten() throws Exception {
        File dest = tmp.newFolder("metadata");
        File archive = new File(tmp.getRoot(), "evil.ast");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
        // The escaping entry comes first, so unzip must skip it and still go on to write data.txt.
        for (String name : new String[] {"../escaped.txt", "data.txt"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();

        File folder = new ZipManager().unzip(archive.getPath(), dest.getPath());
        assertTrue(new File(folder, "data.txt").isFile());
        // "../escaped.txt" would resolve from the extraction folder into dest itself. Both places
        // are checked for it.
        assertFalse(new File(dest, "escaped.txt").exists());
        assertFalse(new File(folder, "escaped.txt").exists());
    }
}
