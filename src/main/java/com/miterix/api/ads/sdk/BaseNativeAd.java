package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseAsset;

import java.util.Map;

/**
 * The template of the SDK's own native adapters: the adapter calls arrive at these hooks, with the ad server's
 * answer as the ad response it is.
 */
abstract class BaseNativeAd extends NativeAdapter {

    protected abstract void loadAd(Context context, NativeAdapterListener listener, AdSpotConfig adConfig, AdResponse response);

    protected abstract void onInvalidate();

    abstract void setupClickListeners(View view, Map<View, OpenRtbNativeResponseAsset> assetViewMapping);

    /**
     * Acts as a click on the ad's call to action.
     */
    abstract void showCta();

    /**
     * Final, so subclasses fill in only the abstract hooks.
     */
    @Override
    final void load(Context context, NativeAdapterListener listener, AdSpotConfig adConfig, AdServerResponse settings) {
        // A response that is not an AdResponse reaches loadAd as null, so loadAd must handle a
        // null response.
        loadAd(context, listener, adConfig, settings instanceof AdResponse ? (AdResponse) settings : null);
    }

    @Override
    final void registerViews(View view, Map<View, OpenRtbNativeResponseAsset> assetViewMapping) {
        setupClickListeners(view, assetViewMapping);
    }

    @Override
    final void invalidate() {
        onInvalidate();
    }

    /**
     * Not final, unlike load, registerViews and invalidate, so a subclass may replace this no-op.
     */
    @Override
    void pause() {
    }
}
