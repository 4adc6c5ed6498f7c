package com.facebook.ads;

/**
 * Stand-in for the facebook ads SDK (see StandInNetwork): the events of an ad.
 */
public interface AdListener {

    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    /**
     * The SDK's listener also has onLoggingImpression, which this stub leaves out.
     */
    void onAdClicked(Ad ad);
}
