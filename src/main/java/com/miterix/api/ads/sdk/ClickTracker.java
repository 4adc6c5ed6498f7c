package com.miterix.api.ads.sdk;

/**
 * Logs the user's interactions with the SDK's ads.
 */
final class ClickTracker {

    private ClickTracker() {
    }

    /**
     * Only writes a debug log line. Nothing is counted or kept.
     */
    static void onAdClicked() {
        Logger.debug("ClickTracker: ad clicked");
    }

    static void onVideoPlayed() {
        Logger.debug("ClickTracker: video played");
    }
}
