/*
 * Corner for the player's time display, or None; builders default to Bottom_Left.
 */
package com.miterix.api.ads.sdk;

public enum MiterixPlayerTimePosition {
    None,
    Top_Left,
    Top_Right,
    Bottom_Left,
    Bottom_Right
}
