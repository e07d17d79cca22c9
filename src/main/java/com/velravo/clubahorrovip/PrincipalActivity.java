/*
 * Hosts a single WebView as the whole app: onCreate runs a root check and a version check, sets up
 * the WebView, registers for push notifications, and then hands the launch intent to LoadUrl for
 * the first page. A page's file input reaches onShowFileChooser, which stores the page's callback
 * in mUploadMessage. It then either opens the image chooser at once or asks for permissions, whose
 * answer comes back through onRequestPermissionsResult. proceedFileChooserIntent prepares a camera
 * temp file in mCameraPhotoPath and launches the chooser, and onActivityResult turns the pick into
 * URIs, answers the callback and clears it. New-window links go through onCreateWindow to external
 * handlers, and lifecycle hooks keep the static foreground and location flags in AppConfig
 * current.
 */
package com.velravo.clubahorrovip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.velravo.clubahorrovip.fcm.receiver.NotificationOpenedReceiver;
import com.velravo.clubahorrovip.javascript.PrincipalWVAppJSInterface;
import com.velravo.clubahorrovip.location.LocationModule;
import com.velravo.clubahorrovip.task.CheckForLastVersionOperationTask;
import com.velravo.clubahorrovip.tools.LoadUrl;
import com.velravo.clubahorrovip.tools.NotificationDialogTool;
import com.velravo.clubahorrovip.tools.PermissionTool;
import com.velravo.clubahorrovip.tools.PreferenceTool;
import com.velravo.clubahorrovip.tools.PushNotificationModule;
import com.velravo.clubahorrovip.tools.Tools;
import com.velravo.clubahorrovip.tools.security.RootUtil;
import com.velravo.clubahorrovip.webview.PrincipalWebViewClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class PrincipalActivity extends FragmentActivity {

    /**
     * Set from the layout in onCreate before initWebViewComponent runs, because the chrome
     * client's constructor reads it through getWebView.
     */
    private WebView pWebView = null;
    /**
     * Holds "file:" plus the absolute path of the camera temp file. It is set in
     * proceedFileChooserIntent and read in onActivityResult, which does not clear it.
     */
    private String mCameraPhotoPath = null;
    /**
     * Byte length of the camera file, measured in onActivityResult. A non-zero value means the
     * camera wrote a photo, and that photo then wins over any gallery data. File.length gives 0
     * for a missing file.
     */
    private long size = 0;
    private Uri mCapturedImageURI = null;
    private WebSettings webSettings;
    private WebView webView;

    /**
     * Registered at most once in firebaseDeviceRegistration and unregistered in onDestroy.
     */
    private NotificationOpenedReceiver notOpenedReceiver;

    /**
     * Static, so a new instance replaces it each time initWebViewComponent runs. The page reaches
     * it under the JavaScript name "Android".
     */
    public static PrincipalWVAppJSInterface appWebJSInterface;

    // file upload callback
    private ValueCallback<Uri[]> mUploadMessage;

    // convenient for detecting double back
    private static long backLastPressed;

    private static final String TAG = PrincipalActivity.class.getSimpleName();
    /**
     * Ties the startActivityForResult call in proceedFileChooserIntent to the branch in
     * onActivityResult that answers the page.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Requested below Android N. From N on, only the camera set on the next line is asked for.
     */
    private static String[] PERMISSIONS_CAMERA_AND_STORAGE_OLD = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private static String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA};



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INPUT_FILE_REQUEST_CODE && mUploadMessage != null) {

            try {
                // Strips the scheme so File can read the length: "file:/path/JPEG_x.jpg" becomes
                // "/path/JPEG_x.jpg". A null path throws here, is only logged, and leaves size at
                // its previous value.
                String real_path = mCameraPhotoPath.replace("file:", "");
                File file = new File(real_path);
                size = file.length();
            } catch (Exception e) {
                Log.e("Error!", "Error while opening image file" + e.getLocalizedMessage());
            }

            if (data == null && mCameraPhotoPath == null) {
                // Nothing was chosen: the page's file input is answered, and freed for the next try.
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
                return;
            }

            ClipData clipData = null;
            // A null data intent, which is common when the camera wrote to EXTRA_OUTPUT, throws
            // inside getClipData; clipData then stays null.
            try {
                clipData = data.getClipData();
            } catch (Exception e) {
                Log.e("Error!", e.getLocalizedMessage());
            }

            // check if multiple files are selected
            Integer count = 0;

            // Decides the array length. A plain single pick counts as 1, a ClipData pick counts
            // its items, and a camera result with no data stays 0 until the photo branch replaces
            // the array.
            if (clipData == null && data != null && data.getDataString() != null) {
                count = 1;
            } else if (clipData != null) {
                count = clipData.getItemCount();
            }

            Uri[] results = new Uri[count];

            if (resultCode == Activity.RESULT_OK) {
                // If the user selected a file, send its URI
                if (size != 0) {
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else if (data.getClipData() == null) {
                    results = new Uri[]{Uri.parse(data.getDataString())};
                } else {
                    // Multi-pick: results already has one slot per ClipData item, so each index is
                    // filled directly.
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri item = clipData.getItemAt(i).getUri();
                        results[i] = item;
                    }
                }
            }

            mUploadMessage.onReceiveValue(resultCode == Activity.RESULT_OK ? results : null);
            // Clearing the callback lets the next onShowFileChooser start without answering a
            // stale one.
            mUploadMessage = null;

            return;
        }
        // Request codes not handled here go to FragmentActivity, which routes fragment results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private File createImageFile() throws IOException {
        // The temp file name is "JPEG_" plus a timestamp in yyyyMMdd_HHmmss form plus "_".
        // File.createTempFile then appends a unique suffix and ".jpg". The file goes in the app's
        // external Pictures directory; if getExternalFilesDir gives null, createTempFile falls
        // back to the system temp directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);

        Log.d("voyalgrupo", "FILE CREATED OF?????????????????");

        return imageFile;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Only runs when AppConfig turns the root check on; the dialog is shown but onCreate
        // carries on.
        if (AppConfig.deviceRootedControl && RootUtil.isDeviceRooted())
            // The device is currently rooted.
            NotificationDialogTool.launchDeviceRootedDialogBox(this);

        // Check for new app version
        launchAppVersionCheck();

        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_principal);
        PreferenceTool.addAppExecutions(this);

        pWebView = findViewById(R.id.webViewMain);
        initWebViewComponent(pWebView);

        // INIT Firebase
        firebaseDeviceRegistration(getApplicationContext());

        // Load with intent data (loadPoint logic)
        LoadUrl.getInstance().init(this, pWebView, getIntent());

    }


    /**
     * Applies cookie, zoom, cache, geolocation and JavaScript settings. It binds the "Android"
     * interface and installs the download, WebViewClient and WebChromeClient handlers. All of this
     * must finish before any URL loads, or the first page would run without the interface and
     * clients.
     */
    private void initWebViewComponent(final WebView myWebView) {
        myWebView.setBackgroundResource(android.R.color.white);
        myWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Alpha 1 of 255, nearly transparent black; being later, it overrides the white background
        // set two lines above.
        myWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        int android_version = Build.VERSION.SDK_INT;

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled only above LOLLIPOP (API 22 and later), so pages that
        // rely on cross-site cookies lose them on API 21.
        if (android_version > Build.VERSION_CODES.LOLLIPOP)
            cookieManager.setAcceptThirdPartyCookies(myWebView,true);

        // Remote debugging of page contents is turned on only in builds flagged as debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)))
            WebView.setWebContentsDebuggingEnabled(true);

        WebSettings webSettings = myWebView.getSettings();
        // With multiple windows on, target="_blank" links and window.open calls arrive in
        // onCreateWindow of the chrome client instead of replacing the current page.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setGeolocationEnabled(true);

        if (android_version > Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // App cache
        webSettings.setAllowFileAccess(false);

        // ENABLE JavaScript
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Scripts cannot open windows on their own, so new windows are expected to come from
        // user-clicked links.
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        // Instantiate App JavaScript interface and bind it to webview
        appWebJSInterface = new PrincipalWVAppJSInterface(this);
        // Uses the field pWebView; onCreate passes that same view in as myWebView, so both name
        // one object.
        pWebView.addJavascriptInterface(appWebJSInterface, "Android");

        // Set User Agent
        myWebView.getSettings().setUserAgentString(myWebView.getSettings().getUserAgentString() + " (AndroidApp) androidwebview");

        // Downloads are only logged; nothing is fetched or handed to another app.
        myWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.i("TargetBlankWV", "Possible file download, Mime Type: " + mimetype);
            }
        });

        // Handle the "WebViewClient" methods
        myWebView.setWebViewClient(new PrincipalWebViewClient(this));

        // Handle the "WebViewCromeClient" methods
        myWebView.setWebChromeClient(new PrincipalWebChromeClientNew(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the activity as live again in the static AppConfig state, which is shared with
        // other parts of the app.
        AppConfig.appIsDestroyed = false;
    }

    public WebView getWebView() {
        return this.pWebView;
    }

    /**
     * Sends each permission answer to its handler by request code. Codes other than location and
     * camera/storage are only passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult.... requestCode:" + requestCode);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check result of permission ASK
        PermissionTool.PermissionResult res = PermissionTool.checkAskPermissionsResult(this, permissions, grantResults);

        switch (requestCode) {
            case PermissionTool.PERMISSIONS_REQUEST_CODE_ASK_LOCATION:
                processPermissionLocationResult(res);
                break;
            case PermissionTool.PERMISSIONS_REQUEST_CODE_ASK_CAMERA_AND_EXTERNAL_STORAGE:
                processPermissionCameraAndStorageResult(res);
                break;
        }
    }

    /**
     * Reached after the camera/storage request. When none of the conditions hold, for example
     * camera refused, storage write refused and storage read granted, no chooser opens.
     * mUploadMessage then stays pending until the next onShowFileChooser answers it with null.
     */
    private void processPermissionCameraAndStorageResult(PermissionTool.PermissionResult res) {
        int permissionStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCamera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permissionStorageRead = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        // The decision comes from the permission state at this moment, not from res. The chooser
        // opens when the camera is granted, when it is refused while storage write is granted, or
        // when storage read is missing.
        boolean explicitDennailForCamera = permissionStorage == PackageManager.PERMISSION_GRANTED
                && permissionCamera != PackageManager.PERMISSION_GRANTED;
        boolean notGrantedForStorageRead = permissionStorageRead != PackageManager.PERMISSION_GRANTED;

        if (permissionCamera == PackageManager.PERMISSION_GRANTED || explicitDennailForCamera || notGrantedForStorageRead) {
            proceedFileChooserIntent();
        }

    }

    /**
     * Builds a chooser whose main choice is the gallery (ACTION_GET_CONTENT for images, multiple
     * allowed). A camera capture is offered as an extra initial intent, writing into a fresh temp
     * file. The result arrives in onActivityResult under INPUT_FILE_REQUEST_CODE.
     */
    private void proceedFileChooserIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try
            {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            }
            catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "Unable to create Image File", ex);
            }

            // Continue only if the File was successfully created
            if (photoFile != null)
            {
                // The "file:" prefix lets onActivityResult hand it to Uri.parse as is and strip it
                // again to measure the file.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();

                // The camera app writes the full image to this file, so onActivityResult reads the
                // photo from mCameraPhotoPath rather than from the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }
            else
            {
                // Dropping the capture intent removes the camera option from the chooser when no
                // temp file could be made.
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // Multiple selection is why onActivityResult has to read ClipData as well as
        // getDataString.
        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        contentSelectionIntent.setType("image/*");

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, R.string.action_photo_upload);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        Log.i(TAG, "proceedFileChooserIntent----------3");
        startActivityForResult(Intent.createChooser(chooserIntent, "Select images"), INPUT_FILE_REQUEST_CODE);
        Log.i(TAG, "proceedFileChooserIntent----------4");
    }

    private void processPermissionLocationResult(PermissionTool.PermissionResult res) {
        // Keeps AppConfig.permissionsLocationGranted in step with the answer. Only a grant starts
        // location updates. DENIED_NEVER_ASK_AGAIN also stores a preference, so the app can tell
        // later that asking again has no effect.
        switch (res) {
            case GRANTED:
                AppConfig.permissionsLocationGranted = true;

                if (AppConfig.debugMode) { Log.d("voyalgrupo", "Requesting Location Updates::onRequestPermissionsResult"); }

                // Requesting location updates
                LocationModule.getInstance(this).requestLocationUpdates();

                break;
            case DENIED:
                // Permission not granted
                AppConfig.permissionsLocationGranted = false;
                break;
            case DENIED_NEVER_ASK_AGAIN:
                // Permission not granted and "don't ask again" selected (or system config)
                AppConfig.permissionsLocationGranted = false;
                PreferenceTool.setPermissionDeniedNotAskAgain(this, true);
                break;
        }
    }

    /**
     * BEGIN: App Navigation Hooks
     */

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent delivered to the running activity is loaded as a deep link in the same WebView
        // instead of being ignored.
        super.onNewIntent(intent);
        LoadUrl.getInstance().loadDeepLinkURL(this, pWebView, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts location updates only when returning from the background, when updates are not
        // already running, and when the current page uses location. The flag is set true after the
        // check so later resumes are judged against it.
        if (!AppConfig.appIsForeground && !AppConfig.mRequestingLocationUpdates && AppConfig.isPageWithLocationBehavior) {
            if (AppConfig.debugMode) { Log.d("voyalgrupo", "Starting location updates. onResume"); }

            LocationModule.getInstance(this).startLocationUpdates();
        }

        AppConfig.appIsForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppConfig.appIsForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppConfig.appIsForeground = false;
        // Unregisters from the application context because firebaseDeviceRegistration registered
        // the receiver there.
        if (notOpenedReceiver != null) getApplicationContext().unregisterReceiver(notOpenedReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Away from the home URL, Back moves through the WebView history. On the home
                    // page, with no history, or before any URL has loaded, Back needs a second press
                    // within 2000 ms to exit.
                    if (pWebView.getUrl() != null && !Tools.urlIsHomeURL(PrincipalActivity.this, pWebView.getUrl()) && pWebView.canGoBack()) {
                        pWebView.goBack();
                    } else {
                        // Double check of pressing back
                        Map<Long, Toast> rstMap = NotificationDialogTool.backPressedAction(PrincipalActivity.this, backLastPressed, 2000L,
                                getString(R.string.exit_confirmation));
                        // The returned map has one key, the press time, which is kept in the
                        // static field and compared against on the next Back press.
                        backLastPressed = rstMap.keySet().iterator().next(); // get first Key
                    }
                    // Returning true consumes Back, so the default finish only happens through the
                    // double-press path.
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * END: App Navigation Hooks
     */

    /**
     * BEGIN: App checks
     */

    private void launchAppVersionCheck() {
        final String localUrl = "https://mappgapi.vendor.example/v1/app/<app_name>/<app_platform>/version/check/VERSION_CHECK_KEY";
        // With the package name com.velravo.clubahorrovip, the path reads
        // .../app/com.velravo.clubahorrovip/android/version/check/... . replaceAll takes
        // regex patterns, but neither placeholder nor a package name contains regex-special
        // characters.
        String versionCheckURL = localUrl.replaceAll("<app_name>", getApplicationContext().getPackageName());
        versionCheckURL = versionCheckURL.replaceAll("<app_platform>", "android");


        // The check task gets the built URL and the installed version code, so it can compare it
        // against the version the server reports.
        CheckForLastVersionOperationTask cvt = new CheckForLastVersionOperationTask(this, versionCheckURL, Tools.application_getVersionCode(this));

        cvt.execute();
    }

    /**
     * BEGIN: Firebase
     */

    public void firebaseDeviceRegistration(Context myContext) {
        // Stores the package name in preferences and registers the notification-opened receiver.
        // It then asks PushNotificationModule for the registration token.
        PreferenceTool.setAppPackage(myContext, myContext.getPackageName());

        try {
            // The null check stops repeated calls from registering the receiver a second time.
            // onCreate passes the application context, and onDestroy unregisters the receiver, so
            // a recreated activity does not add another.
            if (notOpenedReceiver == null) {
                notOpenedReceiver = new NotificationOpenedReceiver();
                // add the receiver so we can check when a notification is opened.
                myContext.registerReceiver(notOpenedReceiver, new IntentFilter(PushNotificationModule.NEW_NOTIFICATION_ACTION));

                Log.i("voyalgrupo", "FCM INIT: Notification opened receiver set to [" + PushNotificationModule.NEW_NOTIFICATION_ACTION + "] action.");
            }

            // The token request runs on every call, even when the receiver was already registered.
            PushNotificationModule.firebaseRegistrationToken(myContext);
        } catch (Exception e) {
            // Any failure in notification setup is logged and swallowed, so onCreate continues and
            // the WebView still loads.
            Log.e("voyalgrupo", "FCM INIT: Un-expected error initializing Firebase notification module (" + e.getMessage() + ").", e);
        }
    }

    /**
     * BEGIN: File Upload
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have read or write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Below Android N, all three permissions must be granted; from N on, only the camera
        // counts. A true result lets onShowFileChooser open the chooser without asking.
        int cameraPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int readPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        boolean flag = false;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            if (writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED && cameraPermission == PackageManager.PERMISSION_GRANTED)
                flag = true;
        }
        else {
            if (cameraPermission == PackageManager.PERMISSION_GRANTED)
                flag = true;
        }
        return flag;
    }

    /**
     * Asks for permissions using the same camera/storage request code that
     * onRequestPermissionsResult dispatches on. The set asked for depends on the Android version,
     * as in verifyStoragePermissions.
     */
    public static void verifyAndRequestStoragePermissions(Activity activity) {
        //asking permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int cameraPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        // All three are tested on every version. From N on, though, this is only reached when
        // verifyStoragePermissions found the camera missing, so the camera request is the one that
        // matters.
        if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED) {
            // This request code routes the answer to processPermissionCameraAndStorageResult through
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ActivityCompat.requestPermissions(activity, PERMISSIONS_CAMERA_AND_STORAGE_OLD, PermissionTool.PERMISSIONS_REQUEST_CODE_ASK_CAMERA_AND_EXTERNAL_STORAGE);
            else                                                ActivityCompat.requestPermissions(activity, PERMISSIONS_CAMERA,                 PermissionTool.PERMISSIONS_REQUEST_CODE_ASK_CAMERA_AND_EXTERNAL_STORAGE);
        }
    }

    /**
     * Non-static inner class, so it reads and writes the activity's mUploadMessage and calls
     * proceedFileChooserIntent directly. Its own pWebView field shadows the activity's one.
     */
    public class PrincipalWebChromeClientNew extends WebChromeClient {

        private Activity activity = null;
        private WebView pWebView = null;
        private Handler handler = new Handler(); // Used to post the opening of the external browser

        public PrincipalWebChromeClientNew(PrincipalActivity myActivity) {
            activity = myActivity;
            pWebView = myActivity.getWebView();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (AppConfig.debugMode) { Log.d("voyalgrupo", "JS ALert"); }

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

            alert.setMessage(message); //Message here
            alert.setTitle("voyalgrupo"); //Title here
            alert.show();
            result.confirm();

            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {

            if (AppConfig.debugMode) { Log.d("voyalgrupo", "WebviewTargetBlank :: Target 'blank_' detected");}

            Message message = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(message);
            String url = message.getData().getString("url");

            if (AppConfig.debugMode) { Log.d("voyalgrupo", "WebviewTargetBlank :pWebView.get: [URL to go: " + url + "]"); }

            if (url != null && url.contains("maps.google")) {
                // Link to Google Maps
                LoadUrl.openLinkInExternalBrowser(activity, url);
                return false;
            }
            else if (url!=null && url.contains("mailto:")) {
                LoadUrl.openMailTo(activity, url);
                return true;
            }
            else if (url!=null && url.startsWith("tel:")) {
                // Telephone call
                LoadUrl.openDialPhone(activity, url);
                return true;
            }
            // Gestion de vacaciones, justificantes
            else if(url!=null && url.contains("employees.portal.example/service-redirect-input.action?id=67") && LoadUrl.existUrlParameter(url, "id", "67")){
                LoadUrl.openGestionVip(activity, url);
                return false;
            }
            else {
                // Without a URL, the only way to learn the target is to let WebView load it into a
                // temporary view.
                if (url == null) {
                    // If we don't have the URL value of the link to be opened in a new browser, go to create mini-webview
                    openMiniBrowserWithNotHrefLink(resultMsg);
                    return true;
                } else {
                    // Because it have a full href assigned, just load the target URL in a new browser
                    LoadUrl.openTargetBlankBrowser(activity, url);
                }

                return false;
            }
        }

        /**
         * Hands WebView a throwaway WebView through the transport in resultMsg. The first page it
         * starts loading is forwarded to openTargetBlankBrowser, and the temporary view is then
         * destroyed.
         */
        private void openMiniBrowserWithNotHrefLink(Message resultMsg) {
            // Temporary WebView that only captures the URL of the new window
            final WebView newView = new WebView(activity );

            newView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
                    // Posting runs the external open after this callback returns; the temporary
                    // view is destroyed right after the post is queued.
                    handler.post(new Runnable() {
                        public void run() {
                            LoadUrl.openTargetBlankBrowser(activity, url);
                        }
                    });
                    newView.destroy();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Redirects inside the temporary view get the same kinds of routing as
                    // onCreateWindow, but the portal link is checked first here.
                    Log.d(TAG, "shouldOverrideUrlLoading url > " + request.getUrl());
                    String url =  request.getUrl().toString();

                    if (url != null && url.contains("employees.portal.example/service-redirect-input.action?id=67") && LoadUrl.existUrlParameter(url, "id", "67")) {
                        LoadUrl.openGestionVip(activity, url);
                        newView.destroy();
                        return false;

                    } else if (url != null && url.contains("maps.google")) {
                        // Link to Google Maps
                        LoadUrl.openLinkInExternalBrowser(activity, url);
                        return false;

                    }else if (url!=null && url.contains("mailto:")) {
                        Log.d(TAG, "shouldOverrideUrlLoading mailtoooooooo");
                        LoadUrl.openMailTo(activity, url);
                        return false;

                    } else if (url != null && url.startsWith("tel:")) {
                        // Telephone call
                        LoadUrl.openDialPhone(activity, url);
                        return false;
                    }

                    // Other URLs load normally in the temporary view, which fires onPageStarted
                    // and so sends them to the external browser.
                    return super.shouldOverrideUrlLoading(view,request);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any certificate error stops the temporary view's load, so no URL is
                    // forwarded for it.
                    handler.cancel();
                }
            });

            // Under the WebView multiple-window contract, resultMsg.obj holds the transport;
            // sending the message completes the new-window request with newView.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newView);
            resultMsg.sendToTarget();
            return;
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // make sure there is no existing message
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }

            mUploadMessage = filePathCallback;


            // With permissions in place the chooser opens now; otherwise the request's answer
            // reopens it through processPermissionCameraAndStorageResult.
            if (verifyStoragePermissions(activity)) {
                proceedFileChooserIntent();
            } else {
                verifyAndRequestStoragePermissions(activity);
            }

            return true;
        }
    }
}
