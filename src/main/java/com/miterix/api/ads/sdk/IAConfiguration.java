package com.miterix.api.ads.sdk;

/**
 * The SDK configuration that the ad server sends at start; every field has its default for when the server does
 * not answer, or leaves it out. Intervals are in seconds, delays in milliseconds.
 */
class IAConfiguration {

    boolean videoSupported = true;
    boolean snapshotSupported = true;
    boolean autoResumeEnabled = true;
    /** The highest video bitrate asked for on a connected (wifi) network, and on any other. */
    int connectedMaxBitrate = 2000;
    int defaultMaxBitrate = 800;
    /** Seconds until a native ad is replaced after each event; 0 or less: not replaced. */
    int noFillRefreshInterval = 60;
    /**
     * Error, video-completed and impression refreshes follow the same rule as
     * noFillRefreshInterval: seconds, with 0 or less meaning no replacement.
     */
    int errorRefreshInterval = 60;
    int videoCompletedRefreshInterval = 30;
    int impressionRefreshInterval = 60;
    /** A list video plays after this delay once this share of it is visible, and pauses once that share is hidden. */
    int listPlayDelay = 500;
    int listPlayVisiblePercent = 50;
    int listPauseHiddenPercent = 50;
    /** Scroll-away pauses after which a list video ad is replaced; 0: never. */
    int maxListSkips = 3;
    /** An asset file whose content replaces the server's banner markup, for debugging; null: none. */
    String debugResponseFile;
    /**
     * The default server address, built from the three defines joined in this order.
     */
    String baseUrl = "http://" + IAdefines.webViewPath + IAdefines.serverDomain + IAdefines.m2mPath;
    String encoding = "UTF-8";
}
