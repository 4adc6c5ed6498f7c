package com.miterix.api.ads.sdk;

/**
 * This config class allows full screen video ads configurations
 */
public class MiterixFullscreenVideoConfig extends MiterixBaseVideoViewConfig {
    /**
     * These defaults apply until a setter is called. Setters return this so calls can be chained.
     */
    private MiterixActivityOrientationMode activityOrientationMode = MiterixActivityOrientationMode.FULL_USER;
    private InterstitialVideoSkipMode skipMode = InterstitialVideoSkipMode.Default;

    /**
     * Gets the Activity Orientation for the Interstitial window
     * @return MiterixActivityOrientationMode for the interstitial window
     */
    public MiterixActivityOrientationMode getActivityOrientationMode() {
        return activityOrientationMode;
    }

    /**
     * Sets the Activity Orientation for the Interstitial window
     *
     * @param activityOrientationMode - The preferred orientation for the interstitial window
     * @return this instance
     */
    public MiterixFullscreenVideoConfig setActivityOrientationMode(MiterixActivityOrientationMode activityOrientationMode) {
        // The value is stored as given with no null check. The same applies to setSkipMode.
        this.activityOrientationMode = activityOrientationMode;
        return this;
    }

    /**
     * Gets the skip mode for the interstitial window
     * @return The Skip Mode of the current interstitial video.
     */
    public InterstitialVideoSkipMode getSkipMode() {
        return skipMode;
    }

    /**
     * Sets the Skip Mode for the Interstitial.
     *
     * @param skipMode - The preferred skip mode for the interstitial window
     * @return this instance
     */
    public MiterixFullscreenVideoConfig setSkipMode(InterstitialVideoSkipMode skipMode) {
        this.skipMode = skipMode;
        return this;
    }
}
