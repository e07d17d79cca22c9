/*
 * Controls navigation and the custom action bar of the target-blank mini browser.
 * shouldOverrideUrlLoading keeps http and https pages in the WebView and rewrites http to https on
 * Android 9 and later. Other schemes go to an app through a VIEW intent; if that throws, a URL
 * rebuilt by LoadUrl.rebuildURL is loaded instead. onPageStarted shows the progress zone and may
 * hand the page to an outside browser. onPageFinished fills the title, subtitle and SSL icon and
 * hides the progress zone. Views are found once in the constructor, so getActionBarView must
 * already return the inflated bar.
 */
package com.velravo.clubahorrovip.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velravo.clubahorrovip.R;
import com.velravo.clubahorrovip.TargetBlankWVActivity;
import com.velravo.clubahorrovip.tools.LoadUrl;

/**
 * Controlador de eventos de la web view de Target Blank.
 */
public class TargetBlankWVClient extends WebViewClient {
    private Activity activity = null;
    private ProgressBar progressBar;
    private TextView mTitleTextView;
    private TextView mSubTitleTextView;
    private ImageView imgSSL;
    private FrameLayout pzonefb;

    public TargetBlankWVClient(TargetBlankWVActivity activity){
        super();
        this.activity = activity;
        pzonefb = activity.findViewById(R.id.pzonefb);
        progressBar = activity.findViewById(R.id.pbar);
        View mCustomView = activity.getActionBarView();
        imgSSL = mCustomView.findViewById(R.id.imgSSL);
        mTitleTextView = mCustomView.findViewById(R.id.title_text);
        mSubTitleTextView = mCustomView.findViewById(R.id.subtitle_text);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url){
        if (URLUtil.isHttpUrl(url)) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                // Load the https version of the page inside the WebView instead
                webView.loadUrl(url.replaceFirst("http:", "https:"));
                return true;
            } else {
                return false;
            }
        } else if(URLUtil.isNetworkUrl(url)){
            // https URLs load unchanged in the WebView.
            return false;
        } else {
            try {
                Intent sendIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                sendIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                activity.startActivity(sendIntent);
                return true;
            } catch (Exception e) {
                Log.e("TargetBlankWV", "Error shouldOverrideUrlLoading [" + e.getMessage() + "]", e);
                String urlOpen = LoadUrl.rebuildURL(webView.getUrl(), url);
                if (urlOpen != null) {
                    webView.loadUrl(urlOpen);
                    return true;
                }
                return false;
            }
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        togglePBar(true);
        // oeb=1 pages open in an outside browser and this activity finishes; the icon update below
        // still runs for the URL.
        if (url != null && url.contains("oeb=1")) {
            LoadUrl.openLinkInExternalBrowser(activity, url);
            activity.finish();
        }
        // While loading, the checking icon shows for non-https pages and is hidden for https.
        // onPageFinished inverts this, showing the icon only for https.
        if (!url.toLowerCase().contains("https")) {
            imgSSL.setVisibility(View.VISIBLE);
            imgSSL.setImageResource(R.drawable.ssl_checking_icon_img);
        } else {
            imgSSL.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView webView, final String url) {
        try {
            // Anchor 0 removes the CENTER_VERTICAL rule, moving the title off the vertical centre
            // once the subtitle is filled.
            RelativeLayout.LayoutParams paramsr1 = (RelativeLayout.LayoutParams) mTitleTextView.getLayoutParams();
            paramsr1.addRule(RelativeLayout.CENTER_VERTICAL,0);
            mTitleTextView.setLayoutParams(paramsr1);

            mTitleTextView.setText(webView.getTitle());
            mSubTitleTextView.setText(webView.getOriginalUrl());
            // Selection lets a long subtitle URL scroll when the TextView is set to marquee.
            mSubTitleTextView.setSelected(true);
            if (!url.toLowerCase().contains("https")) {
                imgSSL.setVisibility(View.INVISIBLE);
            } else {
                imgSSL.setVisibility(View.VISIBLE);
            }
            togglePBar(false);
        } catch (Exception e) {
            Log.e("TargetBlankWV", "Error onPageFinished [" + e.getMessage() + "]", e);
        }
    }

    /**
     * true shows the zone and bar only when the bar is not already visible. false resets progress
     * to 0 and hides both views, so the next page starts from an empty bar.
     */
    public void togglePBar(boolean active) {
        if (active) {
            if(progressBar.getVisibility() != View.VISIBLE){
                pzonefb.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            pzonefb.setVisibility(View.GONE);
        }
    }
}
