package com.miterix.api.ads.sdk;

/**
 * The mediation platform that shows the SDK's ads, when there is one.
 */
public enum MiterixMediationName {
    /**
     * Any non-null name makes MiterixNativeAd skip refreshAd().
     */
    ADMOB, DFP, MOPUB, OTHER
}
