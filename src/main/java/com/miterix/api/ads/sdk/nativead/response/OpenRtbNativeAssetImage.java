package com.miterix.api.ads.sdk.nativead.response;

/**
 * The image of an image asset: its URL and size, which stay null when the response gives none.
 */
public class OpenRtbNativeAssetImage {

    private String url;
    /**
     * Boxed so a missing size reads as null, not 0; unboxing to int without a check throws.
     */
    private Integer w;
    private Integer h;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getW() {
        return w;
    }

    public void setW(Integer w) {
        this.w = w;
    }

    public Integer getH() {
        return h;
    }

    public void setH(Integer h) {
        this.h = h;
    }
}
