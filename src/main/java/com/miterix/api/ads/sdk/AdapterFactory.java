/*
 * Creates NativeAdAdapter objects through static methods that delegate to a replaceable static
 * instance, so assigning a subclass to instance changes what createAdapterInternally builds.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;

class AdapterFactory {


    // The concrete factory instance
    protected static AdapterFactory instance = new AdapterFactory();

    static NativeAdAdapter createAdapter(Context context, AdEventListener listener, AdSpotConfig adConfiguration, AdServerResponse requestSettings){
        return instance.createAdapterInternally(context, listener, adConfiguration, requestSettings);
    }

    protected NativeAdAdapter createAdapterInternally(Context context, AdEventListener listener, AdSpotConfig adConfiguration, AdServerResponse requestSettings) {
        // Throws ClassCastException if the listener does not implement NativeAdListener.
        return new NativeAdAdapter( context, (NativeAdListener)listener, adConfiguration, requestSettings);
    }

	static NativeAdAdapter createAdapter(Context context, AdBase adBase, AdSpotConfig adSpot, AdServerResponse settings)
	{
		// Casts adBase to AdEventListener and takes the same path as the other overload.
		return createAdapter(context, (AdEventListener) adBase, adSpot, settings);
	}
}
