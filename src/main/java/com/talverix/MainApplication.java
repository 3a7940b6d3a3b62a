/*
 * Android application entry point that wires React Native and Mapbox together. Its React Native
 * host registers two native packages for the JavaScript side, and onCreate, which Android runs
 * before any activity starts, initializes Mapbox once for the whole process.
 */
package com.talverix;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.mapbox.mapboxsdk.Mapbox;
import com.talverix.modules.RNConfig;
import com.talverix.modules.RNTalverixPackage;
import com.teldenor.checkaccessibility.RNReactNativeCheckAccessibilityPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Built once with the application and handed out by getReactNativeHost, so every caller shares
   * the same host and package list.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(new RNTalverixPackage(), new RNReactNativeCheckAccessibilityPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Mapbox is set up with the map key that RNConfig reports to the JavaScript side
    String mapApiKey = (String) new RNConfig(new ReactApplicationContext(this)).getConstants().get("mapApiKey");
    Mapbox.getInstance(this, mapApiKey);
  }
}
