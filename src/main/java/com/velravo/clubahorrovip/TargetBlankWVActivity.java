package com.velravo.clubahorrovip;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velravo.clubahorrovip.javascript.WVJSInterface;
import com.velravo.clubahorrovip.tools.PermissionTool;
import com.velravo.clubahorrovip.tools.PreferenceTool;
import com.velravo.clubahorrovip.webview.TargetBlankWVChromeClient;
import com.velravo.clubahorrovip.webview.TargetBlankWVClient;

import java.util.Map;

/*
 * ENABLE JAVASCRIPT
 * Make sure the target page has JS actually enabled
 */
/*
 * USER AGENT
 * Changes the User Agent to appending "(AndroidApp)" so the Browser can detect the App and react accordingly
 */
/*
 * FORCE NEW WINDOW
 * Adds support for the 'target blank' links by enabling multiple windows
 */
/*
 * GEO LOCATION
 * Adds support for the website to ask for permission to use the device's GPS location.
 */
/*
 * DOWNLOAD LISTENER
 * Adds support for file downloading
 */
public class TargetBlankWVActivity extends AppCompatActivity {
    // holds themed icons for the action bar
    int themeBackButton = 0, themeCloseButton = 0, themeSubtitleTextColor = 0;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private WebView tblankWebView;
    private TextView mTitleTextView;            //TextView for action bar's title
    private TextView mSubTitleTextView;         //TextView for action bar's subtitle
    private ImageView imgSSL;                   // Lock icon; tapping it warns the user when the site has SSL issues.
    private View mCustomActionBarView;          //Customized action bar view for this activity
    private TargetBlankWVClient targetBlankWVClient;
    private CookieManager cookieManager = null;

    public static boolean sslIssues = false;
    private Thread downloadTask = null;
    private synchronized Thread getDownloadTask() {
        return downloadTask;
    }
    private synchronized void setDownloadTask(Thread downloadTask) {
        this.downloadTask = downloadTask;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyThemeSettings();
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_target_blank_wv);

