/*
 * Turns slide JSON into slide objects that sort by their sequence number. parse(JSONArray) builds
 * one slide per element through parse(JSONObject), then sorts the list in ascending order through
 * compareTo. A null object gives a slide with empty strings and sequence -1.
 */
package com.talletia.sdk.visitor.models;

import com.talletia.sdk.visitor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TourSlide implements Comparable<TourSlide>{
    private String slideId = "";
    private String title = "";
    private String description = "";
    private String asset = "";
    private int sequence = -1;

    public static TourSlide parse(JSONObject data){
        TourSlide slide = new TourSlide();
        if(data != null){
            slide.slideId = data.optString("id", "");
            slide.title = Utils.decodeString(data.optString("title", ""));
            slide.description = Utils.decodeString(data.optString("description", ""));
            JSONObject assetData = data.optJSONObject("asset");
            if(assetData != null){
                // The asset stays empty unless the data has an "asset" object; only that object's
                // "source" value is kept.
                slide.asset = assetData.optString("source");
            }

            // A missing sequence stays at -1, so such slides sort before slides numbered 0 or
            // higher.
            slide.sequence = data.optInt("sequence", -1);
            data.optBoolean("storage", false);
            data.optBoolean("shareable", false);
        }
        return slide;
    }

    public String getAsset() {
        return asset;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return slideId;
    }

    public String getTitle() {
        return title;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    @Override
    public int compareTo(TourSlide o) {
        // Integer.compare cannot overflow the way subtracting two ints can; sequence 2 against 5
        // gives a negative result, so 2 comes first.
        return Integer.compare(sequence, o.sequence);
    }

    public static List<TourSlide> parse(JSONArray data){
        List<TourSlide> slides = new ArrayList<>();
        if(data != null){
            for(int i = 0; i < data.length(); i++) {
                // optJSONObject returns null for an element that is not an object, and parse(null)
                // still adds a default slide with sequence -1.
                JSONObject slideData = data.optJSONObject(i);
                slides.add(TourSlide.parse(slideData));
            }
        }
        // Collections.sort is stable, so slides with equal sequence keep their array order.
        Collections.sort(slides);

        return slides;
    }

}
