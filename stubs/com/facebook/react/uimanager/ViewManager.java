// Stand-in for React Native's ViewManager (only named by the packages; this app has none).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
