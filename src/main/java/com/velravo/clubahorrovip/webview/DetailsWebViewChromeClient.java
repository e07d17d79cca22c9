/*
 * Routes new-window requests from pages in the details WebView and logs their console output.
 * onCreateWindow reads the href of the tapped link and picks one of three paths. Links containing
 * maps.google go to an outside app. A link with no href gets a short-lived WebView, and the first
 * URL that view starts is reloaded in the details WebView. Any other link opens in a Custom Tab
 * tinted with white_primaryColor. The activity and its WebView are captured once in the
 * constructor, so the activity must already have built its WebView.
 */
package com.velravo.clubahorrovip.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.DetailsWVActivity;
import com.velravo.clubahorrovip.R;
import com.velravo.clubahorrovip.TargetBlankWVActivity;
import com.velravo.clubahorrovip.tools.LoadUrl;

/**
 * Gestión de eventos de la web view al abrir links target blank para mini navegador.
 */
public class DetailsWebViewChromeClient extends WebChromeClient {
    private Activity activity = null;
    private WebView detailsWebView = null;
    /**
     * Handler bound to the thread that builds this client; openNotHrefLink posts to it so the
     * details WebView load runs after the temporary view's callback has returned.
     */
    private Handler handler = new Handler();
    private ProgressBar progressBar;

    public DetailsWebViewChromeClient(DetailsWVActivity activity){
        super();
        this.activity = activity;
        // Read once here, so getWebView must already return the details WebView when this client
        // is created.
        this.detailsWebView = activity.getWebView();
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        Log.d("DetailsWV", cm.message() + " -- From line "
                + cm.lineNumber() + " of "
                + cm.sourceId() );
        // Returning true marks the message as handled, so WebView's default console handling is
        // skipped.
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.d("DetailsWV", "TARGET BLANK");
        // requestFocusNodeHref asks the WebView for the href at the last tapped point, which is
        // read back from the message's "url" entry. When the node has no href, as with a
        // script-opened window, urlNewWindow is null.
        final Message message = view.getHandler().obtainMessage();

        view.requestFocusNodeHref(message);
        final String urlNewWindow = message.getData().getString("url");
        // Map links are tested before the null case and leave the app. Returning false tells
        // WebView that no new window was created.
        if(urlNewWindow != null && urlNewWindow.contains("maps.google")){
            openLinkInExternalBrowser(urlNewWindow);
            return false;
        }
        if (AppConfig.debugMode) {
            Log.d("DetailsWV", "TARGET BLANK opening in webview.");
        }

        // With no URL, the new window's WebView must be handed back through resultMsg, so true is
        // returned once openNotHrefLink has sent it.
        if (urlNewWindow == null) {
            openNotHrefLink(resultMsg);

            return true;
        } else {
            // Every other link opens in a Custom Tab instead of a WebView window, hence false.
            openMiniBrowserChromeCustomTab(urlNewWindow);
            return false;
        }
    }

    /**
     * Supplies a throwaway WebView as the new window. When it starts its first page, that URL is
     * posted to the details WebView and the throwaway view is destroyed, so the link opens in
     * place instead of a separate window.
     */
    private void openNotHrefLink(Message resultMsg){
        final WebView newView = new WebView(this.activity);
        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        newView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                handler.post(new Runnable(){
                    public void run(){
                        detailsWebView.loadUrl(url);
                    }
                });

                newView.destroy();
            }
        });
        // The transport must hold newView before sendToTarget, because sending the message is what
        // hands the view to WebView as the new window.
        transport.setWebView(newView);
        resultMsg.sendToTarget();
    }

    private void openLinkInExternalBrowser(String url){
        // Plain VIEW intent with the browsable category, started from the details WebView's
        // context rather than the activity field.
        Intent sendIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        sendIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        detailsWebView.getContext().startActivity(sendIntent);
    }

    private void openMiniBrowser(String url) {
        Intent miniNavegadorIntent = new Intent(activity, TargetBlankWVActivity.class);
        miniNavegadorIntent.putExtra("urlString", url);
        activity.startActivity(miniNavegadorIntent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openMiniBrowserChromeCustomTab(String url) {
        final CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setToolbarColor(ContextCompat.getColor(activity, R.color.white_primaryColor));

        CustomTabsIntent openIntent = intentBuilder.build();

        // Passes the built intent and parsed URI on to openCustomTab, which hands them to LoadUrl.
        openCustomTab(activity, openIntent, Uri.parse(url));
    }

    /**
     * Open the specified URL in a custom tab. Uses the given CustomTabsIntent, but
     * overrides the package so that Chrome is preferred.
     *
     * @param activity The host Activity.
     * @param customTabsIntent The CustomTabsIntent to launch.
     * @param uri the Uri to be opened.
     */
    public static void  openCustomTab(Activity activity,
                                             CustomTabsIntent customTabsIntent,
                                             Uri uri) {
        // Asks for Chrome; where Chrome is not installed, any browser opens it.
        LoadUrl.openCustomTab(activity, customTabsIntent, uri);
    }
}
