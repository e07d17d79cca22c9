/*
 * Decides what the WebView loads when the screen starts, and sends links the page does not handle
 * itself to other apps. init asks loadDeepLinkURL, which tries a geofence notification flag, then
 * an ACTION_VIEW link's param1, then a push notification's param1, and stops at the first one that
 * loads; if none loads, the home URL does. A Firebase dynamic link lookup runs after those checks
 * every time, and when it resolves later it loads its link over whatever is showing. Static
 * helpers parse query strings, build mailto, dial, browser and Custom Tab intents, and pull an
 * embedded http(s) URL out of a query.
 */
package com.velravo.clubahorrovip.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.LogServer;
import com.velravo.clubahorrovip.R;
import com.velravo.clubahorrovip.TargetBlankWVActivity;
import com.velravo.clubahorrovip.fcm.FCMNotOpenCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
@description: responsable de la carga de la url interna en el Webview
 */
public class LoadUrl {

    /**
     * Created on the first getInstance call and then shared by every caller; the class keeps no
     * other state.
     */
    private static LoadUrl instance = null;


    public static LoadUrl getInstance() {
        if (instance == null) {
            instance = new LoadUrl();
        }
        return instance;
    }
    //flujo principal
    public void init(Context context, WebView miWeb, Intent intentU) {

        //si no hay deeplink se carga la url por defecto
        if (!loadDeepLinkURL(context, miWeb, intentU)) {
            // Runs only when loadDeepLinkURL returned false, and a Firebase link found later may
            // still replace this page.
            miWeb.loadUrl(AppConfig.HOME_URL);
        }
    }


    /**
     * The order of the checks sets the priority: geofence flag, then VIEW intent, then push
     * extras, each tried only while nothing has loaded yet.
     */
    public boolean loadDeepLinkURL(Context context, WebView miWeb, Intent intentU) {
        boolean deepLinkUsed = false;
        deepLinkUsed = checkForSmartCouponingLink(context, miWeb, intentU);
        if (!deepLinkUsed) {
            deepLinkUsed = checkForDeepLink(miWeb, intentU);
        }
        if (!deepLinkUsed) {
            deepLinkUsed = checkForDeepLinkInPushNotification(miWeb, intentU);
        }
        // Called whatever the earlier checks did; its result arrives asynchronously, so it never
        // affects the returned flag.
        checkForFirebaseDeepLink(context, miWeb, intentU);
        return deepLinkUsed;
    }

    private boolean checkForSmartCouponingLink(Context context, WebView miWeb, Intent intentU) {
        // Fires only when the int extra OPEN_SMARTCOUPONING is exactly 1; a missing extra reads as
        // 0.
        if (intentU.getIntExtra("OPEN_SMARTCOUPONING", 0) == 1) {
            LogServer.notifyToServerEvent(context, LogServer.LogType.GF_TAPPED, "Notification geofencing tapped", true);
            // The entry point is joined to the offers path with no separator added.
            String url = PreferenceTool.getAppEntryPoint(context) + "offers.action?t_source=GF_PUSH";

            miWeb.loadUrl(url);
            Log.i("voyalgrupo", "SmartCouponing: " + url);
            return true;
        }
        return false;
    }

    private boolean checkForDeepLink(WebView miWeb, Intent intentU) {
        // Only ACTION_VIEW intents are examined; anything thrown while reading the data or its
        // parameters is logged and treated as no deep link.
        if (Intent.ACTION_VIEW.equals(intentU.getAction())) {
            try {
                Uri uri = intentU.getData();
                //obtenemos parametros url  param1= proveniente del link
                Map<String, List<String>> parameters = Tools.intent_getURIParameters(uri);
                //loop para ver posibles valores url
                for (String key : parameters.keySet())
                    for (String value : parameters.get(key))
                        Log.d("voyalgrupo", "Parameter: [" + key + "] -> Value: [" + value + "]");

                // Only the first param1 value counts, and it must be a valid URL, use http or
                // https, and point at the portal host or one of its subdomains; otherwise the
                // method logs it and returns false.
                if (parameters.containsKey("param1") && URLUtil.isValidUrl(parameters.get("param1").get(0))
                        && isWebUrl(parameters.get("param1").get(0)) && isPortalUrl(parameters.get("param1").get(0))) {
                    miWeb.loadUrl(parameters.get("param1").get(0));
                    return true;
                } else if (parameters.containsKey("param1")) {
                    Log.w("voyalgrupo", "param1 URL parameter does not have a valid URL [" + parameters.get("param1").get(0) + "].");
                }
            } catch (Exception ex) {
                Log.e("voyalgrupo", "Error getting parameters from the URL [" + ex.getMessage() + "].", ex);
            }
        }
        return false;
    }


