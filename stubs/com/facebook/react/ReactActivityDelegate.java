// Stand-in for React Native's ReactActivityDelegate: it starts the React context of the application's host,
// builds the root view and runs the main component in it with the launch options.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(mActivity);
  }

  protected Bundle getLaunchOptions() {
    return null;
  }

  private ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
  }

  protected void onCreate(Bundle savedInstanceState) {
    ReactContext reactContext = getReactNativeHost().createReactContext(mActivity);
    ReactRootView rootView = createRootView();
    rootView.startReactApplication(reactContext, mMainComponentName, getLaunchOptions());
    mActivity.setContentView(rootView);
  }

  protected void onDestroy() {
    getReactNativeHost().destroyReactContext();
  }
}
