/*
 * Hosts the React Native root component "talverix" on Android and rebroadcasts configuration
 * changes to other receivers. When LOG_MEMORY_CRASH is on, it also uses a marker file to tell
 * JavaScript how the previous run ended: onDestroy writes destroy.txt on a normal finish, and on
 * the next launch getLaunchOptions checks for it, deletes it, and reports
 * killedForMemPossibility=true when it is missing. With the flag off, only logMemoryCrash=false
 * reaches the launch options.
 */
package com.talverix;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends ReactActivity {
  /**
   * Compile-time switch; while false, neither the marker write in onDestroy nor the read in
   * getLaunchOptions runs.
   */
  static final Boolean LOG_MEMORY_CRASH = false;

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Receivers registered for the action "onConfigurationChanged" get the new Configuration under
    // the extra "newConfig".
    Intent intent = new Intent("onConfigurationChanged");
    intent.putExtra("newConfig", newConfig);
    this.sendBroadcast(intent);
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
        // Gesture-handler root view painted with the launch colour behind the JS content, with
        // Fabric turned off.
        RNGestureHandlerEnabledRootView rootView = new RNGestureHandlerEnabledRootView(MainActivity.this);
        rootView.setBackgroundColor(Color.parseColor("#002b54"));
        rootView.setIsFabric(false);
        return rootView;
      }

      @Override
      protected Bundle getLaunchOptions() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("logMemoryCrash", LOG_MEMORY_CRASH);
        if (LOG_MEMORY_CRASH) {
          Boolean killedForMemPossibility = false; // assume non-crash exit if destroy file exists

          try {
            InputStream fis = MainActivity.this.openFileInput("destroy.txt");
            if (fis != null) {
              fis.close();
              // Deleting the marker makes each one count for a single launch; otherwise one normal
              // exit would hide every later kill.
              new File(MainActivity.this.getFilesDir(), "destroy.txt").delete();
            }
          } catch (FileNotFoundException ffe) {
            // The first launch after install also lands here, because no marker has been written
            // yet, so it reports true.
            killedForMemPossibility = true; // file not found so assume killed for mem
          } catch (IOException ioe) {}
          bundle.putBoolean("killedForMemPossibility", killedForMemPossibility);
        }
        return bundle;
      }
    };
  }


  // mark a regular finish by writing a destroy file, read back on next launch
  @Override
  public void onDestroy() {
    // isFinishing() is false when the system destroys the activity for a configuration change or
    // to reclaim it, so only a real finish leaves a marker.
    if (LOG_MEMORY_CRASH && isFinishing()) {
      File destroyFile = new File(MainActivity.this.getFilesDir(), "destroy.txt");
      try {
        FileOutputStream fos = new FileOutputStream(destroyFile);
        // The reader checks only that the file exists; the timestamp it holds is never read.
        fos.write(String.valueOf(System.currentTimeMillis()).getBytes());
        fos.close();
      } catch (IOException ioe) {}
    }

    super.onDestroy();
  }


  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "talverix";
  }
}
