// Stand-in for React Native's ReadableMap: a JavaScript object handed to a module method.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  String getString(String name);

  HashMap<String, Object> toHashMap();
}
