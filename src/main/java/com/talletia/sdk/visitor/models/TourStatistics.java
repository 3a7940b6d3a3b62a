/*
 * Gathers tour, device, app and language details for one tour session through setters, then
 * serializes them with toJSON. The class never assigns guideId or end, so toJSON writes their
 * starting values, "" and 0. No setter here does any checking.
 */
package com.talletia.sdk.visitor.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TourStatistics {
    private String id = "";
    private String tourId = "";
    private String guideId = "";
    private String deviceId = "";
    private String deviceType = "";
    private String deviceModel = "";
    private String deviceManufacturer = "";
    private String osVersion = "";
    private String displaySize = "";
    private String appVersion = "";
    private String preferredLanguage = "";
    private int start = 0;
    private int end = 0;

    public String getDeviceId() {
        return deviceId;
    }

    public int getStart() {
        return start;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDisplaySize(String displaySize) {
        this.displaySize = displaySize;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setTourId(String tourId) {
        this.tourId = tourId;
    }

    /**
     * Several keys differ from the field names: deviceModel is written as "model" and
     * preferredLanguage as "language". Putting a null String value removes that key, so a field
     * set to null through its setter is left out of the output. If a JSONException occurs, the
     * error is logged and the object is returned with the keys added before the failure.
     */
    public JSONObject toJSON() {
        JSONObject out = new JSONObject();
        try {
            out.put("id", id);
            out.put("tourId", tourId);
            out.put("guideId", guideId);
            out.put("deviceId", deviceId);
            out.put("deviceType", deviceType);
            out.put("appVersion", appVersion);
            out.put("model", deviceModel);
            out.put("deviceManufacturer", deviceManufacturer);
            out.put("osVersion", osVersion);
            out.put("displaySize", displaySize);
            out.put("language", preferredLanguage);
            out.put("start", start);
            out.put("end", end);

        } catch(JSONException e){
            Log.e(TourStatistics.class.getName(), e.getLocalizedMessage());
        }
        return out;
    }
}
