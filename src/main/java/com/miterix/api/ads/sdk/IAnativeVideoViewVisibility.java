package com.miterix.api.ads.sdk;

/**
 * How much of a native video view is on screen.
 */
enum IAnativeVideoViewVisibility {
    /**
     * updateVisibility assigns only the first two values. NotVisible is never set there.
     */
    FullyVisible, PartiallyVisible, NotVisible
}
