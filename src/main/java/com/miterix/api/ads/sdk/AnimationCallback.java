package com.miterix.api.ads.sdk;

/**
 * Told when a view animation of {@link IAAndroidConfig} has finished.
 */
interface AnimationCallback {
    /**
     * Takes no argument, so one callback cannot tell several animations apart.
     */
    void onAnimationFinished();
}
