/*
 * Mutable holder for a title asset request: a length value and an extension object.
 */
package com.miterix.api.ads.sdk.nativead.request;

public class OpenRtbNativeTitle {

    /**
     * Null until set; no range is enforced.
     */
    private Integer len;
    private OpenRtbNativeExt ext;

    public Integer getLen() {
        return len;
    }

    public void setLen(Integer len) {
        this.len = len;
    }

    public OpenRtbNativeExt getExt() {
        return ext;
    }

    public void setExt(OpenRtbNativeExt ext) {
        this.ext = ext;
    }
}
