package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

/**
 * A network adapter of banner and interstitial ads, which {@link BaseAdapter} loads by class name.
 */
abstract class BannerAdBase {

    /**
     * What an adapter reports. The adapters call the onAd* forms, which pass on to the notify* forms that the
     * adapter driver implements.
     */
    interface BannerAdListener {
        /**
         * notifyDefaultAdLoaded, onAdPaused, notifyAdExpanded, notifyAdCollapsed and
         * notifyAdResized have no onAd* default, so adapters call them directly.
         */
        void notifyAdLoaded(View view);

        void notifyDefaultAdLoaded(View view);

        void notifyAdFailed(MiterixErrorCode errorCode);

        void notifyAdClicked();

        void onAdStart();

        void notifyAppInBackground();

        void notifyBrowserDismissed();

        void onAdPaused();

        void notifyAdExpanded();

        void notifyAdCollapsed();

        void notifyAdResized();

        void onAdDestroyed();

        default void onAdLoaded(View view) {
            notifyAdLoaded(view);
        }

        default void onAdFailed(MiterixErrorCode errorCode) {
            notifyAdFailed(errorCode);
        }

        default void onAdClicked() {
            notifyAdClicked();
        }

        /** The ad is on screen. */
        default void onAdShown() {
            onAdStart();
        }

        /** The ad was closed. */
        default void onAdDismissed() {
            onAdDestroyed();
        }

        default void onAdWillOpenExternalApp() {
            notifyAppInBackground();
        }

        default void onInternalBrowserDismissed() {
            notifyBrowserDismissed();
        }
    }

    /**
     * Every later event goes through the listener passed here; BaseAdapter passes itself.
     */
    abstract void load(Context context, BannerAdListener listener, AdSpotConfig adConfig, AdServerResponse response);

    abstract void show();

    /**
     * BaseAdapter.invalidate calls this before it drops its reference to the adapter.
     */
    abstract void invalidate();
}
