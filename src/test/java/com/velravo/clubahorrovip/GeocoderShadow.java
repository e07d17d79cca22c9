package com.velravo.clubahorrovip;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow (robolectric.properties): every Geocoder answers with the addresses a test sets, as
 * Robolectric's own keeps them per Geocoder and the app makes a new one for each fix; it notes
 * the thread that asked.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
    public static List<Address> addresses = new ArrayList<>();
    public static Thread thread;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        thread = Thread.currentThread();
        return addresses;
    }
}
