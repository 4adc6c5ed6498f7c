package com.miterix.api.ads.sdk;

import android.content.Context;

import com.miterix.api.ads.sdk.data.NativeAssetIdGeneration;
import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponse;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseAsset;

/**
 * A native ad's answer from the server: the OpenRTB response and, for a video ad, its VAST.
 */
class NativeAdResponse extends AdResponse {

    OpenRtbNativeResponse getOpenRtbResponse() {
        return nativeResponse;
    }

    void setResponse(OpenRtbNativeResponse response) {
        nativeResponse = response;
    }

    VastAdData getVastResponse() {
        return videoData;
    }

    /**
     * Sets the video, and its click-through with it; null drops both.
     */
    void setVastResponse(VastAdData vast) {
        videoData = vast;
        // The click-through is rebuilt on every call. A VAST without a click-through URL, or a
        // null VAST, clears any earlier one instead of leaving it in place.
        clickThrough = vast == null || vast.getClickThroughUrl(null) == null ? null : new ClickUrlInfo(vast.getClickThroughUrl(null));
    }

    ClickUrlInfo getClickUrlInfo() {
        return clickThrough;
    }

    OpenRtbNativeResponseAsset getDataAsset(MiterixNativeDataAssetType type) {
        // The asset is looked up by the id NativeAssetIdGeneration derives from the type. An asset
        // with that id but no data part counts as absent, so callers get null.
        OpenRtbNativeResponseAsset asset = nativeResponse == null ? null : nativeResponse.getAsset(NativeAssetIdGeneration.getDataAssetId(type));
        return asset != null && asset.getData() != null ? asset : null;
    }

    /**
     * The privacy page: the link of the sponsored-by asset.
     */
    String getPrivacyUrl(Context context) {
        OpenRtbNativeResponseAsset sponsor = getDataAsset(MiterixNativeDataAssetType.SPONSORED_BY);
        // Null when there is no sponsored-by data asset or it has no link.
        return sponsor == null || sponsor.getLink() == null ? null : sponsor.getLink().getUrl();
    }
}
