/*
 * Bridges the TalleTiaVisitor SDK to JavaScript as the module "RNTalleTiaVisitor". The constructor
 * initializes the SDK and links its connect and stop callbacks to device events sent through
 * sendEvent; startTourDiscovery adds TOUR_DISCOVERY updates. Tours cross the bridge as maps with
 * guide, tour, ipAddress and packages. connect matches such a map back against the SDK's current
 * tour list, so JS is expected to start discovery, read availableTours, and then pass one of the
 * maps it got back to connect.
 */
package com.talverix.modules;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.talletia.sdk.visitor.TalleTiaVisitor;
import com.talletia.sdk.visitor.models.AvailableTour;
import com.talletia.sdk.visitor.models.Tour;

public class RNTalleTiaVisitorWrapper extends ReactContextBaseJavaModule {
    public RNTalleTiaVisitorWrapper(ReactApplicationContext reactContext) {
        super(reactContext);

        // The SDK is initialized before any listener is set on it.
        TalleTiaVisitor.initialize(reactContext);
        TalleTiaVisitor.setOnTourConnectedListener(tour -> {
            WritableMap event = Arguments.createMap();
            event.putString("tour", tour.getMetadata().getTitle());
            event.putString("asset", tour.getMetadata().getAsset());
            event.putString("description", tour.getMetadata().getDescription());
            this.sendEvent(reactContext, "TOUR_CONNECTED", event);

            // The slide listener is set only inside the connect handler, so no slides are
            // forwarded before a tour has connected.
            TalleTiaVisitor.setOnTourSlideReceivedListener(tourSlide -> {
                // Slides with an empty asset are skipped; a null asset still passes, because
                // "".equals(null) is false.
                if ("".equals(tourSlide.getAsset())) return;
                WritableMap slideEvent = Arguments.createMap();
                slideEvent.putString("asset", tourSlide.getAsset());
                slideEvent.putString("title", tourSlide.getTitle());
                slideEvent.putString("description", tourSlide.getDescription());
                this.sendEvent(reactContext, "TOUR_SLIDE_RECEIVED", slideEvent);
            });

            Log.d("RNLT", "[onConnect]: Connected");
        });
        TalleTiaVisitor.setOnTourStoppedListener(() -> {
            this.sendEvent(reactContext, "TOUR_STOPPED", Arguments.createMap());
            Log.d("RNLT", "[onDisconnect]: Disconnected");
        });
    }

    @ReactMethod
    public void startTourDiscovery() {
        // The listener is set before discovery starts, so updates from the very start reach JS.
        // The event carries only its name, so JS must call availableTours to get the list.
        TalleTiaVisitor.setOnTourDiscoveryUpdateListener(() -> {
            Log.d("RNLT", "[OnTourDiscoveryUpdate]");
            WritableMap event = Arguments.createMap();
            event.putString("event", "TOUR_DISCOVERY");
            this.sendEvent(getReactApplicationContext(), "TOUR_DISCOVERY", event);
        });

        TalleTiaVisitor.startTourDiscovery();
        Log.d("RNLT", "[startTourDiscovery]");
    }

    @ReactMethod
    public void stopTourDiscovery() {
        TalleTiaVisitor.stopTourDiscovery();
        Log.d("RNLT", "[stopTourDiscovery]");
    }

    @ReactMethod
    public void availableTours(Callback callback) {
        WritableArray array = Arguments.createArray();

        for (AvailableTour tour : TalleTiaVisitor.getAvailableTours()) {
            WritableMap conv = Arguments.createMap();
            conv.putString("guide", tour.getGuide());
            conv.putString("tour", tour.getTour());
            conv.putString("ipAddress", tour.getIp());
            conv.putString("packages", tour.getPackages());

            array.pushMap(conv);
        }

        // Callback in error-first style: null for the error, then the array, which is empty when
        // no tours are known.
        callback.invoke(null, array);
        Log.d("RNLT", "[availableTours]");
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        Log.d("RNLT", "[sendEvent]: " + eventName + " " + params.toString());
        // Emits through RCTDeviceEventEmitter, so JS listeners subscribed to eventName receive
        // params.
        reactContext.
                getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
                emit(eventName, params);
    }

    /**
     * NativeEventEmitter on the JS side calls addListener and removeListeners; here they only log,
     * because events are emitted whether or not anyone subscribed.
     */
    @ReactMethod
    public void addListener(String eventName) {
        Log.d("RNLT", "[addListener]: " + eventName);
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        Log.d("RNLT", "[removeListeners]: " + count.toString());
    }

    @ReactMethod
    public void connect(ReadableMap tour){
        Log.d("RNLT", "[connect]: " + tour.toString());
        // All four fields must be equal to count as a match, and only the first match is
        // connected. If nothing matches, nothing happens and JS gets no error or result.
        for (AvailableTour available : TalleTiaVisitor.getAvailableTours()) {
            if (
                available.getGuide().equals(tour.getString("guide")) &&
                available.getTour().equals(tour.getString("tour")) &&
                available.getPackages().equals(tour.getString("packages")) &&
                available.getIp().equals(tour.getString("ipAddress"))
            ) {
                TalleTiaVisitor.connect(available);
                Log.d("RNLT", "[connect]: Found");
                break;
            }
        }
    }

    @ReactMethod
    public void disconnect(){
        TalleTiaVisitor.disconnect();
        Log.d("RNLT", "[disconnect]");
    }

    @ReactMethod
    public void getActiveTour(Callback callback) {
        // Sends the same three metadata fields as the TOUR_CONNECTED event, through an error-first
        // callback.
        Tour tour = TalleTiaVisitor.getActiveTour();
        WritableMap event = Arguments.createMap();
        event.putString("tour", tour.getMetadata().getTitle());
        event.putString("asset", tour.getMetadata().getAsset());
        event.putString("description", tour.getMetadata().getDescription());
        callback.invoke(null, event);
    }

    @Override
    public String getName() {
        // JS uses this name, which differs from the class name.
        return "RNTalleTiaVisitor";
    }
}
