package com.miterix.api.ads.sdk;

/**
 * Names the adapter class that shows an ad, from the ad type and the network that the server named.
 */
final class AdapterNameResolver {

    private AdapterNameResolver() {
    }

    /**
     * The SDK's own adapters serve when the server names no network; a network's adapter is IA + its name + the kind.
     */
    static String resolve(InternalAdType adType, String networkName) {
        // The name is trimmed and lower-cased, so " Foo " and "foo" name the same adapter.
        String network = UrlUtils.isEmpty(networkName) ? "elementary" : networkName.trim().toLowerCase();
        String kind;
        switch (adType) {
            case Native:
                kind = "Native";
                break;
            case Interstitial:
                kind = "Interstitial";
                break;
            default:
                kind = network.equals("elementary") ? "InterstitialBanner" : "Banner";
        }
        // A Native ad for network foo resolves to this package's name followed by ".IAfooNative".
        return AdapterNameResolver.class.getPackage().getName() + ".IA" + network + kind;
    }
}
