// Stand-in for React Native's JavaOnlyArray: an array of real values, shown as JSON.
package com.facebook.react.bridge;

import java.util.ArrayList;

import org.json.JSONArray;

public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
  @Override
  public void pushMap(ReadableMap map) {
    add(map);
  }

  /**
   * JSON here, unlike React Native.
   */
  @Override
  public String toString() {
    return new JSONArray(this).toString();
  }
}
