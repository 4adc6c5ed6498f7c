package com.miterix.api.ads.sdk;

/**
 * When the full-screen video can be closed before its end.
 */
public enum InterstitialVideoSkipMode {
    /** The close control shows from the start, where the config places it. */
    Default
}
