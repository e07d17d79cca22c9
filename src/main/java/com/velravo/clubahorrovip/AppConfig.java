package com.velravo.clubahorrovip;

import android.content.Context;

import com.velravo.clubahorrovip.javascript.bean.WebInfo;
import com.velravo.clubahorrovip.tools.PreferenceTool;

/**
 * App-wide switches and the run-time state that the screens and modules share.
 */
public class AppConfig {

    // The portal's home page: the start page, and the page on which Back asks to exit.
    public static final String HOME_URL = "https://portal.example/";

    // Notification API: base URL of its operations and the app's token for it.
    public static final String NOT_API_BASE_URL = "https://api.example/notapi/v1/";
    public static final String NOT_API_TOKEN = "YOUR_API_KEY";
    public static final boolean NOT_API_IGNORE_SSL_ERRORS = false;

    public static boolean debugMode = false;
    public static boolean LOG_ENABLE = true;
    public static boolean enableAutoUpdate = true;
    public static boolean deviceRootedControl = true;
    public static boolean locationServiceEnabled = true;

    public static long locationRequestInterval = 10000;
    public static long locationRequestFastestInterval = 5000;

    // Run-time state.
    public static boolean appIsDestroyed = false;
    public static boolean appIsForeground = false;
    public static boolean isPageWithLocationBehavior = false;
    public static boolean mRequestingLocationUpdates = false;
    public static boolean permissionsLocationGranted = false;
    public static boolean permissionsStorageGranted = false;

    public static String getApplicationName(Context context) {
        return context.getPackageName();
    }

    public static String getApplicationPlatform() {
        return "android";
    }

    /**
     * The user token that the page handed over in its web info; empty while there is none.
     */
    public static String getUserToken(Context context) {
        WebInfo webInfo = PreferenceTool.getWebInfo(context);
        return webInfo != null && webInfo.getUat() != null ? webInfo.getUat() : "";
    }
}
