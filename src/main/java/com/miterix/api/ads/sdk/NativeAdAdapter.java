/*
 * Wraps one NativeAdapter, chosen by ad type and network name and loaded by class name, and passes
 * its callbacks on to a NativeAdListener. loadAd hands this object to the adapter as its listener,
 * so results come back through the NativeAdapterListener methods below. After invalidate, loadAd
 * and every callback return without effect, and the adapter, context, settings and config are
 * dropped. A load request that is no longer active can suppress a success, but never a failure.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseAsset;

import java.util.Map;

class NativeAdAdapter implements NativeAdapter.NativeAdapterListener {

    // The configuration of the ad
    AdSpotConfig adConfig;
    // The app settings that we need for ad request
    AdServerResponse requestSettings;
    // A reference to the concrete adapter
    protected NativeAdapter adapter;

    NativeAdListener listener;

    private AdLoadRequest loadListener;

    private Context context;

    private boolean invalidated;

    /**
     * With a null adConfiguration no adapter is loaded, so loadAd, registerViews and pause do
     * nothing. A loading error is reported to the listener at once and leaves adapter null.
     */
    NativeAdAdapter(Context context, NativeAdListener listener, AdSpotConfig adConfiguration, AdServerResponse requestSettings) {
        this.listener = listener;
        this.adConfig = adConfiguration;
        this.context = context;
        this.requestSettings = requestSettings;
        if (null != this.adConfig) {
            String className = AdapterNameResolver.resolve(this.adConfig.getAdType(), requestSettings.networkName);
            Logger.debug("native ad adapter: Try to load native class: " + className + ".");
            try {
                this.adapter = AdapterLoader.loadAdapter(className);
            } catch (Exception e) {
                Logger.verbose("native ad adapter: Couldn't load banner class: " + className + ".");
                listener.adFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
            }
        }
    }


    void loadAd(AdLoadRequest loadListener){
        Logger.verbose("native ad adapter: loadAd Called");
        if (isInvalidated()) {
            return;
        }
        if (null == adapter) {
            return;
        }
        // Kept so that onAdLoaded and onAdFailed can consult the request.
        // Stored before load, so a callback raised synchronously inside load already sees it.
        this.loadListener = loadListener;
        adapter.load(context, this, adConfig, requestSettings);
    }

    void registerViews(NativeAdView containerView, Map<View, OpenRtbNativeResponseAsset> map){
        if (null != adapter){
            adapter.registerViews(containerView, map);
        }
    }


    /**
     * The invalidated flag is set here and never cleared, so this object cannot be reused.
     * Callbacks that the adapter raises later are dropped by the isInvalidated checks, even though
     * listener is kept.
     */
    void invalidate() {
        Logger.debug("native ad adapter: adapter invalidate");
        if (null != adapter) {
            adapter.invalidate();
        }
        context = null;
        adapter = null;
        requestSettings = null;
        adConfig = null;
        invalidated = true;
    }


    boolean isInvalidated() {
        return invalidated;
    }

    @Override
    public void onAdLoaded(MiterixNativeAdData nativeAdData) {
        if (isInvalidated()) {
            return;
        }
        // With no recorded request the success always reaches the listener. With a request, it
        // reaches the listener only while isActive is true.
        if (null != loadListener){
            if (!loadListener.isActive()){
                Logger.verbose("native ad adapter: request listener cancelled ad load");
                return;
            }
        }
        if (listener != null) {
            listener.adLoaded(nativeAdData);
        }
    }

    @Override
    public void onAdFailed(MiterixErrorCode error) {
        if (isInvalidated()) {
            return;
        }
        // Failures reach both listeners, with no veto.
        // The request learns of the failure before the listener does.
        if (null != loadListener){
           loadListener.onLoadFailed();
        }
        if (listener != null) {
            listener.adFailed(error);
        }
    }

    @Override
    public void onAdClicked() {
        if (isInvalidated()) {
            return;
        }
        if (listener != null) {
            listener.adClicked();
        }
    }

    @Override
    public void onAdCompleted(MiterixNativeAdData nativeAdData) {
        if (isInvalidated()) {
            return;
        }
        if (listener != null) {
            listener.nativeAdCompleted(nativeAdData);
        }
    }

    @Override
    public void onAdImpression(MiterixNativeAdData nativeAdData) {
        if (isInvalidated()) {
            return;
        }
        if (listener != null) {
            listener.nativeAdImpression(nativeAdData);
        }
    }

    /**
     * After invalidate, adapter is null and this does nothing.
     */
    void pause() {
        if (null != adapter){
            adapter.pause();
        }
    }
}
