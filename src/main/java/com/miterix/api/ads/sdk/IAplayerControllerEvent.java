package com.miterix.api.ads.sdk;

/**
 * The ad-level events of a video player controller.
 */
enum IAplayerControllerEvent {
    /** The video is prepared and can play. */
    Ad_Ready,
    /** The video played to its end. */
    Ad_Completed,
    /** The video started playing: the ad's impression. */
    Impression
}
