/*
 * Callback with one method that takes no arguments, so a lambda can implement it.
 */
package com.talletia.sdk.visitor.interfaces;

public interface TourDiscoveryUpdateListener {
    void onUpdate();
}
