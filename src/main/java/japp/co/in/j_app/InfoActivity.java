/*
 * Shows one information page in a web view, chosen by the "INNFO_KEY" string extra: a bundled
 * about page, or remote help, privacy-policy or terms pages. Like AppActivity, it exposes a
 * WebAppBridge to page scripts under the same name, shows a spinner while a page loads, and
 * switches to a bundled error page when loading fails.
 */
package japp.co.in.j_app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class InfoActivity extends AppCompatActivity {
    ProgressBar progressBar;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        progressBar = findViewById(R.id.progressBar3);
        progressBar.setVisibility(View.GONE);
        // The value is compared case-insensitively against four keys; any other value leaves the
        // view empty.
        String value = getIntent().getStringExtra("INNFO_KEY");
        webView = findViewById(R.id.info_view);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        // Cached copies are preferred, so the pages can reopen offline after one load.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppBridge(this, webView), "akpjpnpm2304");
        if (value.equalsIgnoreCase("ABOUT")) {
            webView.loadUrl("file:///android_asset/aboutUs2.html");
        }
        if (value.equalsIgnoreCase("HELP")) {
            webView.loadUrl("https://www.infopages.example/appdata/help.html");
        }
        if (value.equalsIgnoreCase("PPOL")) {
            webView.loadUrl("https://www.infopages.example/appdata/privacyPolicy.html");
        }
        if (value.equalsIgnoreCase("TANDC")) {
            webView.loadUrl("https://www.infopages.example/appdata/tandc.html");
        }

        // The client is attached after loadUrl has been called; its callbacks still handle the
        // load that is under way.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);

            }

            @Override
            public void onPageFinished(WebView wView, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error replaces the page with error2.html.
                webView.loadUrl("file:///android_asset/error2.html");
            }
        });
    }
}
