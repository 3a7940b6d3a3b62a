// Stand-in for React Native's NativeModule (RN's Android bridge needs its native JS runtime, which cannot load on this JVM).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void initialize();

  void onCatalystInstanceDestroy();
}
