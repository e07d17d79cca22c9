/*
 * Hosts one WebView that loads the URL from the urlString extra, with JavaScript on and a
 * DetailsWVAppJSInterface bridge exposed to the page under the name Android.
 */
package com.velravo.clubahorrovip;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.velravo.clubahorrovip.javascript.DetailsWVAppJSInterface;
import com.velravo.clubahorrovip.webview.DetailsWebViewChromeClient;
import com.velravo.clubahorrovip.webview.DetailsWebViewClient;

/**
 * Shows a details page (links with odv=1) in its own WebView; the page closes it through
 * Android.androidCloseDetailView().
 */
public class DetailsWVActivity extends Activity {
    private WebView detailsWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is removed only when customActionBar is explicitly false; a missing extra
        // defaults to true and keeps it. requestWindowFeature has to run before setContentView.
        if (!getIntent().getBooleanExtra("customActionBar", true)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.activity_details_wv);

        detailsWebView = findViewById(R.id.detailsWebView);
        detailsWebView.getSettings().setJavaScriptEnabled(true);
        // The bridge is added before loadUrl so that the first page loaded can already call it.
        detailsWebView.addJavascriptInterface(new DetailsWVAppJSInterface(this), "Android");
        detailsWebView.setWebViewClient(new DetailsWebViewClient(this));
        detailsWebView.setWebChromeClient(new DetailsWebViewChromeClient(this));
        detailsWebView.loadUrl(getIntent().getStringExtra("urlString"));
    }

    public WebView getWebView() {
        return detailsWebView;
    }
}
