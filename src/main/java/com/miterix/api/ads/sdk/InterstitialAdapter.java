/*
 * Forwards an interstitial network adapter's callbacks to an InterstitialListener, dropping each
 * one once the inherited invalidated state is set, and shows the ad through the inherited adapter
 * field.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

/**
 * Drives an interstitial network adapter: its load, which has no view to hand on, and its showing.
 */
final class InterstitialAdapter extends BaseAdapter {

    private final InterstitialListener listener;

    InterstitialAdapter(Context context, InterstitialListener listener, AdSpotConfig adspot, AdServerResponse response) {
        super(context, listener, adspot, response);
        this.listener = listener;
    }

    /**
     * Shows the loaded interstitial.
     */
    void show() {
        if (!isInvalidated() && adapter != null) {
            adapter.show();
        }
    }

    @Override
    public void notifyAdLoaded(View view) {
        if (isInvalidated()) {
            return;
        }
        // Any load answer ends the timeout, even one that isListenerAccepting turns down.
        cancelTimeout();
        if (isListenerAccepting(view)) {
            listener.adLoaded();
        }
    }

    @Override
    public void notifyAdFailed(MiterixErrorCode code) {
        if (isInvalidated()) {
            return;
        }
        // Order matters: the base handling and the timeout cancel run first, the listener gets a
        // non-null code (null becomes UNSPECIFIED), and invalidate comes last so any later
        // callback of this adapter is ignored.
        super.notifyAdFailed(code);
        cancelTimeout();
        listener.adFailed(code != null ? code : MiterixErrorCode.UNSPECIFIED);
        invalidate();
    }

    @Override
    public void notifyAdClicked() {
        if (!isInvalidated()) {
            listener.adClicked();
        }
    }

    @Override
    public void onAdStart() {
        if (!isInvalidated()) {
            listener.adShown();
        }
    }

    @Override
    public void onAdDestroyed() {
        if (!isInvalidated()) {
            listener.adDismissed();
        }
    }

    @Override
    public void notifyAppInBackground() {
        if (!isInvalidated()) {
            listener.applicationInTheBackground();
        }
    }

    @Override
    public void notifyBrowserDismissed() {
        if (!isInvalidated()) {
            listener.internalBrowserDismissed();
        }
    }
}
