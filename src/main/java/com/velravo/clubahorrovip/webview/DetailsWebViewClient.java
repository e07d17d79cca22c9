package com.velravo.clubahorrovip.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velravo.clubahorrovip.DetailsWVActivity;
import com.velravo.clubahorrovip.R;
import com.velravo.clubahorrovip.tools.LoadUrl;

/**
 * Controlador de eventos de la web view de Details.
 */
public class DetailsWebViewClient extends WebViewClient {
    private Activity activity = null;
    private FrameLayout loading;

    public DetailsWebViewClient(DetailsWVActivity activity){
        super();
        this.activity = activity;
        loading = activity.findViewById(R.id.loadingicon);
        ImageView iv = activity.findViewById(R.id.loadingiconimage);
        // Loads the loading drawable into the overlay image once per client.
        Glide.with(activity).load(R.drawable.loading).into(iv);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap icon) {
        super.onPageStarted(webView, url, icon);
        // The overlay is shown when a page that stays in the WebView is requested and hidden as
        // soon as the next page starts.
        loading.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url){
        // Order matters: plain http stays in the WebView, tel: and mailto: go to the dialer or
        // mail app, https stays, and any other scheme is handed to a VIEW intent.
        if (URLUtil.isHttpUrl(url)) {
            loading.setVisibility(View.VISIBLE);
            return false; //Continue loading this page inside the WebView
        } else if (url != null && url.startsWith("tel:")) {
            // Stopped first so the WebView does not try to load the tel: URL itself.
            webView.stopLoading();
            LoadUrl.openDialPhone(activity, url);
            return true;
        } else if (url != null && url.startsWith("mailto:")) {
            webView.stopLoading();
            LoadUrl.openMailTo(activity, url);
            return true;
        } else if(URLUtil.isNetworkUrl(url)){
            loading.setVisibility(View.VISIBLE);
            return false;
        } else {
            Intent sendIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            sendIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                activity.startActivity(sendIntent);
            } catch (ActivityNotFoundException e) {
                // No app opens this scheme: the link is left unopened.
            }
            return true;
        }
    }
}
