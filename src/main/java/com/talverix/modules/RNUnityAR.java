/*
 * Bridges a Unity activity and React Native: a JavaScript call launches
 * com.unity3d.player.UnityPlayerActivity with the given config, and Unity answers through
 * MESSAGE_FROM_UNITY broadcasts. initialize registers the receiver on the stored application
 * context, and onCatalystInstanceDestroy unregisters that same receiver, so initialize must run
 * before teardown. A broadcast whose JSON message has type close becomes an ON_UNITY_NAVIGATION
 * event with action close.
 */
package com.talverix.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONException;
import org.json.JSONObject;

public class RNUnityAR extends ReactContextBaseJavaModule {
  private ReactApplicationContext mContext;
  private BroadcastReceiver mBroadcastReceiver;

  public RNUnityAR(ReactApplicationContext context) {
    super(context);
    mContext = context;
  }

  @Override
  public void initialize() {
    mBroadcastReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // The payload is a JSON string in the message extra; malformed JSON or a missing type
        // field is caught and only printed, so no event reaches JavaScript.
        String data = intent.getStringExtra("message");
        try {
          JSONObject message = new JSONObject(data);
          String type = message.getString("type");

          if (type.equals("close")) {
            WritableMap params = Arguments.createMap();
            params.putString("action", "close");
            sendEvent(mContext, "ON_UNITY_NAVIGATION", params);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };

    IntentFilter intentFilter = new IntentFilter("MESSAGE_FROM_UNITY");
    // Android 13 added the export flag for receivers; RECEIVER_NOT_EXPORTED keeps broadcasts from
    // other apps out.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      mContext.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      mContext.registerReceiver(mBroadcastReceiver, intentFilter);
    }
  }

  private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
    Log.d("RNUnityAR", "[sendEvent]: " + eventName + " " + params.toString());
    reactContext.
        getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
        emit(eventName, params);
  }

  @Override
  public void onCatalystInstanceDestroy() {
    mContext.unregisterReceiver(mBroadcastReceiver);
  }

  @ReactMethod
  public void runEmbeddedWithParams(ReadableMap config) {
    try {
      // The class is looked up by name so this module runs even when Unity is not bundled; a
      // missing class lands in the catch and shows a toast.
      Class<?> unityPlayerActivity = Class.forName("com.unity3d.player.UnityPlayerActivity");
      Intent intent = new Intent(getReactApplicationContext(), unityPlayerActivity);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("params", config.toHashMap());
      getCurrentActivity().startActivity(intent);
    } catch (ClassNotFoundException e) {
      Toast.makeText(mContext, "Built without Unity AR support", Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public String getName() {
    return "RNUnityAR";
  }
}
