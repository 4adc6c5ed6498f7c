/*
 * Creates the adapter for an ad spot through a replaceable singleton. createInstance delegates to
 * the current instance, so a subclass installed with setInstance can override
 * createInstanceInternally.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;

class BaseAdapterFactory {
    protected static BaseAdapterFactory instance = new BaseAdapterFactory();

    @Deprecated
    static void setInstance(BaseAdapterFactory newInstance) {
        instance = newInstance;
    }

    static BaseAdapter createInstance(Context applicationContext, AdBase listener, AdSpotConfig adspot, AdServerResponse response) {
        return instance.createInstanceInternally(applicationContext, listener, adspot, response);
    }

    protected BaseAdapter createInstanceInternally(Context applicationContext, AdBase listener, AdSpotConfig adspot, AdServerResponse response) {
        BaseAdapter adapter;
        // A null spot also falls to the banner branch; each cast throws ClassCastException when
        // the listener does not implement the interface the chosen adapter needs.
        if(adspot != null && adspot.getAdType() == InternalAdType.Interstitial) {
            adapter = new InterstitialAdapter(applicationContext, (InterstitialListener)listener, adspot, response);
        } else {//any other ad type gets a banner adapter
            adapter = new BannerAdapter(applicationContext, (AdListener)listener, adspot, response);
        }
        return adapter;
    }
}
