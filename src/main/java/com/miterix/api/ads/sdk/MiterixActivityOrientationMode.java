package com.miterix.api.ads.sdk;

/**
 * The orientation of the full-screen video activity.
 */
public enum MiterixActivityOrientationMode {
    /** As the user turns the device, in any of the four orientations. */
    FULL_USER,
    PORTRAIT,
    LANDSCAPE
}
