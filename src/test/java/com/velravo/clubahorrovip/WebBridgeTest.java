/*
 * Exercises the "Android" JavaScript bridge that PrincipalActivity gives its page, calling the
 * PrincipalWVAppJSInterface methods directly as the page would. androidSetWebInfo stores the user
 * in preferences and sends new users to the server's device/externalids endpoint.
 * androidSendLocation goes through permission and location-services dialogs, location updates and
 * geocoding before it calls back into the page. Those results are read from the last JavaScript
 * the WebView evaluated. LocationModule and AppConfig keep their state in static fields that
 * survive from one test to the next, so resetState clears them before each test. The helpers idle
 * the main looper after every action that posts work.
 */
package com.velravo.clubahorrovip;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.velravo.clubahorrovip.javascript.PrincipalWVAppJSInterface;
import com.velravo.clubahorrovip.location.LocationModule;
import com.velravo.clubahorrovip.tools.PreferenceTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.VendorStandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's bridge to PrincipalActivity (window.Android): web info, location and the rate dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    /**
     * Both location permissions, granted or denied together in the tests.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The script the page receives whenever it gets no location.
     */
    private static final String CLEAR = "javascript:clearLocation()";

    private ActivityController<PrincipalActivity> controller;
    private PrincipalActivity activity;
    private WebView webView;
    private PrincipalWVAppJSInterface js;
    private LocationManager locationManager;

    @Before
    public void resetState() throws Exception {
        // These LocationModule statics are private, so reflection sets them to null; otherwise an
        // instance, context or activity from an earlier test would carry over.
        for (String name : new String[]{"locationModule", "context", "pActivity", "fusedLocationClient"}) {
            Field field = LocationModule.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        LocationModule.locationInfo = null;
        LocationModule.location = null;
        AppConfig.isPageWithLocationBehavior = false;
        AppConfig.mRequestingLocationUpdates = false;
        AppConfig.permissionsLocationGranted = false;
        AppConfig.appIsForeground = false;
        AppConfig.appIsDestroyed = false;
    }

    @Test
    public void webInfoIsStoredAndANewUserIsSentToTheNotificationApi() throws Exception {
        VendorStandInServer server = start();
        // Waits for the Firebase registration token to be stored, since it goes out as the "token"
        // of each externalids request; no web info is stored yet at this point.
        assertTrue(StandIn.await(() -> PreferenceTool.getFirebaseRegistrationToken(activity) != null));
        assertNull(PreferenceTool.getWebInfo(activity));

        // The JSON is wrapped in an extra pair of quotes and URL-encoded; it must still be parsed,
        // stored and sent as externalId 7 and externalGroupId 3.
        js.androidSetWebInfo(URLEncoder.encode("\"{\"idUser\":\"7\",\"idVipgroup\":\"3\",\"entryPoint\":\"https://portal.example/club\"}\"", "UTF-8"));
        assertTrue(StandIn.await(() -> server.received("device/externalids").size() == 1));
        Map<String, String> sent = server.received("device/externalids").get(0);
        assertEquals(PreferenceTool.getFirebaseRegistrationToken(activity), sent.get("token"));
        assertEquals("7", sent.get("externalId"));
        assertEquals("3", sent.get("externalGroupId"));
        assertEquals("https://portal.example/club", PreferenceTool.getWebInfo(activity).getEntryPoint());

        // The same user with a new group updates the stored group to 4.
        js.androidSetWebInfo(URLEncoder.encode("{\"idUser\":\"7\",\"idVipgroup\":\"4\"}", "UTF-8"));
        assertEquals("4", PreferenceTool.getWebInfo(activity).getIdVipgroup());
        // A non-numeric idUser is not taken: the stored group stays 4.
        js.androidSetWebInfo(URLEncoder.encode("{\"idUser\":\"abc\",\"idVipgroup\":\"5\"}", "UTF-8"));
        assertEquals("4", PreferenceTool.getWebInfo(activity).getIdVipgroup());

        // Only a different user is sent again. The list being exactly 7 then 8 shows that the
        // group-only change for user 7 sent nothing.
        js.androidSetWebInfo(URLEncoder.encode("{\"idUser\":\"8\",\"idVipgroup\":\"4\"}", "UTF-8"));
        assertTrue(StandIn.await(() -> server.received("device/externalids").size() >= 2));
        List<String> users = new ArrayList<>();
        server.received("device/externalids").forEach(r -> users.add(r.get("externalId")));
        assertEquals(List.of("7", "8"), users);
    }

    @Test
    public void aStoredWebInfoWithoutUserGivesWayToTheUserWhoSignsIn() throws Exception {
        VendorStandInServer server = start();
        assertTrue(StandIn.await(() -> PreferenceTool.getFirebaseRegistrationToken(activity) != null));
        // A web info with only an entry point is stored first; the sign-in that follows with
        // idUser 7 must replace it and be sent to the server.
        js.androidSetWebInfo(URLEncoder.encode("{\"entryPoint\":\"https://portal.example/club\"}", "UTF-8"));
        js.androidSetWebInfo(URLEncoder.encode("{\"idUser\":\"7\",\"idVipgroup\":\"3\"}", "UTF-8"));
        assertEquals("7", PreferenceTool.getWebInfo(activity).getIdUser());
        assertTrue(StandIn.await(() -> server.received("device/externalids").stream().anyMatch(r -> "7".equals(r.get("externalId")))));
    }

    @Test
    public void grantedLocationIsRequestedOnceAndSentToThePage() throws Exception {
        start();
        // Without permission, the page is first told to clear its location and is marked as
        // wanting location, then the permission dialog is shown.
        js.androidSendLocation();
        idle();
        assertEquals(CLEAR, shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(AppConfig.isPageWithLocationBehavior);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = activity.getString(R.string.permissions_location_required_text, activity.getString(R.string.app_name));
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(text));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LocationModule.PERMISSIONS_REQUEST_CODE_ASK_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // The grant turns on the permission and updates flags and registers one listener on each
        // of the GPS and network providers.
        activity.onRequestPermissionsResult(92, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(AppConfig.permissionsLocationGranted);
        assertTrue(AppConfig.mRequestingLocationUpdates);
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Calle Mayor 5");
        address.setLocality("Madrid");
        address.setCountryName("Spain");
        address.setCountryCode("ES");
        // GeocoderShadow.addresses is what the geocoding step returns for the fix below.
        GeocoderShadow.addresses = List.of(address);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // Built from the address line, the locality and the country in parentheses,
        // percent-encoded: "Calle Mayor 5 Madrid (Spain)" becomes
        // Calle%20Mayor%205%20Madrid%20%28Spain%29, followed by the coordinates and the country
        // code.
        String expected = "javascript:setAndroidAppLocation('Calle%20Mayor%205%20Madrid%20%28Spain%29',40.4168,-3.7038,'ES')";
        assertTrue(StandIn.await(() -> expected.equals(shadowOf(webView).getLastEvaluatedJavascript())));
        // The geocoding ran on another thread than the main looper's, and the single fix stopped
        // location updates and removed the GPS listener.
        assertNotSame(Looper.getMainLooper().getThread(), GeocoderShadow.thread);
        assertFalse(AppConfig.mRequestingLocationUpdates);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // With the fix held, the page gets it at once.
        mark();
        // No new updates are started here: the held fix is sent to the page again, which mark()
        // makes visible as a fresh script.
        js.androidSendLocation();
        assertTrue(StandIn.await(() -> expected.equals(shadowOf(webView).getLastEvaluatedJavascript())));
    }

    @Test
    public void deniedLocationClearsThePageAndNeverAskAgainIsRemembered() throws Exception {
        start();
        js.androidSendLocation();
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // clearLocation() is already the last script from the first call, so mark() overwrites it
        // to prove the negative button sends it again.
        mark();
        click(first, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(CLEAR, shadowOf(webView).getLastEvaluatedJavascript());

        js.androidSendLocation();
        idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);
        click(second, DialogInterface.BUTTON_POSITIVE);
        // Set by hand so the denial below can be seen turning it back to false.
        AppConfig.permissionsLocationGranted = true;
        // With a rationale still offered, a denial leaves the "don't ask again" flag unset, so the
        // next call shows a fresh dialog.
        for (String permission : LOCATION) shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        activity.onRequestPermissionsResult(92, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(AppConfig.permissionsLocationGranted);
        assertFalse(PreferenceTool.isPermissionDeniedNotAskAgain(activity));

        js.androidSendLocation();
        idle();
        AlertDialog third = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(second, third);
        click(third, DialogInterface.BUTTON_POSITIVE);
        // Without a rationale, the denial sets the flag, and a later call shows no new dialog; the
        // latest dialog stays the third one.
        for (String permission : LOCATION) shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        activity.onRequestPermissionsResult(92, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(PreferenceTool.isPermissionDeniedNotAskAgain(activity));
        js.androidSendLocation();
        idle();
        assertSame(third, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void locationServicesOffAsksOnceToOpenTheirSettings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        start();
        // Permissions are granted before start, so only the disabled location services stand in
        // the way.
        shadowOf(locationManager).setLocationEnabled(false);
        js.androidSendLocation();
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.location_service_disabled), shadowOf(first).getMessage().toString());
        mark();
        // Declining the settings dialog clears the page's location and leaves
        // isLocationEnableAskDialog false, so the dialog is offered again.
        click(first, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(CLEAR, shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(PreferenceTool.isLocationEnableAskDialog(activity));

        js.androidSendLocation();
        idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);
        // Accepting opens the location source settings and sets the preference, after which
        // androidSendLocation shows no further dialog.
        click(second, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(PreferenceTool.isLocationEnableAskDialog(activity));

        js.androidSendLocation();
        idle();
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void resumeRestartsUpdatesOnlyForAPageThatWantsLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        start();
        // A resume does not start updates until the page has asked for location
        // (isPageWithLocationBehavior).
        controller.pause().resume();
        assertFalse(AppConfig.mRequestingLocationUpdates);

        AppConfig.isPageWithLocationBehavior = true;
        controller.pause().resume();
        assertTrue(AppConfig.mRequestingLocationUpdates);
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void rateDialogOpensTheStoreOrIsLeftForNow() throws Exception {
        start();
        js.androidShowRateAppDialog();
        idle();
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        // "Later" only dismisses the dialog without starting any activity; the positive button
        // opens the app's store listing.
        click(later, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(later.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        js.androidShowRateAppDialog();
        idle();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.velravo.clubahorrovip", store.getDataString());
    }

    private VendorStandInServer start() throws Exception {
        // The server is set up first, so its executor override is in place before
        // PrincipalActivity starts any AsyncTask.
        VendorStandInServer server = StandIn.server();
        controller = Robolectric.buildActivity(PrincipalActivity.class).setup();
        activity = controller.get();
        webView = activity.getWebView();
        js = (PrincipalWVAppJSInterface) shadowOf(webView).getJavascriptInterface("Android");
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled after setup, so the location checks find them on; tests that
        // need services off change this afterwards.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return server;
    }

    /** Overwrites the page's last script, so that a later clearLocation() is seen as new. */
    private void mark() {
        webView.evaluateJavascript("javascript:void(0)", null);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles after the click so that work posted by the button's handler has run before the
        // next assertion.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
