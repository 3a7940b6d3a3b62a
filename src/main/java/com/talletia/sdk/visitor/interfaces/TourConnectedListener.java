/*
 * Single-method callback that is handed a Tour, so a lambda can implement it.
 */
package com.talletia.sdk.visitor.interfaces;

import com.talletia.sdk.visitor.models.Tour;

public interface TourConnectedListener {
    void onConnected(Tour tour);
}
