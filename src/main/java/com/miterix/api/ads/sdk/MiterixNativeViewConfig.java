/*
 * Holds three flags for a bound native ad view, all true until changed; setters chain, and the
 * single-argument bind passes a fresh instance, so all three defaults apply there.
 */
package com.miterix.api.ads.sdk;

/**
 * Configuration parameters for the native ad data bounded view
 */
public class MiterixNativeViewConfig {

    boolean inFeed = true;
    boolean videoAutoPlay = true;
    boolean videoStartMuted = true;


    public MiterixNativeViewConfig setInFeed(boolean inFeed) {
        this.inFeed = inFeed;
        return this;
    }


    public MiterixNativeViewConfig setVideoAutoPlay(boolean videoAutoPlay) {
        this.videoAutoPlay = videoAutoPlay;
        return this;
    }


    public MiterixNativeViewConfig setVideoStartMuted(boolean videoStartMuted) {
        this.videoStartMuted = videoStartMuted;
        return this;
    }
}
