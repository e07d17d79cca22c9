/*
 * Bridges the main web page and the app. The page pushes URL-encoded session JSON through
 * androidSetWebInfo, which parses it into WebInfo, reports the user and group ids to the push
 * notification API when the stored user differs, and saves it. Location requests from the page go
 * through androidSendLocation, which either sends LocationModule.locationInfo at once as a
 * JavaScript call into the activity's web view or clears the page's location, sets
 * AppConfig.isPageWithLocationBehavior and starts LocationModule updates, whose callback later
 * calls androidAppInformLocationToWeb.
 */
package com.velravo.clubahorrovip.javascript;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.AppRater;
import com.velravo.clubahorrovip.PrincipalActivity;
import com.velravo.clubahorrovip.R;
import com.velravo.clubahorrovip.javascript.bean.WebInfo;
import com.velravo.clubahorrovip.location.LocationModule;
import com.velravo.clubahorrovip.tools.PreferenceTool;
import com.velravo.clubahorrovip.tools.PushNotificationModule;
import com.velravo.clubahorrovip.tools.Tools;
import com.velravo.clubahorrovip.tools.json.GsonProcessor;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class PrincipalWVAppJSInterface {

    /**
     * Application context, used for string resources and the push call; the activity itself serves
     * for its web view and preferences.
     */
    private Context mContext;
    private PrincipalActivity pActivity;

    /**
     * Page function taking four arguments: quoted URL-encoded address, latitude, longitude and
     * quoted country code.
     */
    public final String JS_USERLOCATION_NOJSON_INFORM_METHOD = "setAndroidAppLocation";
    public final String JS_USERLOCATION_CLEARLOCATION_METHOD = "clearLocation";

    public PrincipalWVAppJSInterface(PrincipalActivity pActivity){
        mContext = pActivity.getApplicationContext();
        this.pActivity = pActivity;
    }

    /**
     * Called by the page with session JSON. Every failure, from decoding, parsing or the user id
     * check, is logged and swallowed, so the page gets no error back.
     */
    @JavascriptInterface
    public void androidSetWebInfo(String webInfo){
        if(AppConfig.debugMode) Log.d("voyalgrupo::JSI", "Web Info <<" + webInfo + ">>.");
        try{
                // The page sends the JSON URL-encoded; decoding also turns + into spaces.
                webInfo = URLDecoder.decode(webInfo, "UTF-8");
                // Strips one pair of surrounding quotes, so a value wrapped as "{...}" parses as
                // the object {...}.
                if(webInfo.startsWith("\"") && webInfo.endsWith("\""))webInfo = webInfo.substring(1, webInfo.length() - 1);
                Gson gson = GsonProcessor.getInstance().getGson(GsonProcessor.GSON_PROCESSOR_TYPE.GSONP);
                WebInfo info = gson.fromJson(webInfo, WebInfo.class);
                // When data is already stored, a null or non-numeric idUser throws here, which
                // skips both the notification and the save below.
                if(hasChangedUser(info)) {
                    //We notify to PUSH Notification API who is the user of this device.
                    PushNotificationModule.notifyExternalIds(
                            mContext,
                            info.getIdUser(),
                            info.getIdVipgroup()
                    );
                    if(AppConfig.debugMode)Log.d("voyalgrupo", "External Id" +
                            " (" + info.getIdUser() + ") and External Group Id (" + info.getIdVipgroup() +
                            ") delivery to PUSH Notification API request done.");
                }
                // Saved whether or not the user changed, so the next check compares against this
                // latest data.
                PreferenceTool.setWebInfo(pActivity, info);
        } catch (UnsupportedEncodingException unE){
            Log.e("voyalgrupo::JSI", "Error processing retrieved Web Info JSON data [" + unE.getMessage() + "].", unE);
        } catch (Exception e){
            Log.e("voyalgrupo::JSI", "Un-expected error processing retrieved Web Info JSON data [" + e.getMessage() + "].", e);
        }
    }

    /**
     * Does nothing once AppConfig.appIsDestroyed is set, and nothing when location is flagged off
     * or no fix exists while showNoLocationAvaliable is false; passing true clears the page
     * location even if a fix exists.
     */
    @JavascriptInterface
    public void androidAppInformLocationToWeb(boolean showNoLocationAvaliable){
        if(AppConfig.appIsDestroyed) return;
        if(AppConfig.debugMode)Log.d("voyalgrupo::JSI", "Sending current location to the web.");
        if(!AppConfig.locationServiceEnabled || LocationModule.locationInfo == null || showNoLocationAvaliable){
            if(showNoLocationAvaliable) {
                Tools.webview_runJavascript(pActivity.getWebView(), "javascript:" + JS_USERLOCATION_CLEARLOCATION_METHOD + "()", true, null);
                if(AppConfig.debugMode)Log.d("voyalgrupo::JSI", "Clearing current location in the web, done.");
            }
        } else {
            // A null or empty address becomes the not-available string without city or country;
            // otherwise city and country are appended when present. Example: Calle Mayor 1,
            // Madrid, Spain, ES at 40.4, -3.7 gives
            // 'Calle%20Mayor%201%20Madrid%20%28Spain%29',40.4,-3.7,'ES'. Encoding turns any
            // apostrophe into %27, so the quoted argument stays intact.
            final String jsonResult = "'" + urlEncodeAddress(
                    ((LocationModule.locationInfo.getAddress() == null || (
                            LocationModule.locationInfo.getAddress() != null &&
                                LocationModule.locationInfo.getAddress().length() == 0))
                            ?
                            mContext.getResources().getString(R.string.location_address_not_available)
                            : LocationModule.locationInfo.getAddress() +
                            ((LocationModule.locationInfo.getCity() != null) ? " " + LocationModule.locationInfo.getCity() : "") +
                            ((LocationModule.locationInfo.getCountry() != null) ? " (" + LocationModule.locationInfo.getCountry() + ")" : "")
                    )
            )+"',"+LocationModule.locationInfo.getLocation().getLatitude() + "," +
                    "" + LocationModule.locationInfo.getLocation().getLongitude() + ",'" + LocationModule.locationInfo.getCountryCode() + "'";
            JSTaskExecutor.addTask(new Runnable() {
                @Override
                public void run() {
                    Tools.webview_runJavascript(pActivity.getWebView(), "javascript:" + JS_USERLOCATION_NOJSON_INFORM_METHOD + "(" + jsonResult+")", true, null);
                }
            },"androidAppInformLocationToWeb");
            if(AppConfig.debugMode)Log.d("voyalgrupo::JSI", "Sending current location [" + jsonResult+"]to the web, done.");
        }

    }

    @JavascriptInterface
    public void androidSendLocation(){
        if(LocationModule.locationInfo == null) {
            // Makes LocationModule's callback push the fix to the page once one arrives.
            AppConfig.isPageWithLocationBehavior = true;
            androidAppInformLocationToWeb(true);
            LocationModule.getInstance(pActivity).startLocationUpdates();
        }else{
            androidAppInformLocationToWeb(false);
        }
    }

    @JavascriptInterface
    public void androidShowRateAppDialog(){
        AppRater.rate(pActivity);
    }

    /**
     * Uses %20 for spaces instead of URLEncoder's +: each whitespace run first becomes one marker
     * that URLEncoder leaves as is, so 'A  B' becomes A_space_B, then A%20B.
     */
    private String urlEncodeAddress(String address){
        String urlEncodedAddress = "";
        try{
            address = address.replaceAll("\\s+", "_space_");
            address = URLEncoder.encode(address,"UTF-8");
            address = address.replaceAll("_space_","%20");
            urlEncodedAddress = address;
        } catch (UnsupportedEncodingException uEE){
            Log.e("voyalgrupo", "WebAppInterface. Error encoding to UTF-8 the result for the web ["+uEE.getMessage()+"]");
            // The page then receives the literal ERROR as the address.
            urlEncodedAddress = "ERROR";
        }
        return urlEncodedAddress;
    }

    /**
     * Ids compare as ints, so "07" and "7" are the same user. A null or non-numeric new id throws
     * NumberFormatException to the caller; a stored one counts as no user, so any new user differs.
     */
    private boolean hasChangedUser(WebInfo webInfo){
        WebInfo appInfo = PreferenceTool.getWebInfo(pActivity);
        // Nothing stored yet counts as a change, so the first session data is reported to the push
        // API.
        if(appInfo == null) return true;
        Integer ixUserAppBefore = null;
        try {
            ixUserAppBefore = Integer.valueOf(appInfo.getIdUser());
        } catch (NumberFormatException e) {
            // left null: no user is stored
        }
        Integer ixUserWebNow = Integer.valueOf(webInfo.getIdUser());
        return ixUserAppBefore == null || ixUserAppBefore.intValue() != ixUserWebNow.intValue();
    }

}
