/*
 * Holds the settings of a video asset of a native request in nullable fields written through
 * setters. The list setters keep the caller's list itself, so later changes the caller makes to it
 * show here.
 */
package com.miterix.api.ads.sdk.nativead.request;

import java.util.List;

/**
 * Describes a video asset of the request: mime types, protocol codes, duration and bitrate bounds.
 */
public class OpenRtbNativeVideo {

    private List<String> mimes;
    /**
     * Protocol codes such as the values of MiterixVideoProtocolType, 2 for VAST 2.0 and 5 for a
     * VAST 2.0 wrapper.
     */
    private List<Integer> protocols;
    private Integer minduration;
    private Integer maxduration;
    private Integer minbitrate;
    private Integer maxbitrate;
    private Integer linearity;
    private List<Integer> delivery;
    private Integer pos;
    private OpenRtbNativeExt ext;

    public void setMimes(List<String> mimes) {
        this.mimes = mimes;
    }

    public void setProtocols(List<Integer> protocols) {
        this.protocols = protocols;
    }

    public void setMinduration(Integer minduration) {
        this.minduration = minduration;
    }

    public void setMaxduration(Integer maxduration) {
        this.maxduration = maxduration;
    }

    public void setMinbitrate(Integer minbitrate) {
        this.minbitrate = minbitrate;
    }

    public void setMaxbitrate(Integer maxbitrate) {
        this.maxbitrate = maxbitrate;
    }

    public void setLinearity(Integer linearity) {
        this.linearity = linearity;
    }

    public void setDelivery(List<Integer> delivery) {
        this.delivery = delivery;
    }

    public void setPos(Integer pos) {
        this.pos = pos;
    }

    public void setExt(OpenRtbNativeExt ext) {
        this.ext = ext;
    }
}
