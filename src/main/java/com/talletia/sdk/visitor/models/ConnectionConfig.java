/*
 * Holds four int limits with fixed defaults behind read-only getters; the fields are protected, so
 * only subclasses or same-package code can change them.
 */
package com.talletia.sdk.visitor.models;

public class ConnectionConfig {
    protected int mMaxAverageBitrate = 8000;
    protected int mMaxCaptureRate = 8000;
    protected int mMaxPTime = 20;
    protected int mMaxPlaybackRate = 8000;

    public int getMaxAverageBitrate() {
        return this.mMaxAverageBitrate;
    }

    public int getMaxCaptureRate() {
        return this.mMaxCaptureRate;
    }

    public int getMaxPTime() {
        return this.mMaxPTime;
    }

    public int getMaxPlaybackRate() {
        return this.mMaxPlaybackRate;
    }
}
