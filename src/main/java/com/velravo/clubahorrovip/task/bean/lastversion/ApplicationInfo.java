/*
 * Turns the version-check JSON response into a bean holding app metadata plus optional tuning
 * settings. The constructor gives the whole text to JsonDataReader. If a "config" object exists,
 * it sets isConfigAvailable and copies each key that is present, and absent keys keep Java
 * defaults (0, 0.0 or null). The "data" object is read without null checks for configString, name,
 * platform, version and force, while "ts" is taken from the top level. Any failure is rethrown as
 * one Exception that wraps the cause. The version check reads version and force through the
 * getters; the setters let code fill an instance made with the empty constructor.
 */
package com.velravo.clubahorrovip.task.bean.lastversion;

import com.velravo.clubahorrovip.tools.json.JsonDataReader;
import com.google.gson.JsonObject;

public class ApplicationInfo {
    // Info de alto nivel
    private String name;
    private String platform;
    private int version;
    private String ts;
    /**
     * Compared against 1 by the version check to decide whether the update is forced.
     */
    private int force;
    // Configuración
    private boolean isConfigAvailable;
    /**
     * Null when the server sent an empty configString; otherwise the string as given.
     */
    private String configAsString;
    /**
     * Field names do not always match JSON keys: this one comes from "minTimeBetweenLocAlerts",
     * the proximity fields from "pAlertsEnabled", "pRadius" and "pMaxGeofences", and the radius
     * below from "toRunLocaRadius".
     */
    private int configLocTimeBetweenNotifications;
    private int configLocProximityAlertEnabled;
    private int configLocProximityRadius;
    private int configLocProximityMaxGeofences;
    private double configToRunLocationLat;
    private double configToRunLocationLng;
    private float configToRunLocationRadius;
    private double configLocGFMinDistanceToRefresh;
    private int configLocGFTimeBetweenLocationsToRefresh;
    private int configLocGFJobRunInterval;
    private int configLocGFNotifyOnlyOnce;
    private int configLocGFMinPointsToCluster;
    private String configDebugModeOnForDeviceId;
    private int configEventRatingDefaultDaysBetweenDisplay;
    private int configEventRatingDefaultDaysToDisplay;

    /**
     * Leaves every field at its default, so values must come from the setters.
     */
    public ApplicationInfo() {};

