package com.miterix.api.ads.sdk;

/**
 * A property of an ad as the MRAID ad reads it, such as "maxSize: { width: 320, height: 480 }".
 */
abstract class AdDescriptor {

    /**
     * The text for the MRAID ad, in the form shown above.
     */
    abstract String describe();
}
