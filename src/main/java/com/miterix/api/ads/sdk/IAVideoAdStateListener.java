package com.miterix.api.ads.sdk;

/**
 * Receives the playing state of a native ad's video from its player controller.
 */
interface IAVideoAdStateListener {

    enum IAVideoAdStatus {
        Playing, Paused, Completed
    }

    void onNativeVideoAdStatusChanged(IAVideoAdStatus status);

    /**
     * A plain playing or not flag, apart from the three-state status above.
     */
    void onAdPlayStateChanged(boolean isPlaying);
}
