/*
 * A tour's time window, made of a start, an end, a frequency and an optional ID, parsed from JSON
 * times in seconds and ordered by start and then end. parse(JSONArray) turns each element into an
 * entry through parse(JSONObject). Parcelling writes the ID behind a presence byte and the two
 * dates as serialized objects.
 */
package com.talletia.sdk.visitor.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TourDate implements Parcelable, Comparable<TourDate> {
    public static final Creator<TourDate> CREATOR = new Creator<TourDate>() {
        @Override
        public TourDate createFromParcel(Parcel in) {
            return new TourDate(in);
        }

        @Override
        public TourDate[] newArray(int size) {
            return new TourDate[size];
        }
    };
    private Date end;
    private TourFrequency frequency;
    /**
     * Boxed so it can be null after unparcelling; the constructor uses 0 and parse uses -1 when
     * the JSON has no id.
     */
    private Long id;
    private Date start;

    public TourDate() {
        this.id = 0L;
        this.start = new Date();
        this.end = new Date();
        this.frequency = TourFrequency.NONE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static TourDate parse(JSONObject jsonObject) {
        TourDate obj = new TourDate();
        if (jsonObject != null) {
            obj.id = jsonObject.optLong("id", -1);
            // JSON times are in seconds and are multiplied by 1000 for Date's milliseconds, so 90
            // becomes 90000 ms; a missing value gives the epoch itself.
            obj.start = new Date(jsonObject.optLong("start", 0) * 1000);
            obj.end = new Date(jsonObject.optLong("end", 0) * 1000);
            // A missing frequency is passed to toEnum as 0.
            obj.frequency = TourFrequency.toEnum(jsonObject.optInt("frequency", 0));
        }
        return obj;
    }

    public Date getEnd() {
        return this.end;
    }

    public Date getStart() {
        return this.start;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A presence byte of 0 marks a null ID, while 1 is followed by the long; the Parcel
        // constructor reads it back the same way.
        if (this.id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.id);
        }
        dest.writeSerializable(this.start);
        dest.writeSerializable(this.end);
        dest.writeInt(this.frequency.getValue());
    }

    /**
     * Orders by start and breaks ties by end: for two dates that both start at 10 s, with ends at
     * 20 s and 30 s, the one ending at 20 s sorts first. Neither id nor frequency is compared.
     */
    @Override
    public int compareTo(TourDate o) {
        int startComp = getStart().compareTo(o.getStart());
        if (startComp == 0) {
            return getEnd().compareTo(o.getEnd());
        }
        return startComp;
    }

    /**
     * The defaults are overwritten by the reads below, in the order writeToParcel writes.
     */
    protected TourDate(Parcel in) {
        this.id = 0L;
        this.start = new Date();
        this.end = new Date();
        this.frequency = TourFrequency.NONE;
        if (in.readByte() == 0) {
            this.id = null;
        } else {
            this.id = in.readLong();
        }
        this.start = (Date) in.readSerializable();
        this.end = (Date) in.readSerializable();
        this.frequency = TourFrequency.toEnum(in.readInt());
    }

    public static List<TourDate> parse(JSONArray jsonArray) {
        List<TourDate> dates = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // optJSONObject returns null for an element that is not an object, and parse(null)
                // returns a default TourDate, so each array element gives one entry.
                dates.add(parse(jsonArray.optJSONObject(i)));
            }
        }
        return dates;
    }
}
