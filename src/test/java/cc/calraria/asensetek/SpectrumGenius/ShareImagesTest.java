package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.etsy.android.grid.StaggeredGridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterAdapter;
import cc.calraria.asensetek.SpectrumGenius.standin.ShadowMeterGatt;
import cc.calraria.asensetek.SpectrumGenius.standin.StandInMediaStore;

/** J14 sharing a saved single's images: Records, the single, SHARE, an app, the image grid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMeterAdapter.class, ShadowMeterGatt.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareImagesTest {
    @Before
    public void mediaStore() {
        // Registered before each test so the content URIs in the grid's intent can be opened by
        // assertOpensAs.
        Robolectric.setupContentProvider(StandInMediaStore.class, "media");
    }

    @Test
    public void pickedImagesOfASavedSingleAreSharedWithTheChosenApp() throws Exception {
        ImageGridActivity grid = shareSavedSingleWith("com.whatsapp", "com.whatsapp.ContactPicker");
        ArrayList<Uri> uris = grid.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File dir = new File(SpectrumDataProcessor.getStorageMetaPath("single", S.currentBook.getCreatedAt()));
        // The six images must appear in this order at indexes 0 to 5. The .csv and .ast follow at
        // 6 and 7, for 8 URIs in all.
        String[] written = {"table.png", "cie1931.png", "cie1976.png", "original.png", "ppfd.png", "ypfd.png"};
        for (int i = 0; i < written.length; i++) assertOpensAs(new File(dir, written[i]), uris.get(i));
        // then the data files that the list shares with the e-mail: the .csv and the .ast
        assertEquals(written.length + 2, uris.size());
        assertTrue(uris.get(6).getPath().endsWith(".csv"));
        assertTrue(uris.get(7).getPath().endsWith(".ast"));

        // The taps go 0, 2, 1, 1. The second tap on 1 removes it, so only 0 and 2 stay picked, and
        // they are sent in that order.
        pick(grid, 0);
        pick(grid, 2);
        pick(grid, 1);
        pick(grid, 1);                        // a second tap takes an image back out
        grid.doShare(null);

        Intent sent = shadowOf(grid).getNextStartedActivity();
        // Several images go as ACTION_SEND_MULTIPLE, addressed to the chosen package, and the grid
        // finishes after sending.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.whatsapp", sent.getComponent().getPackageName());
        ArrayList<Uri> shared = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(uris.get(0), uris.get(2)), shared);
        assertOpensAs(new File(dir, "table.png"), shared.get(0));
        assertOpensAs(new File(dir, "cie1976.png"), shared.get(1));
        assertTrue(grid.isFinishing());
    }

    @Test
    public void twitterTakesOnlyTheLastPickedImage() throws Exception {
        ImageGridActivity grid = shareSavedSingleWith("com.twitter.android", "com.twitter.composer.ComposerActivity");
        ArrayList<Uri> uris = grid.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // For this package the grid allows one choice, so picking 1 after 0 replaces it. The send
        // is a plain ACTION_SEND with a single EXTRA_STREAM.
        assertEquals(StaggeredGridView.CHOICE_MODE_SINGLE, grid.gridView.getChoiceMode());
        pick(grid, 0);
        pick(grid, 1);
        grid.doShare(null);
        Intent sent = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(uris.get(1), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Saves a single, opens it from Records, shares it with that app and returns the grid. */
    private static ImageGridActivity shareSavedSingleWith(String pkg, String name) throws Exception {
        // Both package names are filled in, so the entry can be listed as a share target and the
        // chosen intent can name its component.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = pkg;
        app.activityInfo.name = name;
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), app);

        // Reset so that S.currentBook, which is read afterwards to find the image folder, comes
        // from this save and open.
        S.currentBook = null;
        S.currentRecord = null;
        Saved.save("single", "Lamp A", Saved.measure());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordsActivity.class)
                .putExtra("translateToRecord", RecordsActivity.translateType.FromMain.ordinal());
        RecordsActivity records = Screens.open(RecordsActivity.class, intent);
        // The single just saved is the only record, so row 0 opens it.
        Saved.tap((ListView) records.findViewById(R.id.menu_listview), 0);
        SingleResultActivity result = Saved.open(records, SingleResultActivity.class);
        result.findViewById(R.id.btn_share).performClick();
        // The share dialog lists apps, and row 0 is the only one registered.
        Saved.tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1), 0);
        // Polls until the result screen starts the grid, then builds the grid from that intent.
        return Screens.next(result, ImageGridActivity.class);
    }

    /** Taps a grid cell, which shows its image. */
    private static void pick(ImageGridActivity grid, int position) {
        StaggeredGridView view = grid.gridView;
        View cell = view.getAdapter().getView(position, null, view);
        // The cell's image must have loaded before it is tapped. The position doubles as the item
        // id.
        assertNotNull(((ImageView) cell.findViewById(R.id.share_image)).getDrawable());
        view.performItemClick(cell, position, position);
        Meters.idle();
    }

    private static void assertOpensAs(File png, Uri uri) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KiB chunks until read returns no more bytes. The file name is the message if
        // the bytes differ.
        for (int n; (n = in.read(buffer)) > 0; ) read.write(buffer, 0, n);
        in.close();
        assertArrayEquals(png.getName(), Files.readAllBytes(png.toPath()), read.toByteArray());
    }
}
