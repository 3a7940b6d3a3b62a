// Stand-in for React Native's Arguments: makes the maps and arrays handed to the JavaScript side.
package com.facebook.react.bridge;

public class Arguments {
  /**
   * React Native's gives a WritableNativeMap.
   */
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
