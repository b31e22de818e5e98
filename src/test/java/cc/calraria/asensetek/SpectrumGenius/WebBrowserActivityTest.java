package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityTest {
    @Test
    public void versionRowShowsTheVersionPageUnderItsTitle() throws Exception {
        S.pref.edit().putInt("PREF_CHECK_VERSION", S.pref.getInt("PREF_VERSION_CODE", 0)).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(home).clearNextStartedActivities();
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 12, 12);
        Intent intent = shadowOf(home).getNextStartedActivity();

        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
        String url = shadowOf((ATWebView) browser.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/version_en.html", url);
        TextView title = browser.getActionBar().getCustomView().findViewById(R.id.title_textview);
        assertEquals("Version", title.getText().toString());

        InputStream page = browser.getAssets().open("version_en.html");
        String text = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
        page.close();
        assertTrue(text.contains("3.0.2"));
    }
}
