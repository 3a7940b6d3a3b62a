/*
 * Registers the app's own React Native bridge modules: React Native calls createNativeModules with
 * the application context, and each module is built from that context. The package adds no view
 * managers.
 */
package com.talverix.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNTalverixPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // AppStartTest expects the module names in this order, ahead of the module from the other
    // package.
    return Arrays.<NativeModule>asList(
        new RNConfig(reactContext),
        new RNMapboxNavigation(reactContext),
        new RNMapboxNetwork(reactContext),
        new RNTalleTiaVisitorWrapper(reactContext),
        new RNUnityAR(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // The empty list means this package supplies no native UI components.
    return Collections.emptyList();
  }
}
