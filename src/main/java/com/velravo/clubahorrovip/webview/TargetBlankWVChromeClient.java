/*
 * Feeds load progress into the mini browser's progress bar, logs page console output and handles
 * new-window requests inside the target-blank mini browser. onCreateWindow reads the tapped link's
 * href. With none, a throwaway WebView is handed back and the first URL it starts is reloaded in
 * this activity's WebView. Links containing maps.google go to an outside app. Any other link opens
 * a further TargetBlankWVActivity with a fade transition. The WebView and the pbar view are looked
 * up once in the constructor.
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

import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.R;
import com.velravo.clubahorrovip.TargetBlankWVActivity;

/**
 * Gestión de eventos de la web view al abrir links target blank para mini navegador.
 */
public class TargetBlankWVChromeClient extends WebChromeClient {
    private Activity activity = null;
    private WebView tBlankWebView = null;
    private Handler handler = new Handler();
    private ProgressBar progressBar;

    public TargetBlankWVChromeClient(TargetBlankWVActivity activity){
        super();
        this.activity = activity;
        this.tBlankWebView = activity.getWebView();
        // Same pbar view that TargetBlankWVClient resets and hides when a page finishes.
        progressBar = activity.findViewById(R.id.pbar);
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // WebView reports progress from 0 to 100, which matches the bar's default maximum.
        progressBar.setProgress(progress);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        Log.d("TargetBlankWV", cm.message() + " -- From line "
                + cm.lineNumber() + " of "
                + cm.sourceId() );
        // true marks the message as handled, so WebView's default console handling is skipped.
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.d("TargetBlankWV", "TARGET BLANK");
        final Message message = view.getHandler().obtainMessage();

        view.requestFocusNodeHref(message);
        // Read from the "url" entry that requestFocusNodeHref fills; null when the tapped node has
        // no href.
        final String urlNewWindow = message.getData().getString("url");
        if (AppConfig.debugMode) {
            Log.d("TargetBlankWV", "TARGET BLANK opening in webview.");
        }

        // Null is tested first, so contains is never called on a null URL below.
        if (urlNewWindow == null) {
            openNotHrefLink(resultMsg);

            // true because resultMsg carries the new WebView back to the caller.
            return true;
        } else if(urlNewWindow.contains("maps.google")){
            openLinkInExternalBrowser(urlNewWindow);
            return false;
        } else {
            openMiniBrowser(urlNewWindow);
            return false;
        }
    }

    /**
     * Throwaway view for the new window. Its first page start is posted to this activity's WebView
     * and the view is destroyed, so the link opens in place.
     */
    private void openNotHrefLink(Message resultMsg){
        final WebView newView = new WebView(this.activity);
        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        newView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                handler.post(new Runnable(){
                    public void run(){
                        tBlankWebView.loadUrl(url);
                    }
                });

                newView.destroy();
            }
        });
        // The transport must hold newView before the message is sent, since sending it delivers
        // the view.
        transport.setWebView(newView);
        resultMsg.sendToTarget();
    }

    private void openLinkInExternalBrowser(String url){
        Intent sendIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        sendIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        activity.startActivity(sendIntent);
    }

    /**
     * Each call stacks another TargetBlankWVActivity that receives the URL in the urlString extra.
     */
    private void openMiniBrowser(String url) {
        Intent miniNavegadorIntent = new Intent(activity, TargetBlankWVActivity.class);
        miniNavegadorIntent.putExtra("urlString", url);
        activity.startActivity(miniNavegadorIntent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
