package com.miterix.api.ads.sdk;

/**
 * The controls that a full-screen video player can show in its corners.
 */
public enum MiterixVideoPlayerOverlay {
    /**
     * Renaming a constant changes the string that its name() and valueOf use.
     */
    Mute_Button, Skip_Close_Overlay, Remaining_Time_Countdown, Action_Button
}
