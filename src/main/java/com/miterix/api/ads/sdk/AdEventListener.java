package com.miterix.api.ads.sdk;

/**
 * The listener that an ad adapter reports to; the native ad's {@link NativeAdListener} extends it.
 */
interface AdEventListener extends AdBase {
}
