package com.miterix.api.ads.sdk;

/**
 * What an interstitial load reports to the one who asked for it.
 */
interface InterstitialListener extends AdBase {

    /** The interstitial is loaded and can be shown. */
    void adLoaded();

    /**
     * InterstitialAdapter forwards these only while it is not invalidated.
     */
    void adClicked();

    void adShown();

    void adDismissed();

    void applicationInTheBackground();

    void internalBrowserDismissed();
}
