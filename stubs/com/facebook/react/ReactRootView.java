// Stand-in for React Native's ReactRootView: the view that the JavaScript app component is started in.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;

public class ReactRootView extends FrameLayout {
  private boolean mIsFabric;

  public ReactRootView(Context context) {
    super(context);
  }

  public void setIsFabric(boolean isFabric) {
    mIsFabric = isFabric;
  }

  public boolean isFabric() {
    return mIsFabric;
  }

  /**
   * Takes a ReactContext. React Native's takes a ReactInstanceManager.
   */
  public void startReactApplication(ReactContext reactContext, String moduleName, Bundle initialProperties) {
    reactContext.getCatalystInstance().runApplication(moduleName, initialProperties, this);
  }
}