    private void checkForFirebaseDeepLink(Context context, final WebView miWeb, Intent intentU) {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intentU)
                .addOnSuccessListener((Activity) context, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Null data means the intent carried no dynamic link, so nothing is
                        // loaded.
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            miWeb.loadUrl(deepLink.toString());
                            Log.i("voyalgrupo", "Firebase DeepLink: " + deepLink);  }
                    }
                })
                .addOnFailureListener((Activity) context, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w("voyalgrupo", "getDynamicLink:onFailure", e);
                    }
                })
                .addOnCompleteListener((Activity) context, new OnCompleteListener<PendingDynamicLinkData>() {
                    @Override
                    public void onComplete(@NonNull Task<PendingDynamicLinkData> task) {
                    }
                });
    }

    //manejar el caso de click en push notification: si la url param1 es valida, la cargamos
    private boolean checkForDeepLinkInPushNotification(WebView miWeb, Intent intentU) {
    //si extras no es null y el bundle contiene param 1 y la url es valida
        if (intentU != null && intentU.getExtras() != null && intentU.getExtras().containsKey("param1") && URLUtil.isValidUrl(intentU.getExtras().getString("param1"))) {

            String url = intentU.getExtras().getString("param1"); //urlrecuperada

            // Repeats the validity test and adds the http or https requirement; a valid URL with
            // another scheme falls through to return false.
            if (URLUtil.isValidUrl(url) && isWebUrl(url)) {
                miWeb.loadUrl(url);
                Log.w("voyalgrupo", "Deeplink push notification [" + intentU.getAction() + "].");

                // After the page loads, the notification extras go to FCMNotOpenCallback and its
                // task runs with the WebView's context.
                FCMNotOpenCallback fcm = new FCMNotOpenCallback(miWeb.getContext());
                fcm.setNotificationBundle(intentU.getExtras());
                fcm.task();
                return true;
            }
        } else if (intentU != null && intentU.getExtras() != null && intentU.getExtras().containsKey("param1")) {
            Log.w("voyalgrupo", "param1 URL parameter does not have a valid URL [" + intentU.getExtras().getString("param1") + "].");
        }
        Log.w("voyalgrupo", "Deeplink push notification [" + intentU.getAction() + "].");
        return false;
    }

    private static boolean isWebUrl(String url) {
        // URLs with schemes such as javascript: or file: fail both tests.
        return URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url);
    }

    // Deep links open only the portal's own pages: its host or one of its subdomains.
    private static boolean isPortalUrl(String url) {
        String host = Uri.parse(url).getHost(), portal = Uri.parse(AppConfig.HOME_URL).getHost();
        // The leading dot in the suffix test rejects a host that ends with the portal's letters
        // without a dot boundary; a URL with no host gives null and also fails.
        return host != null && (host.equals(portal) || host.endsWith("." + portal));
    }

    /**
     * Splits the text after the first '?' on '&' and each piece on its first '=', with no
     * percent-decoding; a key without '=' maps to an empty string, and a repeated key keeps its
     * last value. Example: p?a=1&b&c=x=y gives a=1, b empty, c=x=y.
     */
    public static Map<String, String> getUrlMap(String url) {
        Map<String, String> mappedUrl = new HashMap<>();

        int indexOfiInterrogante = url.indexOf("?");

        // No '?' yields an empty map.
        if (indexOfiInterrogante == -1)
            return mappedUrl;

        String map[] = url.substring(indexOfiInterrogante + 1).split("&");

        for (String property : map) {
            String[] pair = property.split("=", 2);
            mappedUrl.put(pair[0], pair.length > 1 ? pair[1] : "");
        }

        return mappedUrl;
    }

    public static boolean existUrlParameter(String url, String parameterName, String parameterValue) {
        Map<String, String> mappedUrl = getUrlMap(url);
        // False when the parameter is absent, because equals(null) is false; parameterValue must
        // not be null.
        return parameterValue.equals(mappedUrl.get(parameterName));
    }

    //abrimos link en wv
    public static void openTargetBlankBrowser(Activity activity, String url) {

        Intent intent = new Intent(activity, TargetBlankWVActivity.class);
        // The target URL travels as the extra urlString.
        intent.putExtra("urlString", url);
        activity.startActivity(intent);
        // Must follow startActivity so the fade applies to this transition.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    //abrimos en navegador default
    public static void openLinkInExternalBrowser(Context context, String url) {
        // Any app that handles VIEW for this URI may take it, not only a browser.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(viewIntent);
    }

    //abrimos link con telefono marcado
    public static void openDialPhone(Context context, String url) {
        // ACTION_DIAL only fills in the dialer; the user still places the call.
        Intent viewIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        context.startActivity(viewIntent);
    }

    /**
     * Builds an ACTION_SENDTO email intent from a mailto URL. Addresses in to, cc and bcc are
     * split on ';', subject and body are percent-decoded as UTF-8, and each field ends at the next
     * '&'.
     */
    public static void openMailTo(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this

        // Splitting on ':' or '?' keeps the piece between the scheme and the query; for
        // mailto:a@x;b@x?subject=Hi that is a@x;b@x. A URL with neither character has no second
        // piece, and the index throws.
        String to = url.split("[:?]", -1)[1];

        if (!TextUtils.isEmpty(to)) {
            intent.putExtra(Intent.EXTRA_EMAIL, to.split(";"));
        }


        // Requiring '?' or '&' right before cc= stops a bcc= parameter from matching here.
        if (url.matches(".*[?&]cc=.*")) {
            String cc =  url.split("[?&]cc=")[1];

            if (!TextUtils.isEmpty(cc)) {
                cc = cc.split("&")[0];
                intent.putExtra(Intent.EXTRA_CC, cc.split(";"));
            }
        }

        if (url.contains("bcc=")) {
            String bcc = url.split("bcc=")[1];

            if (!TextUtils.isEmpty(bcc)) {
                bcc = bcc.split("&")[0];
                intent.putExtra(Intent.EXTRA_BCC, bcc.split(";"));
            }
        }

        if (url.contains("subject=")) {
            String subject =  url.split("subject=")[1];

            if (!TextUtils.isEmpty(subject)) {
                subject = subject.split("&")[0];

                try {
                    // URLDecoder also turns '+' into a space, so Hi+there%21 becomes Hi there!.
                    subject = URLDecoder.decode(subject, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
        }

        if (url.contains("body=")) {
            String body =  url.split("body=")[1];

            if (!TextUtils.isEmpty(body)) {
                body = body.split("&")[0];

                try {
                    body = URLDecoder.decode(body, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                intent.putExtra(Intent.EXTRA_TEXT, body);
            }
        }

        // When the address part is empty, no intent is started, even if cc or subject were set.
        if (!TextUtils.isEmpty(to)) {
            context.startActivity(intent);
        }
    }

    /**
     * Uses the same parsing and launch rule as openMailTo, step for step, but as an instance
     * method; a change to one does not reach the other.
     */
    public void handleMailToLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this

        String to = url.split("[:?]", -1)[1];

        if (!TextUtils.isEmpty(to)) {
            intent.putExtra(Intent.EXTRA_EMAIL, to.split(";"));
        }


        if (url.matches(".*[?&]cc=.*")) {
            String cc =  url.split("[?&]cc=")[1];

            if (!TextUtils.isEmpty(cc)) {
                cc = cc.split("&")[0];
                intent.putExtra(Intent.EXTRA_CC, cc.split(";"));
            }
        }

        if (url.contains("bcc=")) {
            String bcc = url.split("bcc=")[1];

            if (!TextUtils.isEmpty(bcc)) {
                bcc = bcc.split("&")[0];
                intent.putExtra(Intent.EXTRA_BCC, bcc.split(";"));
            }
        }

        if (url.contains("subject=")) {
            String subject =  url.split("subject=")[1];

            if (!TextUtils.isEmpty(subject)) {
                subject = subject.split("&")[0];

                try {
                    subject = URLDecoder.decode(subject, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
        }

        if (url.contains("body=")) {
            String body =  url.split("body=")[1];

            if (!TextUtils.isEmpty(body)) {
                body = body.split("&")[0];

                try {
                    body = URLDecoder.decode(body, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                intent.putExtra(Intent.EXTRA_TEXT, body);
            }
        }

        if (!TextUtils.isEmpty(to)) {
            context.startActivity(intent);
        }
    }


    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri) {
        String CHROME_PACKAGE = "com.android.chrome";

        // Pinning the intent to Chrome's package makes the tab open in Chrome when Chrome is
        // installed.
        customTabsIntent.intent.setPackage(CHROME_PACKAGE);
        try {
            customTabsIntent.launchUrl(activity, uri);
        } catch (ActivityNotFoundException e) {
            // Without Chrome, any app that opens the link takes it.
            customTabsIntent.intent.setPackage(null);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    public static void openGestionVip(Activity activity, String url)
    {
        PreferenceTool.getUID(activity);

        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // The toolbar takes the white_primaryColor resource before the tab opens through
        // openCustomTab.
        builder.setToolbarColor(ContextCompat.getColor(activity, R.color.white_primaryColor));

        openCustomTab(activity, builder.build(), Uri.parse(url));
    }

    /**
     * First looks in the base URL's own query for a value that holds an http(s) URL and returns
     * it. Otherwise it swaps the base query for the link's query, looks again, and returns either
     * the embedded URL or the combined address. Returns null when the base or combined address is
     * not a valid URL.
     */
    public static String rebuildURL(String baseURL, String linkURL){
        String rebuildURL;
        try {
            URL baseUrl = new URL(baseURL);
            String baseQuery=getHttpParameterQuery(baseUrl);
            if(baseQuery!=null) return baseQuery;
            if(baseURL.indexOf("?")!=-1)
                baseURL = baseURL.substring(0, baseURL.indexOf("?"));

            // Example: base path /p with query x=1 and a link whose query is r= plus a
            // percent-encoded https URL. x=1 holds no URL, so the base becomes /p?r=..., and the
            // decoded https URL is returned. A link without '?' leaves the bare base path.
            if(linkURL.indexOf("?")!=-1)
                baseURL=baseURL+linkURL.substring(linkURL.indexOf("?"));

            URL linkUrl = new URL(baseURL);
            String linkQuery=getHttpParameterQuery(linkUrl);
            if(linkQuery!=null) return linkQuery;
            else return baseURL;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    private static String getHttpParameterQuery(URL url) throws UnsupportedEncodingException{
        if(url==null) return null;

        String query = url.getQuery();
        if(query==null) return null;

        String[] pairs = query.split("&");

        String newUrl = null;
        for (String pair : pairs) {

            int idx = pair.indexOf("=");
            // idx > 0 requires a non-empty key, and the length test requires a non-empty value.
            String value = (idx > 0 && pair.length() > idx + 1)
                    ? URLDecoder.decode(
                    pair.substring(idx + 1), "UTF-8") : null;

            if (value != null && (value.contains("http://") || value.contains("https://"))) {
                newUrl = value.replaceFirst("http://", "https://");
            }
        }
        return newUrl;
    }

}
