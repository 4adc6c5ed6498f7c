package com.facebook.ads;

/**
 * Stand-in for the facebook ads SDK (see StandInNetwork): a banner size; the banner takes its height, in dp.
 */
public class AdSize {

    /**
     * Keeps only the height; the SDK's size also has the width, 320.
     */
    public static final AdSize BANNER_320_50 = new AdSize(50);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
