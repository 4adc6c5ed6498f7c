package com.miterix.api.ads.sdk;

import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponse;

/**
 * An ad server answer with its content: the native response, the video, the status.
 */
class AdResponse extends AdServerResponse {

    OpenRtbNativeResponse nativeResponse;
    /**
     * A non-null videoData is what makes AdSpotConfig.isVastAd true.
     */
    VastAdData videoData;
    /** The VAST click-through of the video, when there is one. */
    ClickUrlInfo clickThrough;
}