    public ApplicationInfo(String jsonString) throws Exception {
        try {
            JsonDataReader rd = new JsonDataReader(jsonString);

            // jConfig is null-checked below, but jObject is not; if jObject is null, the first
            // access throws a NullPointerException, which the catch wraps.
            JsonObject jConfig = rd.getJsonObject("config");
            JsonObject jObject = rd.getJsonObject("data");

            if (jConfig != null) {
                this.isConfigAvailable = true;

                // JsonObject.get returns null for an absent key, so each guard skips missing
                // settings. A key present with a JSON null value passes the guard, and its
                // getAsInt throws, which fails the whole parse.
                if (jConfig.get("minTimeBetweenLocAlerts") != null) {
                    this.configLocTimeBetweenNotifications = jConfig.get("minTimeBetweenLocAlerts").getAsInt();
                }
                if (jConfig.get("pAlertsEnabled") != null) {
                    this.configLocProximityAlertEnabled = jConfig.get("pAlertsEnabled").getAsInt();
                }
                if (jConfig.get("pRadius") != null) {
                    this.configLocProximityRadius = jConfig.get("pRadius").getAsInt();
                }
                if (jConfig.get("pMaxGeofences") != null) {
                    this.configLocProximityMaxGeofences = jConfig.get("pMaxGeofences").getAsInt();
                }
                if (jConfig.get("toRunLocLat")!= null) {
                    this.configToRunLocationLat = jConfig.get("toRunLocLat").getAsDouble();
                }
                if (jConfig.get("toRunLocLng")!= null) {
                    this.configToRunLocationLng = jConfig.get("toRunLocLng").getAsDouble();
                }
                if (jConfig.get("toRunLocaRadius") != null) {
                    // getAsFloat narrows the JSON number to float to match the field type.
                    this.configToRunLocationRadius = jConfig.get("toRunLocaRadius").getAsFloat();
                }
                if (jConfig.get("configLocGFMinDistanceToRefresh") != null) {
                    this.configLocGFMinDistanceToRefresh = jConfig.get("configLocGFMinDistanceToRefresh").getAsDouble();
                }
                if (jConfig.get("configLocGFTimeBetweenLocationsToRefresh") != null) {
                    this.configLocGFTimeBetweenLocationsToRefresh = jConfig.get("configLocGFTimeBetweenLocationsToRefresh").getAsInt();
                }
                if (jConfig.get("configLocGFJobRunInterval") != null) {
                    this.configLocGFJobRunInterval = jConfig.get("configLocGFJobRunInterval").getAsInt();
                }
                if (jConfig.get("configLocGFNotifyOnlyOnce") != null) {
                    this.configLocGFNotifyOnlyOnce = jConfig.get("configLocGFNotifyOnlyOnce").getAsInt();
                }
                if (jConfig.get("configLocGFMinPointsToCluster") != null) {
                    this.configLocGFMinPointsToCluster = jConfig.get("configLocGFMinPointsToCluster").getAsInt();
                }
                if (jConfig.get("configDebugModeOnForDeviceId") != null) {
                    // Read as a string, unlike the other config values, which are all numeric.
                    this.configDebugModeOnForDeviceId = jConfig.get("configDebugModeOnForDeviceId").getAsString();
                }
                if (jConfig.get("configEventRatingDefaultDaysBetweenDisplay") != null) {
                    this.configEventRatingDefaultDaysBetweenDisplay = jConfig.get("configEventRatingDefaultDaysBetweenDisplay").getAsInt();
                }
                if (jConfig.get("configEventRatingDefaultDaysToDisplay") != null) {
                    this.configEventRatingDefaultDaysToDisplay = jConfig.get("configEventRatingDefaultDaysToDisplay").getAsInt();
                }

            }

            // configString must be present: an absent key makes get return null and the call
            // throws. An empty value is stored as null, so "" becomes null and "abc" stays "abc".
            this.configAsString = (jObject.get("configString").getAsString().length() > 0 ?
                                    jObject.get("configString").getAsString() : null);

            this.name = jObject.get("name").getAsString();
            this.platform = jObject.get("platform").getAsString();
            // This is the number the version check compares with the installed version code.
            this.version = jObject.get("version").getAsInt();
            this.force = jObject.get("force").getAsInt();
            // Unlike the data fields, ts is read from the top level of the response rather than
            // from the data object.
            this.ts = rd.getJsonElement("ts").getAsString();
        } catch (Exception e) {
            // Rethrowing with the original as cause keeps its stack trace, and the message carries
            // the cause's text in brackets.
            throw new Exception("Error getting application information from JSON response [" + e.getMessage() + "].", e);
        }
    }

    public int getConfigLocProximityAlertEnabled() {
        return configLocProximityAlertEnabled;
    }