        //Inflate the customized action bar
        mCustomActionBarView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        // Set up action bar's components
        imgSSL = mCustomActionBarView.findViewById(R.id.imgSSL);
        mTitleTextView = mCustomActionBarView.findViewById(R.id.title_text);
        mSubTitleTextView = mCustomActionBarView.findViewById(R.id.subtitle_text);
        mSubTitleTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), themeSubtitleTextColor));
        // Action Bar's logo click listener
        imgSSL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if it's clicked, and issues have been detected with the SSL then display the problem to the user
                if (sslIssues) Toast.makeText(TargetBlankWVActivity.this, "Caution, there are issues with the site certificate. It is not a secure page.", Toast.LENGTH_LONG).show();
            }
        });
        mTitleTextView.setText(getText(R.string.app_loading));
        ImageButton backButton = mCustomActionBarView.findViewById(R.id.imgBackButton);
        backButton.setImageResource(themeBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tblankWebView.canGoBack()) {
                    tblankWebView.goBack();
                }
                else {
                    onBackPressed();
                    applyCloseAnimation();
                }
            }
        });
        ImageButton closeButton = mCustomActionBarView.findViewById(R.id.imgCloseButton);
        closeButton.setImageResource(themeCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                applyCloseAnimation();
            }
        });
        // Set up action bar, this is where we utilize our custom action bar's xml file (custom_actionbar)
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setCustomView(mCustomActionBarView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // assign the WebView and then load the URL that was supplied in the intent
        tblankWebView = findViewById(R.id.tblankWebView);
        /* Configure the WebView */
        initWebViewComponent(tblankWebView);
        Log.d("TargetBlankWVActivity", "[" + getIntent().getStringExtra("urlString") +"]");
        tblankWebView.loadUrl(getIntent().getStringExtra("urlString"));
    }

    private void initWebViewComponent(final WebView webView) {
        webView.getSettings().setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            /* Hardware layer for our WebView to prevent CPU lag on animations */
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        }
        else {
            /* Software layer for our WebView for API 20 and below*/
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setBackgroundResource(android.R.color.white);
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        /* Setup additional web configuration to make it functional */
        WebSettings webSettings = webView.getSettings();
        /* We fully allow Local Storage to be able to persist fields and web values */
        webSettings.setDomStorageEnabled(true);
        /* Fit the page to the screen; zoom is supported but without the built-in controls */
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        /* Make sure geolocation is enabled in the WebView */
        webSettings.setGeolocationEnabled(true);
        /* Android 5.0+ ["Lollipop"] blocks mixed content by default, and so do we. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        /* Disable the application cache and file access */
        webSettings.setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setAllowContentAccess(true);
        }
        // We disable "window.open" to prevent redirection outside the app unannounced
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        /* Turn JavaScript on */
        webSettings.setJavaScriptEnabled(true);
        String interfaceName = "Android";
        webView.addJavascriptInterface(new WVJSInterface(this), interfaceName);
        // Hands file downloads to the system download manager, asking for storage permission first if needed.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url,
                                        String userAgent,
                                        final String contentDisposition,
                                        final String mimeType,
                                        long contentLength) {
                Log.i("TargetBlankWV", "Possible file download, Mime Type: " + mimeType);
                final String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                mTitleTextView.setText(getText(R.string.app_downloading));
                final Thread newTask = new Thread (new Runnable() {
                    public void run() {
                        downloadFileNatively(TargetBlankWVActivity.this, url, fileName, CookieManager.getInstance().getCookie(url));
                    }
                });
                if (!PermissionTool.permissionAreGranted(TargetBlankWVActivity.this, PermissionTool.PERMISSION_STORAGE.keySet())) {
                    setDownloadTask(newTask);
                    prepareStorageUsage();
                }
                else {
                    newTask.start();
                }
            }
        });
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " (AndroidApp) androidwebview");
        targetBlankWVClient = new TargetBlankWVClient(this);
        webView.setWebViewClient(targetBlankWVClient);
        webView.setWebChromeClient(new TargetBlankWVChromeClient(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if ((keyCode == KeyEvent.KEYCODE_BACK) && tblankWebView.canGoBack()) {
            tblankWebView.goBack();
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            applyCloseAnimation();
        }
        return false;
    }

    /*
     * Hide the progress bar when the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        targetBlankWVClient.togglePBar(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                if (tblankWebView.canGoBack()) {
                    tblankWebView.goBack();
                }
                else{
                    onBackPressed();
                    applyCloseAnimation();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (tblankWebView.canGoBack()) {
            tblankWebView.goBack();
        }
        else{
            onBackPressed();
            applyCloseAnimation();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        PermissionTool.PermissionResult result = PermissionTool.PermissionResult.DENIED;

        if (requestCode == PermissionTool.PERMISSIONS_REQUEST_CODE_ASK_STORAGE) {
            result = PermissionTool.checkAskPermissionsResult(this, permission, grantResult);
        }
        switch (result) {
            case GRANTED: {
                if (PermissionTool.permissionIsPermissionInList(permission, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    AppConfig.permissionsStorageGranted = true;

                    final Thread task = getDownloadTask();

                    if (task != null) {
                        task.start();
                    }
                }
                break;
            }
            case DENIED: {
                if (PermissionTool.permissionIsPermissionInList(permission, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    AppConfig.permissionsStorageGranted = false;
                }
                break;
            }
            case DENIED_NEVER_ASK_AGAIN: {
                if (PermissionTool.permissionIsPermissionInList(permission, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    AppConfig.permissionsStorageGranted = false;
                    PreferenceTool.setPermissionStorageDeniedNotAskAgain(this, true);
                }
                break;
            }
            default:
                break;
        }
        if (AppConfig.debugMode && PermissionTool.permissionIsPermissionInList(permission, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Log.d("voyalgrupo", "Storage permission granted? " + AppConfig.permissionsStorageGranted);
        }
    }

    /* Returns the Activity's current WebView */
    public WebView getWebView() {
        return tblankWebView;
    }
    /* Returns the custom action bar view of this Activity */
    public View getActionBarView() {
        return mCustomActionBarView;
    }

    /* Animation for a cool fade effect instead of sliding to close */
    private void applyCloseAnimation() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /* Customize action bar appearance & animations */
    private void applyThemeSettings() {
        themeBackButton = android.R.drawable.ic_menu_revert;
        themeCloseButton = android.R.drawable.ic_menu_close_clear_cancel;
        themeSubtitleTextColor = android.R.color.black;
        setTheme(R.style.AppWVBrowserThemeWhite);
    }

    public void downloadFileNatively(final Context context, String urlStr, String fileName, String cookies) {
        DownloadManager downloadManager;
        // generate an online request to download from.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlStr));
        if (cookies != null && cookies.length() > 0) {
            request.addRequestHeader("cookie", cookies);
        }
        // We silently allow the device's media scanner look for this file and update the device's media database
        request.allowScanningByMediaScanner();
        // Show a notification while the file downloads and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Suggest a file path for this app's downloaded file
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Use the currently assigned download manager and then load a new instance with the request.
        downloadManager.enqueue(request);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                        Toast.LENGTH_SHORT).show();
                if (!tblankWebView.canGoBack() &&
                        (mTitleTextView.getText() == null ||
                                (mTitleTextView.getText() != null && mTitleTextView.getText().length() == 0) ||
                                (mTitleTextView.getText() != null && mTitleTextView.getText().equals(context.getText(R.string.app_downloading))))){
                    /* Close this activity if it only served to start the download */
                    if (context instanceof TargetBlankWVActivity) {
                        ((TargetBlankWVActivity) context).finish();
                    }
                }
            }
        });
    }

    private void prepareStorageUsage() {
        if (!PermissionTool.permissionAreGranted(this, PermissionTool.PERMISSION_STORAGE.keySet())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!PreferenceTool.isPermissionStorageDeniedNotAskAgain(TargetBlankWVActivity.this)) {
                        Map<String, String> permissions = PermissionTool.PERMISSION_STORAGE;
                        PermissionTool.permissionAskFor(TargetBlankWVActivity.this, permissions, PermissionTool.PERMISSIONS_REQUEST_CODE_ASK_STORAGE,
                                getString(R.string.permissions_required_title),
                                getString(R.string.permissions_button_ok),
                                getString(R.string.permissions_button_deny),
                                getString(R.string.permissions_storage_required_text, getString(R.string.app_name)));
                    }
                }
            });
        } else {
            AppConfig.permissionsStorageGranted = true;
        }
    }
}
