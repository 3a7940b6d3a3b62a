/*
 * Single-method callback that is handed a TourSlide, so a lambda can implement it.
 */
package com.talletia.sdk.visitor.interfaces;

import com.talletia.sdk.visitor.models.TourSlide;

public interface TourSlideReceivedListener {
    void onReceived(TourSlide tourSlide);
}
