// Stand-in for React Native's ReactContext: the application context with the bridge and the current activity.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
  private final CatalystInstance mCatalystInstance = new CatalystInstance();
  private Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public CatalystInstance getCatalystInstance() {
    return mCatalystInstance;
  }

  /**
   * Every JavaScript module here is this context's CatalystInstance cast to the interface. React
   * Native instead returns a proxy into its JavaScript runtime.
   */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(mCatalystInstance);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
  }

  public void onHostDestroy() {
    mCurrentActivity = null;
  }
}
