/*
 * Drives page loading in the main WebView of PrincipalActivity. A loading overlay shows while an
 * in-app network navigation is pending and hides when the next page starts.
 * shouldOverrideUrlLoading stores a uid parameter in preferences and routes links by content:
 * odv=1 to DetailsWVActivity, the id=67 service redirect to LoadUrl.openGestionVip, maps.google to
 * an outside browser, and tel: and mailto: to the dialer and mail app. onPageStarted and
 * onPageFinished treat chromewebdata and about:blank apart from other pages. Other pages record
 * lastUrl, clear AppConfig's location flag and sync cookies.
 */
package com.velravo.clubahorrovip.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.DetailsWVActivity;
import com.velravo.clubahorrovip.PrincipalActivity;
import com.velravo.clubahorrovip.R;
import com.velravo.clubahorrovip.tools.LoadUrl;
import com.velravo.clubahorrovip.tools.PreferenceTool;

import java.util.Map;

/**
 * Controlador de eventos de la web view principal.
 */
public class PrincipalWebViewClient extends WebViewClient {
    private Activity activity = null;
    private WebView pWebView = null;
    /**
     * Current WebView URL as of the last page start, excluding chromewebdata and about:blank.
     */
    public String lastUrl;
    /**
     * Only read in this class: while true, an about:blank page does not step back in history.
     */
    public boolean urlLoadError = false;
    private FrameLayout loading;
    private CookieSyncManager syncManager;

    public PrincipalWebViewClient(PrincipalActivity activity) {
        super();
        this.activity = activity;

        this.pWebView = activity.getWebView();
        this.loading = activity.findViewById(R.id.loadingicon);
        ImageView iv = activity.findViewById(R.id.loadingiconimage);
        Glide.with(activity).load(R.drawable.loading).into(iv);
        // createInstance must run before sync can be used; onPageFinished syncs through this kept
        // instance.
        this.syncManager = CookieSyncManager.createInstance(pWebView.getContext());

        pWebView.setVisibility(View.VISIBLE);
        // Only logs the hit test result's extra and type. Returning false lets the touch still
        // reach the WebView.
        pWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WebView.HitTestResult hr = ((WebView) v).getHitTestResult();
                if(hr != null) {
                    Log.i("DebugDebug", "getExtra = " + hr.getExtra()
                            + "\t\t Type = " + hr.getType());
                }
                return false;
            }
        });
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap icon) {
        super.onPageStarted(webView, url, icon);
        // This data URL is stopped as soon as it starts and leaves lastUrl and the overlay
        // unchanged.
        if (url.equals("data:text/html,chromewebdata")){
            webView.stopLoading();
        } else if(url.equals("about:blank")){
            // about:blank steps back when there is history and urlLoadError is false. With no
            // history, or with the flag set, the blank page stays.
            if(pWebView.canGoBack() && !urlLoadError){
                pWebView.goBack();
            }
        } else {
            AppConfig.isPageWithLocationBehavior = false;
            // Taken from pWebView.getUrl(), not from the url argument.
            lastUrl = pWebView.getUrl();
            // Hides the overlay shown by shouldOverrideUrlLoading.
            loading.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url){
        if (AppConfig.debugMode) {
            Log.i("voyalgrupo", "i- Processing web view shouldOverrideUrlLoading url:"+url);
        }
        // isNetworkUrl accepts http and https URLs only; other schemes take the else branch.
        if(URLUtil.isNetworkUrl(url)){
            if(url.equals("about:blank")){
                return false;
            }
            // Stores the uid value and goes on to the checks below; for example, ...?uid=42&x=1
            // stores "42".
            if(url.contains("uid=")){
                Map<String, String> urlMap = LoadUrl.getUrlMap(url);
                PreferenceTool.setUID(activity, urlMap.get("uid"));
            }
            // odv=1 links open in DetailsWVActivity without the custom action bar; true keeps the
            // main WebView on its page.
            if(url.contains("odv=1")){
                Intent details = new Intent(activity, DetailsWVActivity.class);
                details.putExtra("urlString", url);
                details.putExtra("customActionBar",false);
                activity.startActivity(details);
                return true;
            }
            // Requires both the substring and an id parameter equal to 67 before openGestionVip
            // takes the link.
            if(url.contains("employees.portal.example/service-redirect-input.action?id=67") && LoadUrl.existUrlParameter(url, "id", "67")){
                webView.stopLoading();
                LoadUrl.openGestionVip(activity, url);
                return true;
            }
            if(url.contains("maps.google")) {
                webView.stopLoading();
                LoadUrl.openLinkInExternalBrowser(activity,url);
                return true;
            }
            // Shown only for network URLs that stay in this WebView; the next onPageStarted hides
            // it.
            loading.setVisibility(View.VISIBLE);
        } else {
            if (url != null && url.startsWith("tel:")) {
                webView.stopLoading();
                LoadUrl.openDialPhone(activity, url);
                return true;
            } else if (url != null && url.startsWith("mailto:")) {
                webView.stopLoading();
                LoadUrl.openMailTo(activity, url);
                return true;
            }
        }
        Log.i("voyalgrupo", "Processing web view shouldOverrideUrlLoading 99");

        // false lets the WebView load the URL itself, including schemes other than tel: and
        // mailto:.
        return false;
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);

        if (AppConfig.debugMode) {
            Log.d("voyalgrupo", "Finished loading URL: " + url);
        }

        // Same two special URLs as onPageStarted; only other pages trigger a cookie sync.
        if (url.equals("data:text/html,chromewebdata")){
            view.stopLoading();
        } else if(url.equals("about:blank")){
            return;
        } else {
            // Writes the cookies gathered during the load to storage after each ordinary page
            // finishes.
            syncManager.sync();
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any certificate error cancels the load.
        handler.cancel();
    }
}
