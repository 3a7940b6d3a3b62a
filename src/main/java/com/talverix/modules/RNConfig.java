/*
 * Exposes fixed build and service settings to JavaScript as the constants of the native module
 * "RNConfig". getConstants builds a new map from literals on each call, and JS reads the values by
 * key, for example apiDomain or versionName. Every value is a String, including the switches such
 * as kioskMode, debug and enableAudio.
 */
package com.talverix.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class RNConfig extends ReactContextBaseJavaModule {
    public RNConfig(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();

        constants.put("applicationId", "com.example.sampleapp");
        constants.put("buildType", "release");
        constants.put("flavor", "prod");
        constants.put("appId", "YOUR_APP_ID");
        constants.put("projectId", "YOUR_PROJECT_ID");
        constants.put("token", "YOUR_API_TOKEN");
        constants.put("imgixDomain", "images.sampleapp.example");
        constants.put("imgixKey", "YOUR_IMGIX_KEY");
        constants.put("apiDomain", "api.sampleapp.example");
        constants.put("apiCdnDomain", "api-cdn.sampleapp.example");
        constants.put("mediaCdnDomain", "media-cdn.sampleapp.example");
        constants.put("versionName", "8.0.188-prod");
        constants.put("mapApiKey", "YOUR_MAP_API_KEY");
        constants.put("mapUserId", "sampleuser");
        // The switches here are the strings "true" and "false", not booleans, so JS must compare
        // them as strings; a non-empty "false" is truthy.
        constants.put("kioskMode", "false");
        constants.put("kioskPin", "YOUR_KIOSK_PIN");
        constants.put("enableAudio", "true");
        constants.put("debug", "false");
        constants.put("firebaseAppId", "YOUR_FIREBASE_APP_ID");
        constants.put("matomoSiteId", "YOUR_MATOMO_SITE_ID");
        constants.put("subdomain", "sampleapp");
        constants.put("launchColour", "#002b54");
        constants.put("iOSUnityARSupport", "false");
        constants.put("androidUnityARSupport", "false");

        return constants;
    }

    @Override
    public String getName() {
        // JS finds these constants under this name in NativeModules.
        return "RNConfig";
    }
}
