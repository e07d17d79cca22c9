/*
 * Carries the session data the main web page sends as JSON: Gson fills it in the page bridge, its
 * user id is compared with the stored copy, and the whole object is kept in preferences.
 */
package com.velravo.clubahorrovip.javascript.bean;

import java.io.Serializable;

public class WebInfo implements Serializable {

    private String entryPoint;
    private String apiKey;
    /**
     * Compared as an int with the stored user id.
     */
    private String idUser;
    /**
     * Sent with the user id to the push notification API when the user changes.
     */
    private String idVipgroup;
    private boolean geofencing;
    private String uat;

    public String getUat() {
        return uat;
    }

    public void setUat(String uat) {
        this.uat = uat;
    }

    public boolean isGeofencing() {
        return geofencing;
    }

    public void setGeofencing(boolean geofencing) {
        this.geofencing = geofencing;
    }

    public String getIdVipgroup() {
        return idVipgroup;
    }

    public void setIdVipgroup(String idVipgroup) {
        this.idVipgroup = idVipgroup;
    }

    public String getIdUser() {
        return idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

}
