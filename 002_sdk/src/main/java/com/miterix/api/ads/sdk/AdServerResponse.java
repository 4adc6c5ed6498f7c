package com.miterix.api.ads.sdk;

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
}
