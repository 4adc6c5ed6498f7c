package com.miterix.api.ads.sdk;

/**
 * The app's listener of a native ad's events.
 */
public interface IAnativeAdListener {

    /** The ad is loaded; its data is in {@link MiterixNativeAd#getNativeAdData()}. */
    void onAdReady(MiterixNativeAd nativeAd);

    /** The ad could not be loaded. */
    void onAdFailed(MiterixErrorCode errorCode);

    /** The ad was shown: its impression was counted. */
    void onImpression(MiterixNativeAd nativeAd);

    /** The user clicked the ad. */
    void onClicked(MiterixNativeAd nativeAd);

    /** The ad's video played to its end. */
    void onVideoAdCompleted(MiterixNativeAd nativeAd);

    /** The ad's video started or stopped playing. */
    void onVideoAdPlayingStateChanged(boolean isPlaying);
}
