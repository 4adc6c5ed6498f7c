package com.facebook.ads;

/**
 * Stand-in for the facebook ads SDK (see StandInNetwork): the events of an interstitial.
 */
public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
