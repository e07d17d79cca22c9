/*
 * Shows JavaScript alerts and handles new-window requests for the main WebView of
 * PrincipalActivity. Alerts become a native dialog and are confirmed at once. onCreateWindow reads
 * the tapped link's href and, in order, sends maps.google links to an outside browser and the
 * service-redirect link with id=67 to LoadUrl.openGestionVip. Links with no href go to a throwaway
 * WebView, and everything else goes to LoadUrl.openTargetBlankBrowser. The throwaway view forwards
 * the first URL it starts to that same target-blank browser, or the id=67 redirect to
 * openGestionVip, and then destroys itself.
 */
package com.velravo.clubahorrovip.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.PrincipalActivity;
import com.velravo.clubahorrovip.tools.LoadUrl;

/**
 * Controlador de eventos de la web view principal.
 */
public class PrincipalWebChromeClient extends WebChromeClient {

    private Activity activity = null;
    private WebView pWebView = null;
    /**
     * Handler on the thread that creates this client; the throwaway view posts its forwarding call
     * here.
     */
    private Handler handler = new Handler();

    public PrincipalWebChromeClient(PrincipalActivity activity){
        super();
        this.activity = activity;
        this.pWebView = activity.getWebView();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    {
        if (AppConfig.debugMode) {
            Log.d("voyalgrupo", "JS ALert");
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setTitle("voyalgrupo")
                .show();
        // The result is confirmed right after the dialog is shown, so the page script goes on
        // without waiting for the user to close the dialog.
        result.confirm();
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        if (AppConfig.debugMode) {
            Log.d("voyalgrupo", "WebviewTargetBlank :: Target 'blank_' detected");
        }
        // The href of the last tapped link comes back in the message's "url" entry; it is null
        // when the node has no href.
        Message message = view.getHandler().obtainMessage();
        view.requestFocusNodeHref(message);
        final String urlNewWindow = message.getData().getString("url");

        if (AppConfig.debugMode) {
            Log.d("voyalgrupo", "WebviewTargetBlank :pWebView.get: [URL to go: " + urlNewWindow + "]");
        }

        // The first two branches each guard against null themselves. The id=67 branch needs both
        // the substring and existUrlParameter to find id equal to 67.
        if(urlNewWindow != null && urlNewWindow.contains("maps.google")){
            LoadUrl.openLinkInExternalBrowser(activity, urlNewWindow);
            return false;
        } else if(urlNewWindow != null && urlNewWindow.contains("employees.vipdistrict.com/service-redirect-input.action?id=67") && LoadUrl.existUrlParameter(urlNewWindow, "id", "67")){
            LoadUrl.openGestionVip(activity, urlNewWindow);
            return false;
        } else if (urlNewWindow == null) {
            openMiniBrowserWithNotHrefLink(resultMsg);
            return true;
        } else {
            LoadUrl.openTargetBlankBrowser(activity, urlNewWindow);
            return false;
        }
    }

    /**
     * Hands WebView a temporary view for the window. Whatever URL it starts loading is forwarded
     * to the target-blank browser and the view is destroyed, so it never shows content itself.
     */
    private void openMiniBrowserWithNotHrefLink(Message resultMsg){
        final WebView newView = new WebView(this.activity);
        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        newView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                handler.post(new Runnable(){
                    public void run(){
                        LoadUrl.openTargetBlankBrowser(activity, url);
                    }
                });

                newView.destroy();
            }

            /*Solo para android 24+*/
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Tests the URL of the request; the temporary view has no current URL yet.
                String url = request.getUrl().toString();
                // Catches the id=67 redirect when script steers the temporary view to it, sending
                // it to openGestionVip instead.
                if(url.contains("employees.vipdistrict.com/service-redirect-input.action?id=67") && LoadUrl.existUrlParameter(url, "id", "67")){
                    LoadUrl.openGestionVip(activity, url);
                    newView.destroy();
                    return false;
                } else {
                    // Other requests take the default path, so the view loads them and
                    // onPageStarted then forwards the URL.
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load in the temporary view.
                handler.cancel();
            }
        });
        // newView must be set on the transport before the message is sent, since sending it
        // delivers the view to WebView.
        transport.setWebView(newView);
        resultMsg.sendToTarget();
    }

}
