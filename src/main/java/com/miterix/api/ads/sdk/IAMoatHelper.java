/*
 * Builds Moat tracking parameters from the partner code, placement, spot and ad data, or returns
 * null when the context, spot config or ad is missing or the partner code is empty.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.text.TextUtils;

public class IAMoatHelper {
    static MoatReflectionProxy.ParamsBuilder createMoatParams(Context context, String partnerCode, String placementId, AdSpotConfig spotConfig, VastAdData adRequest) {
        if ((context != null) && !TextUtils.isEmpty(partnerCode) && spotConfig != null && adRequest != null) {
            // The SDK version string is fixed here, not read from the build.
            return new MoatReflectionProxy.ParamsBuilder(partnerCode)
                .advertiserId(adRequest.getAdvertiserId())
                .spotId(spotConfig.getSpotId())
                .creativeId(adRequest.getCreativeId())
                .placementId(placementId)
                .appName(UrlUtils.getAppName(context))
                .sdkVersion("Android_6.5.4");
        }

        return null;
    }
}
