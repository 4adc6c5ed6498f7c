/*
 * Abstract contract for a native ad: load gets a context, spot config and server response, and
 * reports results through the listener's callbacks.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseAsset;

import java.util.Map;

abstract class NativeAdBase
{
	interface NativeAdListener
	{
		void onAdLoaded(MiterixNativeAdData nativeAd);
		void onAdFailed(MiterixErrorCode reason);
		void onAdClicked();
		void onAdCompleted(MiterixNativeAdData nativeAdData);
		void onAdImpression(MiterixNativeAdData nativeAdData);
	}

	abstract void load(Context context, NativeAdListener listener, AdSpotConfig adSpot, AdServerResponse settings);
	abstract void invalidate();
	/**
	 * mapping pairs each key view with the response asset given for it.
	 */
	abstract void bindView(View view, Map<View, OpenRtbNativeResponseAsset> mapping);
}
