/*
 * Launches Mapbox's navigation activity for a React Native caller. startNavigation needs a
 * foreground activity from the React context, packs the access token, both coordinate pairs and
 * the place name into intent extras, and settles the caller's promise in every case.
 */
package com.talverix.modules;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.mapbox.services.android.navigation.ui.v5.MapboxNavigationActivity;

public class RNMapboxNavigationInternal {
    private final ReactApplicationContext reactContext;

    public RNMapboxNavigationInternal(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    // Opens the turn-by-turn navigation screen from origin to the named destination
    public void startNavigation(String accessKey, double fromLatitude, double fromLongitude, double toLatitude, double toLongitude, String name, Promise promise) {
        Activity activity = reactContext.getCurrentActivity();
        if (activity == null) {
            // Rejecting lets JavaScript handle the call, where startActivity on a null activity
            // would throw instead.
            promise.reject("NO_ACTIVITY", "No current activity to start the navigation from");
            return;
        }

        Intent intent = new Intent(activity, MapboxNavigationActivity.class);
        intent.putExtra("accessToken", accessKey);
        intent.putExtra("origin", new double[]{fromLatitude, fromLongitude});
        intent.putExtra("destination", new double[]{toLatitude, toLongitude});
        intent.putExtra("name", name);
        activity.startActivity(intent);
        // Resolves with no value as soon as the activity is requested, not when navigation ends.
        promise.resolve(null);
    }
}
