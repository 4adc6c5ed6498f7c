package com.miterix.api.ads.sdk;

/**
 * The ad spot of an interstitial, with the orientation that its activity takes.
 */
class IAInterstitialAdConfig extends AdSpotConfig {

    IAInterstitialAdConfig(String appId, String contentId) {
        super(InternalAdType.Interstitial, appId, contentId, null);
    }

    /**
     * The app's full-screen orientation, when it set video parameters.
     */
    MiterixActivityOrientationMode getDisplayMode() {
        MiterixFullscreenVideoConfig config = DeviceSupport.getVideoParams();
        // With no video parameters set, FULL_USER is returned, so that branch never gives null.
        return config == null ? MiterixActivityOrientationMode.FULL_USER : config.getActivityOrientationMode();
    }
}
