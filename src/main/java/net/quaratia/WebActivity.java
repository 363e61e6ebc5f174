/*
 * Shows the station's web page in an in-app WebView with JavaScript on, and closes with a
 * slide-out animation on Back or on the toolbar home button.
 */
package net.quaratia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends AppCompatActivity {

    private WebView webView;

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every clicked link itself instead of handing
            // it to another app.
            return false;
        }
    };

    /**
     * An empty WebChromeClient keeps the default handling of JavaScript dialogs and page progress.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        webView = findViewById(R.id.activityWeb_webView);

        WebSettings webSettings = webView.getSettings();
        // Scripts run, but pages cannot open new windows without a user gesture, and passwords and
        // form data are not saved.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);


        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        webView.loadUrl("http://www.radio-station.example");
    }

    @Override
    public void onBackPressed() {
        // Back always closes the activity rather than stepping through the WebView history; 0
        // means no enter animation for the screen below.
        finish();
        overridePendingTransition(0, R.anim.slide_out_bottom);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isFinished = false;

        // The toolbar home button takes the same exit path, including the animation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            isFinished = true;
        } else {
            isFinished = super.onOptionsItemSelected(item);
        }

        return isFinished;
    }
}