    public void setConfigLocProximityAlertEnabled(int configLocProximityAlertEnabled) {
        this.configLocProximityAlertEnabled = configLocProximityAlertEnabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * The version check shows its dialog only when this value exceeds the running version code.
     */
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    /**
     * Returns the raw flag, where 1 means forced; no other value is interpreted here.
     */
    public int getForce() {
        return force;
    }

    public void setForce(int force) {
        this.force = force;
    }

    /**
     * Lets callers tell settings that were really zero apart from a response that had no config
     * object at all.
     */
    public boolean isConfigAvailable() {
        return isConfigAvailable;
    }

    public void setConfigAvailable(boolean configAvailable) {
        isConfigAvailable = configAvailable;
    }

    public int getConfigLocProximityRadius() {
        return configLocProximityRadius;
    }

    public void setConfigLocProximityRadius(int configLocProximityRadius) {
        this.configLocProximityRadius = configLocProximityRadius;
    }

    public int getConfigLocProximityMaxGeofences() {
        return configLocProximityMaxGeofences;
    }

    public void setConfigLocProximityMaxGeofences(int configLocProximityMaxGeofences) {
        this.configLocProximityMaxGeofences = configLocProximityMaxGeofences;
    }

    public int getConfigLocTimeBetweenNotifications() {
        return configLocTimeBetweenNotifications;
    }

    public void setConfigLocTimeBetweenNotifications(int configLocTimeBetweenNotifications) {
        this.configLocTimeBetweenNotifications = configLocTimeBetweenNotifications;
    }

    /**
     * Null when the response carried an empty configString.
     */
    public String getConfigAsString() {
        return configAsString;
    }

    public void setConfigAsString(String configAsString) {
        this.configAsString = configAsString;
    }

    public double getConfigToRunLocationLat() {
        return configToRunLocationLat;
    }

    public void setConfigToRunLocationLat(double configToRunLocationLat) {
        this.configToRunLocationLat = configToRunLocationLat;
    }

    public double getConfigToRunLocationLng() {
        return configToRunLocationLng;
    }

    public void setConfigToRunLocationLng(double configToRunLocationLng) {
        this.configToRunLocationLng = configToRunLocationLng;
    }

    /**
     * Holds the value read from the "toRunLocaRadius" key, narrowed to float.
     */
    public float getConfigToRunLocationRadius() {
        return configToRunLocationRadius;
    }

    public void setConfigToRunLocationRadius(float configToRunLocationRadius) {
        this.configToRunLocationRadius = configToRunLocationRadius;
    }

    public double getConfigLocGFMinDistanceToRefresh() {
        return configLocGFMinDistanceToRefresh;
    }

    public void setConfigLocGFMinDistanceToRefresh(double configLocGFMinDistanceToRefresh) {
        this.configLocGFMinDistanceToRefresh = configLocGFMinDistanceToRefresh;
    }

    public int getConfigLocGFTimeBetweenLocationsToRefresh() {
        return configLocGFTimeBetweenLocationsToRefresh;
    }

    public void setConfigLocGFTimeBetweenLocationsToRefresh(int configLocGFTimeBetweenLocationsToRefresh) {
        this.configLocGFTimeBetweenLocationsToRefresh = configLocGFTimeBetweenLocationsToRefresh;
    }

    public int getConfigLocGFJobRunInterval() {
        return configLocGFJobRunInterval;
    }

    public void setConfigLocGFJobRunInterval(int configLocGFJobRunInterval) {
        this.configLocGFJobRunInterval = configLocGFJobRunInterval;
    }

    public int getConfigLocGFNotifyOnlyOnce() {
        return configLocGFNotifyOnlyOnce;
    }

    public void setConfigLocGFNotifyOnlyOnce(int configLocGFNotifyOnlyOnce) {
        this.configLocGFNotifyOnlyOnce = configLocGFNotifyOnlyOnce;
    }

    /**
     * Null when the config object was absent or lacked this key.
     */
    public String getConfigDebugModeOnForDeviceId() {
        return configDebugModeOnForDeviceId;
    }

    public void setConfigDebugModeOnForDeviceId(String configDebugModeOnForDeviceId) {
        this.configDebugModeOnForDeviceId = configDebugModeOnForDeviceId;
    }

    public int getConfigLocGFMinPointsToCluster() {
        return configLocGFMinPointsToCluster;
    }

    public void setConfigLocGFMinPointsToCluster(int configLocGFMinPointsToCluster) {
        this.configLocGFMinPointsToCluster = configLocGFMinPointsToCluster;
    }

    public int getConfigEventRatingDefaultDaysBetweenDisplay() {
        return configEventRatingDefaultDaysBetweenDisplay;
    }

    public void setConfigEventRatingDefaultDaysBetweenDisplay(int configEventRatingDefaultDaysBetweenDisplay) {
        this.configEventRatingDefaultDaysBetweenDisplay = configEventRatingDefaultDaysBetweenDisplay;
    }

    public int getConfigEventRatingDefaultDaysToDisplay() {
        return configEventRatingDefaultDaysToDisplay;
    }

    public void setConfigEventRatingDefaultDaysToDisplay(int configEventRatingDefaultDaysToDisplay) {
        this.configEventRatingDefaultDaysToDisplay = configEventRatingDefaultDaysToDisplay;
    }
}
