/*
 * Holds five address strings that are built from JSON or passed through an Android Parcel. parse
 * fills each field from a JSON object and uses an empty string when a key is missing.
 * writeToParcel and the Parcel constructor must use the same field order.
 */
package com.talletia.sdk.visitor.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Location implements Parcelable {
    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
    private String addressLine;
    private String city;
    private String country;
    private String label;
    private String postalCode;

    public Location() {
        this.label = "";
        this.addressLine = "";
        this.city = "";
        this.country = "";
        this.postalCode = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order label, addressLine, city, country, postalCode must match the reads in the
        // Parcel constructor, or values end up in the wrong fields.
        dest.writeString(this.label);
        dest.writeString(this.addressLine);
        dest.writeString(this.city);
        dest.writeString(this.country);
        dest.writeString(this.postalCode);
    }

    static Location parse(JSONObject jsonObject) {
        Location location = new Location();
        // A null object gives a Location whose fields are all empty strings, not null.
        if (jsonObject != null) {
            location.label = jsonObject.optString("label", "");
            // The key is all lower-case "addressline", unlike the camel-case "postalCode"; a JSON
            // field spelled "addressLine" is not read.
            location.addressLine = jsonObject.optString("addressline", "");
            location.city = jsonObject.optString("city", "");
            location.country = jsonObject.optString("country", "");
            location.postalCode = jsonObject.optString("postalCode", "");
        }
        return location;
    }

    protected Location(Parcel in) {
        this.label = in.readString();
        this.addressLine = in.readString();
        this.city = in.readString();
        this.country = in.readString();
        this.postalCode = in.readString();
    }
}
