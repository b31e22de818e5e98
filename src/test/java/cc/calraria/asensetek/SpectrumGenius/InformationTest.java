/*
 * Drives the knowledge list, the help rows of the main screen's drawer and the question-mail
 * drawer row under Robolectric, and checks that each one starts the expected page or mail intent.
 * Page intents go through assertPage, which compares the target class with the "url" and "title"
 * extras and opens the named asset, so a missing file also fails the test. The drawer tests start
 * from home(), which drains whatever the start itself launched. After that, getNextStartedActivity
 * returns only what the tapped row started.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static cc.calraria.asensetek.SpectrumGenius.SettingsTest.click;
import static cc.calraria.asensetek.SpectrumGenius.Meters.idle;
import static cc.calraria.asensetek.SpectrumGenius.Meters.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The knowledge and help pages (J21, J22) and the question e-mail (J23). */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {
    /**
     * Application context, used only to read string resources and open assets.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void eachKnowledgeRowOpensItsPage() throws Exception {
        KnowledgeChooseActivity choose = Robolectric.buildActivity(KnowledgeChooseActivity.class).setup().get();
        ListView list = (ListView) choose.findViewById(R.id.listview);
        String[] titles = app.getResources().getStringArray(R.array.title_knowledge);
        // Asset name parts in list order, paired by index with titles. For example, index 5 "rb
        // ratio" gives "sgal_knowledge_rb ratio_en.html", with the space kept.
        String[] pages = {"par", "ppfd", "ypfd", "spectrum", "efficiency", "rb ratio", "rir ratio", "dli", "others"};
        // Matching the adapter count makes sure no row of the list is left unchecked by the loop.
        assertEquals(pages.length, list.getAdapter().getCount());
        // Declared outside the loop so that the last intent, for "others", is still available
        // after it.
        Intent page = null;
        for (int i = 0; i < pages.length; i++) {
            click(list, i);
            page = shadowOf(choose).getNextStartedActivity();
            assertPage(page, "sgal_knowledge_" + pages[i] + "_en.html", titles[i]);
        }

        // Replays the last intent into a real WebBrowserActivity to check that the url extra
        // reaches the WebView and the title reaches the action bar's custom view.
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, page).setup().get();
        assertEquals("file:///android_asset/sgal_knowledge_others_en.html",
                shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(titles[8], ((TextView) browser.getActionBar().getCustomView().findViewById(R.id.title_textview)).getText().toString());
    }

    @Test
    public void helpRowsOfTheDrawerOpenTheirPages() throws Exception {
        MainActivity main = home();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        String[] titles = app.getResources().getStringArray(R.array.help_activity_menu_items);
        // Drawer positions of the help rows. Position 14, which lies between them, is the question
        // mail, covered by the next test.
        int[] rows = {8, 11, 12, 13, 15};
        String[] pages = {"Sgal_instruction", "faq", "version", "contact_us", "apps"};
        // Index into help_activity_menu_items for each row, because the titles are not in drawer
        // order. For example, row 11 (faq) takes titles[3] and row 12 (version) takes titles[1].
        int[] title = {0, 3, 1, 2, 4};
        for (int i = 0; i < rows.length; i++) {
            // The position doubles as the id. No row view is passed.
            drawer.performItemClick(null, rows[i], rows[i]);
            // Runs the posted click handling so that the started intent is queued before it is
            // read.
            idle();
            assertPage(shadowOf(main).getNextStartedActivity(), pages[i] + "_en.html", titles[title[i]]);
        }
    }

    @Test
    public void questionMailGoesToTheVendorWithTheDeviceDetails() throws Exception {
        MainActivity main = home();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 14, 14);
        // The intent shows up only after looper turns, so this polls. peek does not consume the
        // intent, which leaves it for the next line.
        until(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] {"service@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.label_question_for_sgal), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.startsWith(app.getString(R.string.label_default_question1)));
        assertTrue(body, body.contains(app.getString(R.string.label_mobile_device) + ": " + Build.MODEL));
        // The version label is joined to the version with no separator, unlike the model line
        // above, which uses ": ".
        assertTrue(body, body.contains(app.getString(R.string.label_app_version) + "3.0.2"));
    }

    private MainActivity home() {
        // Copies PREF_VERSION_CODE (0 if unset) into PREF_CHECK_VERSION before MainActivity is
        // built, so the activity reads the two as equal when it starts.
        S.pref.edit().putInt("PREF_CHECK_VERSION", S.pref.getInt("PREF_VERSION_CODE", 0)).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Each call removes one queued intent, and the loop stops at the first null.
        while (shadowOf(main).getNextStartedActivity() != null) { }   // what the start itself opened
        return main;
    }

    /**
     * Checks that a started intent opens WebBrowserActivity with the asset URL and the given
     * title.
     */
    private void assertPage(Intent page, String asset, String title) throws Exception {
        assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///android_asset/" + asset, page.getStringExtra("url"));
        assertEquals(title, page.getStringExtra("title"));
        // AssetManager.open throws if the asset is missing. The stream is closed at once because
        // only its existence matters.
        app.getAssets().open(asset).close();
    }
}
