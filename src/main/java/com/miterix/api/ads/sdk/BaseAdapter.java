/*
 * Base of the ad adapters: it resolves and loads a network-specific BannerAdBase, runs that load
 * under a timeout, and acts as that adapter's callback listener. The constructor picks the class
 * from the ad type and network name, and loadAd arms the timeout and starts loading. Subclasses
 * override the notify methods and call cancelTimeout and isListenerAccepting. invalidate ends the
 * lifecycle by releasing the references and setting a flag that loadAd and subclass callbacks
 * check.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.os.Handler;
import android.view.View;

class BaseAdapter implements BannerAdBase.BannerAdListener {
    private AdSpotConfig adConfig;
    private AdServerResponse adServerResponse;
    private String adapterClassName;
    /**
     * Built with the constructor thread's Looper, since new Handler() needs one, so the timeout
     * task runs on that thread.
     */
    private Handler handler;
    /**
     * Static, so one value is shared by all adapters; zero or less disables the timeout in loadAd.
     */
    static int timeoutMillis = IAdefines.readTimeoutMs;
    private boolean invalidated;
    private Context context;

    protected BannerAdBase adapter;

    private AdLoadRequest requestListener;

    /**
     * Runs if no load outcome cancelled it in time; notifyAdFailed dispatches to the subclass
     * override, so the listener hears CONNECTION_TIMEOUT before the adapter is invalidated.
     */
    final private Runnable timeoutTask = new Runnable() {
        public final void run() {
            Logger.debug("Loading timeout.");
            notifyAdFailed(MiterixErrorCode.CONNECTION_TIMEOUT);
            invalidate();
        }
    };

    BaseAdapter(Context context, AdBase listener, AdSpotConfig adConfig, AdServerResponse adServerResponse) {
        this.adConfig = adConfig;
        this.adServerResponse = adServerResponse;
        this.handler = new Handler();
        this.context = context;

        // If loading the class throws, the listener hears SDK_INTERNAL_ERROR and adapter stays
        // null, which makes loadAd return without loading.
        this.adapterClassName = AdapterNameResolver.resolve(adConfig.getAdType(), this.adServerResponse.networkName);
        Logger.debug("Try to load banner class: " + this.adapterClassName + ".");
        try {
            this.adapter = AdapterLoader.load(this.adapterClassName);
        } catch (Exception e) {
            Logger.log("Couldn't load banner class: " + this.adapterClassName + ".");
            listener.adFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
        }

    }

    final void loadAd(AdLoadRequest requestData) {
    	Logger.log("loadAd Called");
        if (invalidated || adapter == null) {
            return;
        }

        // Note, null value of listener should not be an issue
        if (BaseAdapter.timeoutMillis > 0) {
            this.handler.postDelayed(this.timeoutTask, BaseAdapter.timeoutMillis);
        }
        // Stored before the load starts, so callbacks fired during adapter.load can already see
        // the request listener.
        this.requestListener = requestData;
        adapter.load(context, this, adConfig, adServerResponse);
    }

    void onReset() {}

    /**
     * The network adapter is invalidated before its reference is dropped, and the other references
     * are cleared so this adapter keeps nothing alive.
     */
    final void invalidate() {
        Logger.debug("adapter invalidate");

        if (this.adapter != null) {
            this.adapter.invalidate();
        }
        
        this.context = null;
        this.adapter = null;
        this.adServerResponse = null;
        this.adConfig = null;
        this.invalidated = true;
        this.requestListener = null;
    }

    final boolean isInvalidated() {
        return invalidated;
    }

    /**
     * Must be called once a load outcome is known; otherwise the posted task later reports a
     * timeout failure.
     */
    protected final void cancelTimeout() {
        this.handler.removeCallbacks(this.timeoutTask);
    }

/* **************************************************************************************************************
 * From BannerAdListener
 */
    /* (non-Javadoc)
     * @see com.miterix.api.ads.sdk.BannerAdBase.BannerAdListener#notifyAdLoaded(android.view.View)
     */
    @Override
    public void notifyAdLoaded(View view) {
    }
    
    @Override
    public void notifyDefaultAdLoaded(View view){
	}

    /* (non-Javadoc)
     * @see com.miterix.api.ads.sdk.BannerAdBase.BannerAdListener#notifyAdFailed(com.miterix.api.ads.sdk.MiterixErrorCode)
     */
    @Override
    public void notifyAdFailed(MiterixErrorCode errorCode) {
        // Only the request listener is told here; subclasses add their own listener reporting.
        if (requestListener != null) {
            requestListener.onLoadFailed();
        }
    }

    /* (non-Javadoc)
     * @see com.miterix.api.ads.sdk.BannerAdBase.BannerAdListener#notifyAdClicked()
     */
    @Override
    public void notifyAdClicked() {
    }

    /* (non-Javadoc)
     * @see com.miterix.api.ads.sdk.BannerAdBase.BannerAdListener#onAdStart()
     */
    @Override
    public void onAdStart() {
    }

    /* (non-Javadoc)
     * @see com.miterix.api.ads.sdk.BannerAdBase.BannerAdListener#notifyAppInBackground()
     */
    @Override
    public void notifyAppInBackground() {
    }

    /* (non-Javadoc)
     * @see com.miterix.api.ads.sdk.BannerAdBase.BannerAdListener#notifyBrowserDismissed()
     */
    @Override
    public void notifyBrowserDismissed() {
    }

    /* (non-Javadoc)
     * @see com.miterix.api.ads.sdk.BannerAdBase.BannerAdListener#onAdPaused()
     */
    @Override
    public void onAdPaused() {
    }

    /* (non-Javadoc)
     * @see com.miterix.api.ads.sdk.BannerAdBase.BannerAdListener#notifyAdExpanded()
     */
    @Override
    public void notifyAdExpanded() {
    }

    /* (non-Javadoc)
     * @see com.miterix.api.ads.sdk.BannerAdBase.BannerAdListener#notifyAdCollapsed()
     */
    @Override
    public void notifyAdCollapsed() {
    }

    /* (non-Javadoc)
     * @see com.miterix.api.ads.sdk.BannerAdBase.BannerAdListener#notifyAdResized()
     */
    @Override
    public void notifyAdResized() {
    }

    /* (non-Javadoc)
     * @see com.miterix.api.ads.sdk.BannerAdBase.BannerAdListener#onAdDestroyed()
     */
    @Override
    public void onAdDestroyed() {
    }

    /**
     * Returns false only when a request listener exists and is no longer active; with no request
     * listener the ad is always accepted.
     */
    protected final boolean isListenerAccepting(View view) {
        // Asks the request listener, if any, whether the loaded ad is still wanted
        if (requestListener != null && !requestListener.isActive()) {
            Logger.log("ad adapter: request listener cancelled ad load");
            return false;
        }
        return true;
    }
}
