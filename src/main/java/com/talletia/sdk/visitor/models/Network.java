/*
 * Holds a network SSID and password parsed from JSON, where the password arrives Base64-encoded,
 * and parcels both as plain strings.
 */
package com.talletia.sdk.visitor.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import org.json.JSONObject;

public class Network implements Parcelable {
    public static final Creator<Network> CREATOR = new Creator<Network>() {
        @Override
        public Network createFromParcel(Parcel in) {
            return new Network(in);
        }

        @Override
        public Network[] newArray(int size) {
            return new Network[size];
        }
    };
    private String password;
    private String ssid;

    public Network() {
        this.ssid = "";
        this.password = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    static Network parse(JSONObject jsonObject) {
        Network network = new Network();
        if (jsonObject != null) {
            network.ssid = jsonObject.optString("ssid", "");
            // A missing password decodes from the empty string to an empty result, while invalid
            // Base64 makes Base64.decode throw IllegalArgumentException. The decoded bytes become
            // a String in the platform default charset.
            network.password = new String(Base64.decode(jsonObject.optString("password", ""), Base64.DEFAULT));
        }
        return network;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ssid);
        dest.writeString(this.password);
    }

    /**
     * Reads the SSID and then the password, in the same order writeToParcel writes them.
     */
    protected Network(Parcel in) {
        this.ssid = in.readString();
        this.password = in.readString();
    }
}
