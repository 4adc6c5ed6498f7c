package com.miterix.api.ads.sdk;

/**
 * Names the adapter class that shows an ad, from the ad type and the network that the server named.
 */
final class AdapterNameResolver {

    static final String FACEBOOK = "facebook";

    private AdapterNameResolver() {
    }

    static String resolve(InternalAdType adType, String networkName) {
        String prefix = FACEBOOK.equalsIgnoreCase(networkName) ? "IAfacebook" : "IAelementary";
        String kind;
        switch (adType) {
            case Native:
                kind = "Native";
                break;
            case Interstitial:
                kind = "Interstitial";
                break;
            default:
                kind = FACEBOOK.equalsIgnoreCase(networkName) ? "Banner" : "InterstitialBanner";
        }
        return AdapterNameResolver.class.getPackage().getName() + "." + prefix + kind;
    }
}
