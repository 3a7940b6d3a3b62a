// Stand-in for React Native's Promise: a JavaScript promise handed to a module method.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  /**
   * One reject form only. React Native's has several.
   */
  void reject(String code, String message);
}
