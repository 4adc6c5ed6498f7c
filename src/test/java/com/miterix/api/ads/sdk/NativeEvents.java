/*
 * Records each native ad listener callback as a short name in call order and keeps the last error
 * code. Tests test presence with has and count repeats in events.
 */
package com.miterix.api.ads.sdk;

import java.util.ArrayList;
import java.util.List;

/** Records a native ad's listener events in order. */
class NativeEvents implements IAnativeAdListener {

    final List<String> events = new ArrayList<>();
    /**
     * Set by onAdFailed to the latest failure's code, null until a failure arrives.
     */
    MiterixErrorCode error;

    boolean has(String event) {
        return events.contains(event);
    }

    @Override public void onAdReady(MiterixNativeAd nativeAd) { events.add("ready"); }
    @Override public void onAdFailed(MiterixErrorCode errorCode) { error = errorCode; events.add("failed"); }
    @Override public void onImpression(MiterixNativeAd nativeAd) { events.add("impression"); }
    @Override public void onClicked(MiterixNativeAd nativeAd) { events.add("clicked"); }
    @Override public void onVideoAdCompleted(MiterixNativeAd nativeAd) { events.add("completed"); }
    @Override public void onVideoAdPlayingStateChanged(boolean isPlaying) { events.add(isPlaying ? "playing" : "stopped"); }
}
