// Stand-in for React Native's WritableMap: an object built for the JavaScript side.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putString(String key, String value);
}
