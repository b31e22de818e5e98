/*
 * Covers two browser paths. Drawer row 12 must open WebBrowserActivity on the English version
 * asset under the title "Version". getContentImage must stitch a page taller than the view into
 * one bitmap, one screen at a time, with each screen appearing once.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityTest {
    @Test
    public void versionRowShowsTheVersionPageUnderItsTitle() throws Exception {
        // commit() writes synchronously, so PREF_CHECK_VERSION already equals the stored version
        // code when MainActivity is built on the next line.
        S.pref.edit().putInt("PREF_CHECK_VERSION", S.pref.getInt("PREF_VERSION_CODE", 0)).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Activities started during setup are cleared, so the intent read afterwards is the one
        // fired by the drawer click.
        shadowOf(home).clearNextStartedActivities();
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 12, 12);
        Intent intent = shadowOf(home).getNextStartedActivity();

        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
        // The URL is read from the shadow's record of the last load, because no page is actually
        // rendered.
        String url = shadowOf((ATWebView) browser.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/version_en.html", url);
        TextView title = browser.getActionBar().getCustomView().findViewById(R.id.title_textview);
        assertEquals("Version", title.getText().toString());

        InputStream page = browser.getAssets().open("version_en.html");
        // The "\A" delimiter matches only at the start of input, so next() returns the whole file
        // as one token.
        String text = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
        page.close();
        assertTrue(text.contains("3.0.2"));
    }

    /** A page two screens high: red on the first screen, blue on the second. */
    static class TwoScreenPage extends ATWebView {
        TwoScreenPage(Context context) {
            super(context);
            // This lets the overridden draw() run when the view is rendered.
            setWillNotDraw(false);
        }

        @Override
        public int getScrollContentRange() {
            // Content exactly twice the view height means getContentImage must capture two
            // screens.
            return 2 * getHeight();
        }

        @Override
        public void scrollTo(int x, int y) {
            super.scrollTo(x, y);
            // A scroll invalidates the view, so the next capture redraws with the new scroll
            // offset.
            invalidate();                 // as the page does when it scrolls
        }

        @Override
        public void draw(Canvas canvas) {
            // The colour depends only on the scroll offset: red at the top and blue at any other
            // position. This lets each stitched half show which screen it came from.
            canvas.drawColor(getScrollY() == 0 ? Color.RED : Color.BLUE);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contentImageStitchesEachScreenOfThePageOnce() {
        ATWebView page = new TwoScreenPage(RuntimeEnvironment.getApplication());
        page.setDrawingCacheEnabled(true);
        // Robolectric's WebView leaves its frame to a web engine it does not have: set it here.
        ReflectionHelpers.setField(View.class, page, "mRight", 40);
        // With left and top at 0 the view becomes 40 x 30. Without these fields set it would have
        // no size.
        ReflectionHelpers.setField(View.class, page, "mBottom", 30);
        Bitmap image = page.getContentImage();
        // Two screens of 30 give a height of 60. Row 10 lies in the first screen (red), and row 40
        // is row 10 of the second screen (blue).
        assertEquals(60, image.getHeight());
        assertEquals(Color.RED, image.getPixel(20, 10));
        assertEquals(Color.BLUE, image.getPixel(20, 40));
    }
}
