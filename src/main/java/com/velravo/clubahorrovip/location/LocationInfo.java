/*
 * Holds a Location together with its address parts; every field is final and set only in the
 * constructor, so an instance never changes, though the Location it holds is the caller's own
 * object, not a copy.
 */
package com.velravo.clubahorrovip.location;

import android.location.Location;

/**
 * A location fix with the address that the Geocoder found for it.
 */
public class LocationInfo {
    private final Location location;
    private final String country;
    private final String countryCode;
    private final String city;
    private final String postalCode;
    private final String address;
    private final String thoroughfare;
    private final String subThoroughfare;

    /**
     * No argument is checked, so any field, the location included, may be null.
     */
    public LocationInfo(Location location, String country, String countryCode, String city, String postalCode,
                        String address, String thoroughfare, String subThoroughfare) {
        this.location = location;
        this.country = country;
        this.countryCode = countryCode;
        this.city = city;
        this.postalCode = postalCode;
        this.address = address;
        this.thoroughfare = thoroughfare;
        this.subThoroughfare = subThoroughfare;
    }

    public Location getLocation() {
        return location;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }
}
