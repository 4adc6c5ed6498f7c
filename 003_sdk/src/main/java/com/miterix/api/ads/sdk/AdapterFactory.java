package com.miterix.api.ads.sdk;

import android.content.Context;

final class AdapterFactory
{
	private static AdapterFactory instance = new AdapterFactory();

	static NativeAdAdapter createAdapter(Context context, AdBase adBase, AdSpotConfig adSpot, AdServerResponse settings)
	{
		// Throws ClassCastException if adBase does not implement AdEventListener.
		return new NativeAdAdapter(context, (AdEventListener) adBase, adSpot, settings);
	}
}
