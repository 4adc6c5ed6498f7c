package com.miterix.api.ads.sdk;

/**
 * The kinds of ad that the SDK requests.
 */
enum InternalAdType {
    /**
     * ordinal() and values() follow this order, so new kinds go at the end.
     */
    Banner, Rectangle, Interstitial, Native
}
