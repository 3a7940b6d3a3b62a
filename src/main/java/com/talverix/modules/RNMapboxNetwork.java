/*
 * Exposes the Mapbox SDK's network-connected flag to JavaScript under the name RNMapboxNetwork, so
 * scripts can override it and read it back.
 */
package com.talverix.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.mapbox.mapboxsdk.Mapbox;

public class RNMapboxNetwork extends ReactContextBaseJavaModule {
    public RNMapboxNetwork(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void setConnected(Boolean connected){
        Mapbox.setConnected(connected);
    }

    /**
     * Runs synchronously, so JavaScript receives the Boolean directly rather than a promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public Boolean getConnected() {
        return Mapbox.isConnected();
    }

    @Override
    public String getName() {
        return "RNMapboxNetwork";
    }
}
