package com.velravo.clubahorrovip.config;

public class ConstantsConfig {
    // Id of the app's own notifications when none is given.
    public static final int INTERNAL_NOTIFICATION_ID = 1001;
    // Meters a new location must be away from the last one to count as a move.
    public static final double GEOFENCING_MIN_DISTANCE_TO_REFRESH = 50000;
}
