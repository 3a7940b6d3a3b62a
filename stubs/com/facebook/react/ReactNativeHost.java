// Stand-in for React Native's ReactNativeHost and the instance manager behind it: it creates the modules of
// the application's packages with one ReactApplicationContext, initializes them and makes the activity current;
// when the activity is destroyed the modules are told so and there is no current activity.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactApplicationContext mReactContext;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public ReactContext getCurrentReactContext() {
    return mReactContext;
  }

  ReactContext createReactContext(Activity activity) {
    mReactContext = new ReactApplicationContext(mApplication);
    for (ReactPackage reactPackage : getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
        mReactContext.getCatalystInstance().addNativeModule(module);
      }
    }
    for (NativeModule module : mReactContext.getCatalystInstance().getNativeModules()) module.initialize();
    mReactContext.onHostResume(activity);
    return mReactContext;
  }

  void destroyReactContext() {
    for (NativeModule module : mReactContext.getCatalystInstance().getNativeModules()) module.onCatalystInstanceDestroy();
    mReactContext.onHostDestroy();
  }
}
