package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseAsset;

import java.util.Map;

/**
 * Contract for a concrete native ad adapter. Subclasses need a no-argument constructor, because
 * AdapterLoader creates them by reflection.
 */
abstract class NativeAdapter {

    /**
     * preforms any necessary information to load the ad.
     *
     * @param context  the current display context.
     * @param listener request event listener.
     * @param adConfig adapter configuration information.
     * @param settings ad server provided settings.
     */

    abstract void load(Context context, NativeAdapterListener listener, AdSpotConfig adConfig,
                    AdServerResponse settings);

    /**
     * Register views for impression and click
     */
    abstract void registerViews(View view, Map<View, OpenRtbNativeResponseAsset> assetViewMapping);

    /**
     * Called from NativeAdAdapter.invalidate before it drops its reference. After that, callbacks
     * from this adapter are ignored.
     */
    abstract void invalidate();

    abstract void pause();

    /**
     * Implemented by NativeAdAdapter, which ignores every callback once it has been invalidated.
     */
    interface NativeAdapterListener {

        /**
         * Notifies that the native ad loaded.
         *
         * @param nativeAdData The loaded ad data
         */
        void onAdLoaded(MiterixNativeAdData nativeAdData);

        /**
         * Notifies a failure to load the ad.
         *
         * @param error error code for the failure.
         */
        void onAdFailed(MiterixErrorCode error);

        /**
         * Notifies that a click has occurred.
         */
        void onAdClicked();

        /**
         * Notifies that the native ad completed playing a video.
         *
         * @param nativeAdData The loaded ad data
         */
        void onAdCompleted(MiterixNativeAdData nativeAdData);

        /**
         * Notifies that an impression of the native ad has occurred.
         *
         * @param nativeAdData The loaded ad data
         */
        void onAdImpression(MiterixNativeAdData nativeAdData);
    }



}
