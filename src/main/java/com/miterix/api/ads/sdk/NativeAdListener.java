/*
 * Callbacks for native ad load, failure, click, impression and completion, extending the general
 * ad event listener.
 */
package com.miterix.api.ads.sdk;

interface NativeAdListener extends AdEventListener {

    void adLoaded(Object adData);

    @Override
    void adFailed(MiterixErrorCode errorCode);

    void adClicked();

    void nativeAdImpression(MiterixNativeAdData data);

    void nativeAdCompleted(MiterixNativeAdData data);
}
