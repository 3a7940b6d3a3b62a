// Stand-in for React Native's WritableArray: an array built for the JavaScript side.
package com.facebook.react.bridge;

public interface WritableArray {
  void pushMap(ReadableMap map);
}
