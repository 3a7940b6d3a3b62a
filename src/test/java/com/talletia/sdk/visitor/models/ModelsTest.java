/*
 * Checks the visitor models built from JSON and their value rules: Tour with its metadata and a
 * parcel round trip, TourSlide ordering and text decoding, TourDate ordering, TourFrequency
 * mapping from numbers, and the empty-field check of AvailableTour.
 */
package com.talletia.sdk.visitor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    @Test
    public void tourParsesItsMetadataAndSurvivesAParcel() throws Exception {
        // The id arrives padded with spaces and is expected trimmed. The network and dates parts
        // are present, but only the id and the metadata are asserted.
        Tour tour = Tour.parse(new JSONObject("{\"id\":\" harbour \",\"name\":\"Walk\",\"network\":{\"password\":\"c2VjcmV0\"},"
                + "\"metadata\":{\"title\":\"Old Harbour\",\"description\":\"Along the quay\",\"asset\":{\"source\":\"https://img/h.jpg\"}},"
                + "\"dates\":[{\"id\":1,\"start\":100,\"end\":200,\"frequency\":2}]}"));
        assertEquals("harbour", tour.getId());
        assertEquals("Old Harbour", tour.getMetadata().getTitle());
        assertEquals("Along the quay", tour.getMetadata().getDescription());
        // The asset value is taken from the nested asset.source string.
        assertEquals("https://img/h.jpg", tour.getMetadata().getAsset());

        Parcel parcel = Parcel.obtain();
        tour.writeToParcel(parcel, 0);
        // Writing leaves the parcel position at the end, so it is rewound to 0 before reading the
        // copy.
        parcel.setDataPosition(0);
        Tour copy = Tour.CREATOR.createFromParcel(parcel);
        assertEquals("harbour", copy.getId());
        assertEquals("Old Harbour", copy.getMetadata().getTitle());
        assertEquals("https://img/h.jpg", copy.getMetadata().getAsset());
    }

    @Test
    public void slidesAreSortedBySequenceWithDecodedTexts() throws Exception {
        // The slides arrive with sequence 2 before sequence 1. Parse returns them ordered by
        // sequence, with title and description URL-decoded, so %20 becomes a space.
        List<TourSlide> slides = TourSlide.parse(new JSONArray("[{\"id\":\"b\",\"sequence\":2,\"title\":\"Second\"},"
                + "{\"id\":\"a\",\"sequence\":1,\"title\":\"The%20Crane\",\"description\":\"Built%20in%201650\",\"asset\":{\"source\":\"x.jpg\"}}]"));
        assertEquals("a", slides.get(0).getId());
        assertEquals("The Crane", slides.get(0).getTitle());
        assertEquals("Built in 1650", slides.get(0).getDescription());
        assertEquals("x.jpg", slides.get(0).getAsset());
        assertEquals("b", slides.get(1).getId());
    }

    @Test
    public void tourDatesOrderByStartThenEnd() throws Exception {
        // Dates compare by start, then by end: start 100 end 150 sorts before start 100 end 400,
        // and both sort before start 200.
        TourDate late = TourDate.parse(new JSONObject("{\"start\":200,\"end\":300}"));
        TourDate shortEarly = TourDate.parse(new JSONObject("{\"start\":100,\"end\":150}"));
        TourDate longEarly = TourDate.parse(new JSONObject("{\"start\":100,\"end\":400}"));
        List<TourDate> dates = new ArrayList<>(Arrays.asList(late, longEarly, shortEarly));
        Collections.sort(dates);
        assertEquals(Arrays.asList(shortEarly, longEarly, late), dates);
    }

    @Test
    public void unknownFrequencyIsNone() {
        // The number 2 maps to WEEKLY, and an unmapped number such as 9 falls back to NONE instead
        // of failing.
        assertEquals(TourFrequency.WEEKLY, TourFrequency.toEnum(2));
        assertEquals(TourFrequency.NONE, TourFrequency.toEnum(9));
    }

    @Test
    public void availableTourWithAnEmptyFieldHasEmptyFields() {
        // An empty title or an empty address makes hasEmptyFields true, while four filled fields
        // make it false.
        assertFalse(new AvailableTour("Mira", "Walk", "tourData", "127.0.0.1").hasEmptyFields());
        assertTrue(new AvailableTour("Mira", "", "tourData", "127.0.0.1").hasEmptyFields());
        assertTrue(new AvailableTour("Mira", "Walk", "tourData", "").hasEmptyFields());
    }
}
