package com.miterix.api.ads.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * What the ad server's answer says about the ad, from its X-IA-* headers.
 */
class AdServerResponse {

    /** The network whose adapter shows the ad (X-IA-SdkAdapterName); null for the SDK's own adapter. */
    String networkName;
    /** The network's parameters (X-IA-SdkAdapterData), such as its placement id. */
    String networkParams;
    /** X-IA-Session. */
    String sessionId;
    /** "OK" for an ad; the X-IA-Error value otherwise. */
    String status;
    /** The markup of a banner or interstitial ad. */
    String adContent;
    /** The URL that counts a click on a banner or interstitial (X-IA-sdkClickUrl). */
    String clickTrackingUrl;

    String getStatus() {
        return status;
    }

    String getAdContent() {
        return adContent;
    }

    String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    /**
     * The network's parameters by name, from their key=value pairs joined with '&'; null when the server sent none.
     */
    Map<String, String> getMediationParams() {
        // Null here means the server sent no parameters; an empty map means it sent only unusable
        // pairs.
        if (networkParams == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : networkParams.split("&")) {
            // Pairs are split at the first '='. Pairs with no '=' or an empty name are skipped,
            // and values are not URL-decoded. A repeated name keeps its last value. Example:
            // "FB=12&x&=y&k=a=b" gives {FB=12, k=a=b}.
            int split = pair.indexOf('=');
            if (split > 0) {
                params.put(pair.substring(0, split), pair.substring(split + 1));
            }
        }
        return params;
    }
}
