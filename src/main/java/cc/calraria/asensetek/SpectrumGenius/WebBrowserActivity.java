package cc.calraria.asensetek.SpectrumGenius;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one page (the "url" extra, usually a bundled HTML asset) under the "title" extra. Links
 * that lead out of the app's own pages open in the matching app.
 */
public class WebBrowserActivity extends BaseActivity {
    private ATWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_browser);

        // Set up back button on action bar
        setupBackButton();

        // Set up the action bar title
        Intent intent = getIntent();
        setupTitle(intent.getStringExtra(C.ACTIVITY_PARAM_TITLE));

        mWebView = (ATWebView) findViewById(R.id.webview);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the app's own file: pages itself.
                if (url.startsWith("file:"))
                    return false;
                try {
                    // Other links go to whatever app handles them. If none does, the link does
                    // nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
                // true keeps the WebView from ever loading an external page, even when no app was
                // found.
                return true;
            }
        });

        String url = intent.getStringExtra(C.ACTIVITY_PARAM_URL);
        if (url != null)
            mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and closes the screen only at the first page.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }
}
