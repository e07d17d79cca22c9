/*
 * Wraps one private SharedPreferences file with a getter and setter per key, and every write goes
 * through edit().apply(), which updates the in-memory values at once and saves to disk in the
 * background. The web info is the only structured value: it is kept as JSON text written and read
 * with the Gson from GsonProcessor, and both getAppEntryPoint and AppConfig.getUserToken derive
 * their answers from it. Getters fall back to null, false or -1 when a key was never written.
 */
package com.velravo.clubahorrovip.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.javascript.bean.WebInfo;
import com.velravo.clubahorrovip.tools.json.GsonProcessor;

/**
 * The app's persistent values, kept in its SharedPreferences.
 */
public class PreferenceTool {
    /**
     * Every key below lives in this one file, so a different file name would leave values saved
     * earlier unread.
     */
    private static final String PREFERENCES_NAME = "app_preferences";

    private static final String APP_EXECUTIONS = "app_executions";
    private static final String APP_PACKAGE = "app_package";
    private static final String UID = "uid";
    private static final String WEB_INFO = "web_info";
    private static final String FIREBASE_REGISTRATION_TOKEN = "firebase_registration_token";
    private static final String PERMISSION_DENIED_NOT_ASK_AGAIN = "permission_denied_not_ask_again";
    private static final String PERMISSION_STORAGE_DENIED_NOT_ASK_AGAIN = "permission_storage_denied_not_ask_again";
    private static final String LOCATION_ENABLE_ASK_DIALOG = "location_enable_ask_dialog";
    private static final String LAST_LOC_LAT = "last_loc_lat";
    private static final String LAST_LOC_LNG = "last_loc_lng";
    private static final String LAST_LOC_TIME = "last_loc_time";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void addAppExecutions(Context context) {
        // On a fresh install the read gives the default 0, so the first call stores 1.
        preferences(context).edit().putInt(APP_EXECUTIONS, getAppExecutions(context) + 1).apply();
    }

    private static int getAppExecutions(Context context) {
        return preferences(context).getInt(APP_EXECUTIONS, 0);
    }

    public static void setAppPackage(Context context, String appPackage) {
        preferences(context).edit().putString(APP_PACKAGE, appPackage).apply();
    }

    public static void setUID(Context context, String uid) {
        preferences(context).edit().putString(UID, uid).apply();
    }

    public static String getUID(Context context) {
        return preferences(context).getString(UID, null);
    }

    public static void setWebInfo(Context context, WebInfo webInfo) {
        // Gson writes the whole object; passing null stores the JSON text null, which getWebInfo
        // later reads back as null.
        preferences(context).edit().putString(WEB_INFO, gson().toJson(webInfo)).apply();
    }

    /**
     * The web info that the page last handed over, or null while none is stored.
     */
    public static WebInfo getWebInfo(Context context) {
        String json = preferences(context).getString(WEB_INFO, null);
        // Stored text that is not valid JSON for WebInfo makes fromJson throw instead of returning
        // null.
        return json != null ? gson().fromJson(json, WebInfo.class) : null;
    }

    /**
     * The stored web info's entry point, or the home URL while there is none.
     */
    public static String getAppEntryPoint(Context context) {
        WebInfo webInfo = getWebInfo(context);
        // HOME_URL is returned both when no web info is stored and when it has no entry point; an
        // empty entry point string is returned as it is.
        return webInfo != null && webInfo.getEntryPoint() != null ? webInfo.getEntryPoint() : AppConfig.HOME_URL;
    }

    public static void setFirebaseRegistrationToken(Context context, String token) {
        preferences(context).edit().putString(FIREBASE_REGISTRATION_TOKEN, token).apply();
    }

    public static String getFirebaseRegistrationToken(Context context) {
        return preferences(context).getString(FIREBASE_REGISTRATION_TOKEN, null);
    }

    public static void setPermissionDeniedNotAskAgain(Context context, boolean value) {
        preferences(context).edit().putBoolean(PERMISSION_DENIED_NOT_ASK_AGAIN, value).apply();
    }

    public static boolean isPermissionDeniedNotAskAgain(Context context) {
        return preferences(context).getBoolean(PERMISSION_DENIED_NOT_ASK_AGAIN, false);
    }

    public static void setPermissionStorageDeniedNotAskAgain(Context context, boolean value) {
        preferences(context).edit().putBoolean(PERMISSION_STORAGE_DENIED_NOT_ASK_AGAIN, value).apply();
    }

    public static boolean isPermissionStorageDeniedNotAskAgain(Context context) {
        return preferences(context).getBoolean(PERMISSION_STORAGE_DENIED_NOT_ASK_AGAIN, false);
    }

    public static void setLocationEnableAskDialog(Context context, boolean value) {
        preferences(context).edit().putBoolean(LOCATION_ENABLE_ASK_DIALOG, value).apply();
    }

    public static boolean isLocationEnableAskDialog(Context context) {
        return preferences(context).getBoolean(LOCATION_ENABLE_ASK_DIALOG, false);
    }

    // -1 marks a last location that is not known.
    public static Double getLastLocLat(Context context) {
        // Coordinates are read as floats and widened, so a value comes back with only float
        // precision, about seven significant digits, and the default comes back as -1.0.
        return (double) preferences(context).getFloat(LAST_LOC_LAT, -1f);
    }

    public static Double getLastLocLng(Context context) {
        return (double) preferences(context).getFloat(LAST_LOC_LNG, -1f);
    }

    public static Long getLastLocTime(Context context) {
        return preferences(context).getLong(LAST_LOC_TIME, -1L);
    }

    private static com.google.gson.Gson gson() {
        // The type argument is only passed through; getGson returns the same plain Gson for it, so
        // the web info is written without @Expose filtering.
        return GsonProcessor.getInstance().getGson(GsonProcessor.GSON_PROCESSOR_TYPE.GSONP);
    }
}
