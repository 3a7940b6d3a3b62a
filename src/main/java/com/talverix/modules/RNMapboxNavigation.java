/*
 * Bridge module "RNMapboxNavigation" that passes a startNavigation request from JavaScript, with
 * an access key, origin and destination coordinates and a name, to RNMapboxNavigationInternal.
 */
package com.talverix.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNMapboxNavigation extends ReactContextBaseJavaModule {
    public RNMapboxNavigation(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void startNavigation(String accessKey, double fromLatitude, double fromLongitude, double toLatitude, double toLongitude, String name, Promise promise) {
        // A new helper is built for each call, so no state is kept between navigations, and the
        // promise goes to the helper to settle.
        RNMapboxNavigationInternal internal = new RNMapboxNavigationInternal(getReactApplicationContext());
        internal.startNavigation(accessKey, fromLatitude, fromLongitude, toLatitude, toLongitude, name, promise);
    }

    @Override
    public String getName() {
        return "RNMapboxNavigation";
    }
}
