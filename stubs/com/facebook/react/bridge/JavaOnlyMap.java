// Stand-in for React Native's JavaOnlyMap: a map of real values, shown as JSON.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
  @Override
  public String getString(String name) {
    return (String) get(name);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(this);
  }

  @Override
  public void putString(String key, String value) {
    put(key, value);
  }

  /**
   * Prints JSON, unlike React Native's map-style toString.
   */
  @Override
  public String toString() {
    return new JSONObject(this).toString();
  }
}
