package com.velravo.clubahorrovip.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.velravo.clubahorrovip.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tools {

    /**
     * True when the URL is the portal's home page, with or without its trailing slash.
     */
    public static boolean urlIsHomeURL(Context context, String url) {
        return url != null && stripSlash(url).equals(stripSlash(AppConfig.HOME_URL));
    }

    private static String stripSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Each query parameter of the URI with all its values, in the order they appear.
     */
    public static Map<String, List<String>> intent_getURIParameters(Uri uri) {
        Map<String, List<String>> parameters = new LinkedHashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            parameters.put(name, new ArrayList<>(uri.getQueryParameters(name)));
        }
        return parameters;
    }

    public static int application_getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when no store app is there.
     */
    public static void application_openStorePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    /**
     * The label of the installed application with that package, or null when it is not found.
     */
    public static String application_nameInfo(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Runs the script in the page, on the WebView's UI thread when onUiThread is set (the caller
     * may be any thread), otherwise at once on the calling thread.
     */
    public static void webview_runJavascript(final WebView webView, final String script, boolean onUiThread, final ValueCallback<String> resultCallback) {
        if (onUiThread) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, resultCallback);
                }
            });
        } else {
            webView.evaluateJavascript(script, resultCallback);
        }
    }
}
