/*
 * Gets a device location fix, reverse-geocodes it and leaves the result in the static
 * locationInfo, which the main page's JavaScript interface reads. getInstance must run first, with
 * the main activity: it sets the static context, the fused location client and a background
 * HandlerThread that the request and stop calls depend on. startLocationUpdates asks for
 * permission or calls requestLocationUpdates, which registers the callback; the callback stops
 * updates at the first result, geocodes each delivered fix and, when
 * AppConfig.isPageWithLocationBehavior is set, pushes the location to the page through
 * PrincipalActivity.appWebJSInterface. Progress is also recorded in AppConfig flags.
 */
package com.velravo.clubahorrovip.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.PrincipalActivity;
import com.velravo.clubahorrovip.R;
import com.velravo.clubahorrovip.config.ConstantsConfig;
import com.velravo.clubahorrovip.tools.NotificationDialogTool;
import com.velravo.clubahorrovip.tools.PermissionTool;
import com.velravo.clubahorrovip.tools.PreferenceTool;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationModule {

    /**
     * Also names the HandlerThread that receives fixes.
     */
    private static String TAG = "LocationModule";

    /**
     * Identifies this permission request when its result comes back to the activity.
     */
    public static final int PERMISSIONS_REQUEST_CODE_ASK_LOCATION = 92;

    /**
     * Parallel lists: entry i of the names list labels permission i, so both location permissions
     * carry the label Location.
     */
    public static final List<String> permissionsListToAsk = new ArrayList<>();
    public static final List<String> permissionsNamesListToAsk = new ArrayList<>();
    static{
        permissionsListToAsk.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionsListToAsk.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsNamesListToAsk.add("Location");
        permissionsNamesListToAsk.add("Location");
    }

    /**
     * Created lazily by getInstance; all other state is static and shared.
     */
    private static LocationModule locationModule;

    private static FusedLocationProviderClient fusedLocationClient;
    private static Context context = null;
    /**
     * Last geocoded fix; null until a geocode returns at least one address, and read by the
     * JavaScript interface to decide what to send.
     */
    public static LocationInfo locationInfo = null;
    public static Location location = null;
    private static PrincipalActivity pActivity;
    // Fixes are delivered, and geocoded, on this thread rather than the UI thread.
    private static HandlerThread locationThread;
    private static LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            // Removing the callback here ends updates after the first batch, so each request
            // yields one round of geocoding.
            LocationModule.stopLocationUpdates(); //We have location. No more required for location updates.
            Double lastLocLat = PreferenceTool.getLastLocLat(context);
            Double lastLocLng = PreferenceTool.getLastLocLng(context);
            PreferenceTool.getLastLocTime(context);
            if(AppConfig.debugMode)Log.d("voyalgrupo", "Last location ("+lastLocLat+" / "+lastLocLng+")");
            // With several fixes in a batch, locationInfo ends as the last one that geocoded, and
            // the page gets one push per fix.
            for (Location location : locationResult.getLocations()) {
                LocationModule.resolveGeocodeLocation(context, location);
                if(AppConfig.isPageWithLocationBehavior){
                    // Each push runs on a new thread and reads locationInfo at the time it runs.
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            Log.d("InfoLocation","info1");
                            PrincipalActivity.appWebJSInterface.androidAppInformLocationToWeb(false);
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * Only the first call sets the activity, context, client and thread; later calls, even with
     * another activity, return the same instance unchanged.
     */
    public static LocationModule getInstance(PrincipalActivity activity){
        if(locationModule == null){
            locationModule = new LocationModule();
            context = activity;
            pActivity = activity;
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
            locationThread = new HandlerThread(TAG);
            locationThread.start();
        }
        return locationModule;

    }

    public void startLocationUpdates(){
        if(AppConfig.debugMode)Log.d("voyalgrupo", "[startLocationUpdates] Starting location updates.");
        // Both fine and coarse permission are required here; without them the user is asked,
        // unless the stored choice says not to ask again, and no updates are requested.
        if(!arePermissionGranted()){
            if(!PreferenceTool.isPermissionDeniedNotAskAgain(context)){
                PermissionTool.permissionAskFor(
                        (Activity)context,
                        PermissionTool.PERMISSION_LOCATION,
                        PERMISSIONS_REQUEST_CODE_ASK_LOCATION,
                        context.getString(R.string.permissions_required_title),
                        context.getString(R.string.permissions_button_ok),
                        context.getString(R.string.permissions_button_deny),
                        context.getString(R.string.permissions_location_required_text, context.getString(R.string.app_name))
                );
            }
        }else{
            //We have permissions granted.
            if(AppConfig.debugMode)Log.d("voyalgrupo", "[startLocationUpdates] Requesting Location Updates");
            AppConfig.permissionsLocationGranted = true;
            requestLocationUpdates();
        }
    }

    /**
     * Registers high-accuracy updates at the AppConfig intervals; synchronized on the single
     * instance, so overlapping requests register one at a time.
     */
    public synchronized void requestLocationUpdates(){

        if(AppConfig.debugMode)Log.d(TAG, "Requesting location updates.");

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(AppConfig.locationRequestInterval);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setFastestInterval(AppConfig.locationRequestFastestInterval);

        //We check if the location service is enabled.
        if(!isLocationEnabled(context) && !PreferenceTool.isLocationEnableAskDialog(context)){
            // Shown when location is off and the stored flag is false; the request continues
            // either way.
            NotificationDialogTool.showEnableGpsDialog(pActivity).show();
        }

        // Unlike arePermissionGranted, one of the two permissions is enough; only with neither
        // does the page get its location cleared.
        if (ActivityCompat.checkSelfPermission(pActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(pActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // We don't have the location permissions
            PrincipalActivity.appWebJSInterface.androidAppInformLocationToWeb(true);
            return;
        }

        // The callback runs on locationThread's Looper, so the Geocoder's network call does not
        // block the UI.
        fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                locationThread.getLooper()
        );
        AppConfig.mRequestingLocationUpdates = true;
    }

    /**
     * Static, but relies on getInstance having set fusedLocationClient.
     */
    public static void stopLocationUpdates(){
        if(AppConfig.debugMode)Log.d("voyalgrupo", "Stopped location request.");
        fusedLocationClient.removeLocationUpdates(locationCallback);
        AppConfig.mRequestingLocationUpdates = false;
    }

    private static void resolveGeocodeLocation(Context mContext, Location location){
        List<Address> addressList = null;
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        try {
            addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(addressList != null) {
            if (addressList.size() > 0 ) {
                Address locationAddress = addressList.get(0);
                String address = locationAddress.getMaxAddressLineIndex() >= 0 ? locationAddress.getAddressLine(0) : "";
                String city = locationAddress.getLocality();
                String country = locationAddress.getCountryName();
                String code_country = locationAddress.getCountryCode();
                String postalCode = locationAddress.getPostalCode();
                String thoroughfare = locationAddress.getThoroughfare();
                String subThoroughfare = locationAddress.getSubThoroughfare();
                // Only used for the debug log below.
                String result = String.format("%s, %s, %s",
                        // If there's a street address, add it
                        address,
                        // Locality is usually a city
                        city,
                        // The country of the address
                        country);
                locationInfo = new LocationInfo(
                        location,
                        country,
                        code_country,
                        city,
                        postalCode,
                        address,
                        thoroughfare,
                        subThoroughfare
                );
                if(AppConfig.debugMode)Log.d(TAG, result);
            }
        }

    }

    /**
     * True only when both fine and coarse location are granted.
     */
    public boolean arePermissionGranted(){
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the haversine distance from the stored point reaches
     * ConstantsConfig.GEOFENCING_MIN_DISTANCE_TO_REFRESH, compared in meters as location_distance
     * returns them.
     */
    private boolean hasChangedLocationMoreThan50000Meters(Double lastLocLat, Double lastLocLng, Location currentLocation){
        // -1 marks an unknown last location
        if(lastLocLat == -1.0 || lastLocLng == -1.0) return false;
        double distanceBetweenLocations = location_distance(lastLocLat, lastLocLng, currentLocation.getLatitude(), currentLocation.getLongitude());
        return distanceBetweenLocations >= ConstantsConfig.GEOFENCING_MIN_DISTANCE_TO_REFRESH;
    }

    private boolean passed30DaysSinceLastLocation(Long lastLocTime, Location currentLocation){
        // -1 marks an unknown last location time
        if(lastLocTime == -1L) return false;
        //30 days to hours -- 720
        int dateDiff = dateDifference(lastLocTime, currentLocation.getTime(), DateDifferenceUnit.HOUR);
        // Whole hours are truncated, so 719 hours and 59 minutes still gives false.
        return dateDiff >= 720;
    }

    // function to calculate distance between 2 location coordinates, without google maps api
    private double location_distance(double lat1,
                                     double lng1, double lat2, double lng2)
    {
        // distance between latitudes and longitudes
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);

        // convert to radians
        lat1 = Math.toRadians(lat1);
        // The cosines below need the latitudes in radians.
        lat2 = Math.toRadians(lat2);

        // apply formulae
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.sin(dLng / 2) * Math.sin(dLng / 2) *
                        Math.cos(lat1) * Math.cos(lat2);
        // Haversine: a is the squared half-chord, c the central angle in radians. Example (0,0) to
        // (0,1): a is about 7.615e-5, c about 0.0174533, so the result is about 111,195 m.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double R = 6371000; // Radius of earth in meters
        return R * c ;
    }

    public enum DateDifferenceUnit{DAY, HOUR, MINUTE, SECOND}

    /**
     * Integer division truncates toward zero, and the difference is negative when endDate precedes
     * startDate. Example: 5,400,000 ms gives DAY 0, HOUR 1, MINUTE 90, SECOND 5400.
     */
    public int dateDifference(long startDate, long endDate, DateDifferenceUnit unitToRetrieve){
        //milliseconds
        long different = endDate - startDate;

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        // each value is the whole difference expressed in that unit
        long elapsedDays = different / daysInMilli;

        long elapsedHours = different / hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;
        if(AppConfig.debugMode)Log.i(
                "voyalgrupo",
                String.format("%d days, %d hours, %d minutes, %d seconds%n",
                        elapsedDays,
                        elapsedHours,
                        elapsedMinutes,
                        elapsedSeconds)
        );
        switch (unitToRetrieve){
            case DAY:{
                return (int)elapsedDays;
            }
            case HOUR:{
                return (int)elapsedHours;
            }
            case MINUTE:{
                return (int)elapsedMinutes;
            }
            case SECOND:{
                return (int)elapsedSeconds;
            }
        }

        return 0;

    }

    /**
     * Reads LOCATION_MODE on KitKat and later; a missing setting leaves 0, which is
     * LOCATION_MODE_OFF, so it reports disabled. Older versions count location as on when the
     * allowed-providers list is non-empty.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }

    }

}
