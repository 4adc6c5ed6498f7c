package com.miterix.api.ads.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad spot's configuration and state for the duration of one load: the ad type, the app and the
 * request it serves, and the networks that served, failed or were clicked.
 */
class AdSpotConfig {

    private final InternalAdType adType;
    private final String appId;
    private final String contentId;
    /** The native request, for a native spot. */
    final MiterixNativeAdRequest nativeAdRequest;
    /**
     * Null until setAdResponse, so getAdData and getFacebookPlacementId return null until then.
     */
    private AdServerResponse adResponse;
    private String servingNetwork;
    private String clickedNetwork;
    /**
     * Failed networks are kept in the order they failed; a network that fails twice appears twice.
     */
    private final List<String> failedNetworks = new ArrayList<String>();

    AdSpotConfig(InternalAdType adType, String appId, String contentId, MiterixNativeAdRequest nativeAdRequest) {
        this.adType = adType;
        this.appId = appId;
        this.contentId = contentId;
        this.nativeAdRequest = nativeAdRequest;
    }

    InternalAdType getAdType() {
        return adType;
    }

    String getAppId() {
        return appId;
    }

    /**
     * The spot is identified by the content it serves.
     */
    String getSpotId() {
        return contentId;
    }

    AdServerResponse getAdResponse() {
        return adResponse;
    }

    /**
     * The video of the ad, when it has one.
     */
    Object getAdData() {
        // Only an AdResponse can carry a video; a plain AdServerResponse gives null.
        return adResponse instanceof AdResponse ? ((AdResponse) adResponse).videoData : null;
    }

    boolean isVastAd() {
        return getAdData() != null;
    }

    void setAdResponse(AdServerResponse adResponse) {
        this.adResponse = adResponse;
    }

    /**
     * The facebook placement id that the server named for this spot.
     */
    String getFacebookPlacementId() {
        // The result is null when there is no response, no parameters or no "FB" key. Example:
        // parameters "FB=123_456" give "123_456".
        return adResponse == null || adResponse.getMediationParams() == null ? null : adResponse.getMediationParams().get("FB");
    }

    void setServingNetwork(String network) {
        servingNetwork = network;
    }

    void setClickedNetwork(String network) {
        clickedNetwork = network;
        Logger.debug("ad spot: click on " + network);
    }

    void addFailedNetwork(String network) {
        failedNetworks.add(network);
    }
}
