package com.miterix.api.ads.sdk;

/**
 * Receives the progress of a native video ad, about once a second while it plays.
 */
public interface MiterixVideoProgressListener {

    /**
     * @param progress the played time, in whole seconds
     * @param duration the video's duration, in whole seconds
     */
    void onProgressVideoInSeconds(int progress, int duration);
}
