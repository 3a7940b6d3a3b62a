/*
 * React Native module, registered under the name from getName, that asks the system
 * AccessibilityManager on each call, so the answer follows the current setting.
 */
package com.teldenor.checkaccessibility;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNReactNativeCheckAccessibilityModule extends ReactContextBaseJavaModule {

  public RNReactNativeCheckAccessibilityModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  // Answers "1" when touch exploration (a screen reader) is on, "0" otherwise
  @ReactMethod
  public void isAccessibilityEnabled(Callback callback) {
    AccessibilityManager manager = (AccessibilityManager) getReactApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    callback.invoke(manager.isTouchExplorationEnabled() ? "1" : "0");
  }

  @Override
  public String getName() {
    // JavaScript looks the module up by this string, so changing it breaks callers using the old
    // name.
    return "RNReactNativeCheckAccessibility";
  }
}
