/*
 * Holds the settings of an OpenRTB native request's root object as nullable fields that are set
 * only through setters. Assets gather in the order they are added. No getters are declared here.
 */
package com.miterix.api.ads.sdk.nativead.request;

import java.util.ArrayList;
import java.util.List;

/**
 * The "native" object of an OpenRTB Native 1.0 request. Unset fields stay null and are left out of the JSON.
 */
public class OpenRtbNativeRoot {

    private String ver;
    private Integer layout;
    private Integer adunit;
    private Integer plcmtcnt;
    private Integer seq;
    /**
     * Starts as an empty list rather than null, so addAsset works at once, and an object with no
     * assets holds an empty list.
     */
    private List<OpenRtbNativeAsset> assets = new ArrayList<OpenRtbNativeAsset>();
    private OpenRtbNativeExt ext;

    public void setVer(String ver) {
        this.ver = ver;
    }

    public void setLayout(Integer layout) {
        this.layout = layout;
    }

    public void setAdunit(Integer adunit) {
        this.adunit = adunit;
    }

    public void setPlcmtcnt(Integer plcmtcnt) {
        this.plcmtcnt = plcmtcnt;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    /**
     * Appends with no check for duplicates and keeps the order of calls.
     */
    public void addAsset(OpenRtbNativeAsset asset) {
        assets.add(asset);
    }

    public void setExt(OpenRtbNativeExt ext) {
        this.ext = ext;
    }
}
