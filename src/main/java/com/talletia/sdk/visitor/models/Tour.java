/*
 * Top-level tour model. parse builds it from JSON and hands nested objects and arrays to the other
 * model classes' parse methods. The public constructor gives a tour with every field non-null, so
 * a null JSON object yields that empty tour. Parcelling writes the nested models with
 * writeParcelable and the dates as a typed list, and the Parcel constructor reads them back in the
 * same order.
 */
package com.talletia.sdk.visitor.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Tour implements Parcelable {
    public static final Creator<Tour> CREATOR = new Creator<Tour>() {
        @Override
        public Tour createFromParcel(Parcel in) {
            return new Tour(in);
        }

        @Override
        public Tour[] newArray(int size) {
            return new Tour[size];
        }
    };
    private List<TourDate> dates;
    private String guideName;
    private String id;
    private String language;
    private Location location;
    private Metadata metadata;
    private String name;
    private Network network;
    private List<TourSlide> slides;
    /**
     * A boxed Boolean with three states, parcelled as one byte in the same way as Metadata's flag.
     */
    private Boolean started;

    public Tour() {
        this.id = "";
        this.name = "";
        this.language = "";
        this.location = new Location();
        this.metadata = new Metadata();
        this.network = new Network();
        this.slides = new ArrayList<>();
        this.dates = new ArrayList<>();
        this.started = false;
        this.guideName = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static Tour parse(JSONObject jsonObject) {
        Tour tour = new Tour();
        if (jsonObject != null) {
            // The ID, name and language are trimmed of surrounding whitespace, while guideName is
            // kept as given.
            tour.id = jsonObject.optString("id", "").trim();
            tour.name = jsonObject.optString("name", "").trim();
            tour.language = jsonObject.optString("language", "").trim();
            jsonObject.optInt("type", 1);
            tour.started = jsonObject.optBoolean("started", false);
            tour.guideName = jsonObject.optString("guideName", "");
            // optJSONObject and optJSONArray return null when a key is absent or has another type.
            // Metadata.parse, Network.parse and TourDate.parse then fall back to defaults or an
            // empty list.
            tour.location = Location.parse(jsonObject.optJSONObject("location"));
            tour.metadata = Metadata.parse(jsonObject.optJSONObject("metadata"));
            tour.network = Network.parse(jsonObject.optJSONObject("network"));
            tour.dates = TourDate.parse(jsonObject.optJSONArray("dates"));
            tour.slides = TourSlide.parse(jsonObject.optJSONArray("slides"));
        }
        return tour;
    }

    public String getId() {
        return this.id;
    }

    public Metadata getMetadata() {
        return this.metadata;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.language);
        dest.writeParcelable(this.location, flags);
        dest.writeParcelable(this.metadata, flags);
        dest.writeParcelable(this.network, flags);
        dest.writeTypedList(this.dates);
        // Uses the same encoding as Metadata: 0 for null, 1 for true, 2 for false.
        dest.writeByte((byte) (this.started == null ? 0 : this.started ? 1 : 2));
        dest.writeString(this.guideName);
    }

    /**
     * The defaults are overwritten by the reads below, so each field ends up with whatever the
     * parcel holds, null included.
     */
    protected Tour(Parcel in) {
        this.id = "";
        this.name = "";
        this.language = "";
        this.location = new Location();
        this.metadata = new Metadata();
        this.network = new Network();
        this.slides = new ArrayList<>();
        this.dates = new ArrayList<>();
        this.started = false;
        this.guideName = "";
        this.id = in.readString();
        this.name = in.readString();
        this.language = in.readString();
        this.location = in.readParcelable(Location.class.getClassLoader());
        this.metadata = in.readParcelable(Metadata.class.getClassLoader());
        this.network = in.readParcelable(Network.class.getClassLoader());
        // The dates are rebuilt through TourDate.CREATOR, matching the writeTypedList call in
        // writeToParcel.
        this.dates = in.createTypedArrayList(TourDate.CREATOR);
        byte tmpStarted = in.readByte();
        this.started = tmpStarted == 0 ? null : tmpStarted == 1;
        this.guideName = in.readString();
    }
}
