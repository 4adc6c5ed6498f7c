/*
 * Forwards banner events from the network adapter to an AdListener. Each callback returns early
 * once isInvalidated is true, so nothing is delivered after a failure or timeout. The load
 * callbacks also cancel the timeout and consult isListenerAccepting first, and a failure
 * invalidates the adapter.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

/**
 * This class is a thin container for a banner ad. It forwards the ad events to its listener.
 */
final class BannerAdapter extends BaseAdapter {
	
	/**
	 * May be null, so every forward checks it before calling.
	 */
	@SuppressWarnings("javadoc")
	private AdListener listener;

    BannerAdapter(Context context, AdListener listener, AdSpotConfig adspot, AdServerResponse response) {
        super(context, listener, adspot, response);
        this.listener = listener;
        // timeoutMillis is static in BaseAdapter, so this assignment resets the load timeout for
        // every adapter, not just this one.
        timeoutMillis = IAdefines.readTimeoutMs;
    }

	@Override
	public final void notifyAdLoaded(View view) {
        if (isInvalidated()) {
            return;
        }
        // The timeout is cancelled before the acceptance check, so a load the request listener no
        // longer wants still stops the timeout from later reporting CONNECTION_TIMEOUT.
        cancelTimeout();

        if (!isListenerAccepting(view)) {
            return;
        }

        if(view != null && listener != null) {
            listener.adLoaded(view);
        }
    }
	
	@Override
	public final void notifyDefaultAdLoaded(View view){
        if (isInvalidated()) {
            return;
        }
        cancelTimeout();
        if (!isListenerAccepting(view)) {
            return;
        }

        if(view != null && listener != null) {
            listener.defaultAdLoaded(view);
        }
    }

	@Override
	public final void notifyAdFailed(MiterixErrorCode code) {
        if (isInvalidated()) {
            return;
        }
        // The base call tells the request listener the load failed before the ad listener hears
        // the reason; the invalidate below makes this the last event delivered.
        super.notifyAdFailed(code);

        if (listener != null) {
            cancelTimeout();
            // A null code is reported as UNSPECIFIED, so the listener gets a non-null reason.
            MiterixErrorCode lastCode = code != null ? code : MiterixErrorCode.UNSPECIFIED;
            listener.adFailed(lastCode);
        }
        invalidate();
    }

	@Override
	public final void notifyAdClicked() {
        if (isInvalidated()) {
            return;
        }
        if(listener != null) {
    		listener.adClicked();
		}
    }

	@Override
	public final void notifyAppInBackground() {
        if (isInvalidated()) {
            return;
        }
        if(listener != null) {
            listener.applicationInTheBackground();
        }
    }

	@Override
	public final void notifyBrowserDismissed() {
        if (isInvalidated()) {
            return;
        }
        if(listener != null) {
		    listener.internalBrowserDismissed();
        }
    }
	
	@Override
	public final void notifyAdExpanded(){
        if (isInvalidated()) {
            return;
        }
        if(listener != null) {
            listener.adExpanded();
        }
    }
	
	/**
	* This notifies the listener that an expanded ad has collapsed to it's previous dimensions.
	*/
	@Override
	public final void notifyAdCollapsed(){
        if (isInvalidated()) {
            return;
        }
        if(listener != null) {
            listener.adCollapsed();
        }
    }
	
	@Override
	public final void notifyAdResized() {
        if (isInvalidated()) {
            return;
        }
        if(listener != null) {
            listener.adResized();
        }
    }
}
