/*
 * Holds a tour's descriptive data, parsed from JSON and passed between Android components as a
 * Parcel. parse fills the title, description, participant count, price and the asset's source,
 * using defaults for missing keys. uri and content are not set by parse and travel only through
 * the parcel. writeToParcel and the Parcel constructor must write and read fields in the same
 * order.
 */
package com.talletia.sdk.visitor.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Metadata implements Parcelable {
    public static final Creator<Metadata> CREATOR = new Creator<Metadata>() {
        @Override
        public Metadata createFromParcel(Parcel in) {
            return new Metadata(in);
        }

        @Override
        public Metadata[] newArray(int size) {
            return new Metadata[size];
        }
    };
    private String asset;
    private byte[] content;
    /**
     * A boxed Boolean with three states (null, true, false), parcelled as a single byte.
     */
    public Boolean deleteFileAfterUpload;
    private String description;
    private int numberOfParticipants;
    private double price;
    private String title;
    private Uri uri;

    public Metadata() {
        this.title = "";
        this.description = "";
        this.asset = "";
        this.numberOfParticipants = 0;
        this.price = 0.0d;
        this.deleteFileAfterUpload = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAsset() {
        return this.asset;
    }

    public String getDescription() {
        return this.description;
    }

    public String getTitle() {
        return this.title;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.asset);
        dest.writeParcelable(this.uri, flags);
        dest.writeInt(this.numberOfParticipants);
        dest.writeDouble(this.price);
        dest.writeByteArray(this.content);
        // Encodes null as 0, true as 1 and false as 2; the reader maps 0 to null and any other
        // byte by comparing it with 1.
        dest.writeByte((byte) (this.deleteFileAfterUpload == null ? 0 : this.deleteFileAfterUpload ? 1 : 2));
    }

    public static Metadata parse(JSONObject jsonObject) {
        Metadata metadata = new Metadata();
        if (jsonObject != null) {
            metadata.title = jsonObject.optString("title", "");
            metadata.description = jsonObject.optString("description", "");
            metadata.numberOfParticipants = jsonObject.optInt("numberOfParticipants", 0);
            metadata.price = jsonObject.optDouble("price", 0.0d);
            // A missing or non-object asset leaves the asset empty; an asset object without source
            // gets optString's default, the empty string.
            JSONObject assetJsonObj = jsonObject.optJSONObject("asset");
            if (assetJsonObj != null) {
                metadata.asset = assetJsonObj.optString("source");
            } else {
                metadata.asset = "";
            }
        }
        return metadata;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so adding a field means changing both
     * methods at the same position.
     */
    protected Metadata(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.asset = in.readString();
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.numberOfParticipants = in.readInt();
        this.price = in.readDouble();
        // createByteArray returns null when a null array was written.
        this.content = in.createByteArray();
        byte readTmpBool = in.readByte();
        this.deleteFileAfterUpload = readTmpBool == 0 ? null : readTmpBool == 1;
    }
}
