// Stand-in for React Native's CatalystInstance (the bridge) and for the app's JavaScript side behind it.
// The JavaScript side calls a module's @ReactMethod by module and method name with JSON arguments, as the
// bridge does, supplying the Callback and Promise arguments itself, and prints the started app component, the
// return value of each synchronous method, every callback, promise result and event; each printed line is
// also kept in printed.
package com.facebook.react.bridge;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike React Native, where CatalystInstance is an interface backed by a native JavaScript
 * runtime, this class stands in for the JavaScript side itself. It invokes module methods by
 * reflection and prints each callback, promise result and event instead of delivering it.
 */
public class CatalystInstance implements DeviceEventManagerModule.RCTDeviceEventEmitter {
  public final List<String> printed = new CopyOnWriteArrayList<>();
  private final Map<String, NativeModule> mModules = new LinkedHashMap<>();

  public void addNativeModule(NativeModule module) {
    mModules.put(module.getName(), module);
  }

  public Collection<NativeModule> getNativeModules() {
    return mModules.values();
  }

  public void runApplication(String appKey, Bundle appParameters, ReactRootView rootView) {
    Map<String, Object> props = new LinkedHashMap<>();
    for (String key : appParameters.keySet()) props.put(key, appParameters.get(key));
    print("runApplication " + appKey + " " + new JSONObject(props) + " in " + rootView.getClass().getSimpleName()
        + String.format(" background #%06x", ((ColorDrawable) rootView.getBackground()).getColor() & 0xffffff)
        + " fabric " + rootView.isFabric());
  }

  // Calls "Module.method [JSON arguments]" as the JavaScript side does through the bridge
  public void call(String line) throws Exception {
    String[] parts = line.trim().split("\\s+", 2);
    String name = parts[0];
    String methodName = name.substring(name.indexOf('.') + 1);
    NativeModule module = mModules.get(name.substring(0, name.indexOf('.')));
    if (module == null) throw new IllegalArgumentException("no native module for " + name);
    if (methodName.equals("getConstants")) {
      print(name + " -> " + JSONObject.wrap(((ReactContextBaseJavaModule) module).getConstants()));
      return;
    }
    JSONArray args = new JSONArray(parts.length > 1 ? parts[1] : "[]");
    int next = 0;
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) continue;
      Class<?>[] types = method.getParameterTypes();
      Object[] values = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Callback.class) values[i] = (Callback) results -> print("callback " + name + " " + JSONObject.wrap(results));
        else if (types[i] == Promise.class) values[i] = promise(name);
        else values[i] = fromJson(args.get(next++), types[i]);
      }
      Object result = method.invoke(module, values);
      if (method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod()) print(name + " -> " + result);
      return;
    }
    throw new NoSuchMethodException(name);
  }

  private Promise promise(String name) {
    return new Promise() {
      @Override
      public void resolve(Object value) {
        print("promise " + name + " resolved " + value);
      }

      @Override
      public void reject(String code, String message) {
        print("promise " + name + " rejected " + code + " " + message);
      }
    };
  }

  private static Object fromJson(Object value, Class<?> type) throws JSONException {
    if (value == JSONObject.NULL) return null;
    if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
    if (type == int.class || type == Integer.class) return ((Number) value).intValue();
    if (value instanceof JSONObject) {
      JavaOnlyMap map = new JavaOnlyMap();
      for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, fromJson(((JSONObject) value).get(key), Object.class));
      }
      return map;
    }
    return value;
  }

  @Override
  public void emit(String eventName, Object data) {
    // Events are only printed here. No JavaScript listener receives them.
    print("event " + eventName + " " + data);
  }

  private void print(String line) {
    printed.add(line);
    System.out.println(line);
  }
}
