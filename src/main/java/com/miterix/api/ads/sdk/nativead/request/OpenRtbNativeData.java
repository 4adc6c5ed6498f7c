package com.miterix.api.ads.sdk.nativead.request;

/**
 * Describes a data asset of the request (description, call to action, rating...): its type code and maximum length.
 */
public class OpenRtbNativeData {

    /**
     * Boxed Integer rather than int, so a field never set stays null instead of reading as 0.
     */
    private Integer type;
    private Integer len;
    private OpenRtbNativeExt ext;

    public void setType(Integer type) {
        this.type = type;
    }

    public void setLen(Integer len) {
        this.len = len;
    }

    public void setExt(OpenRtbNativeExt ext) {
        this.ext = ext;
    }
}
