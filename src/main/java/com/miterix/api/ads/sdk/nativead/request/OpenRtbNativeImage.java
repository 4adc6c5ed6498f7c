package com.miterix.api.ads.sdk.nativead.request;

import java.util.List;

/**
 * Describes an image asset of the request: its type code, minimum size and accepted mime types.
 */
public class OpenRtbNativeImage {

    /**
     * Boxed sizes let an unset minimum stay null rather than 0.
     */
    private Integer type;
    private Integer wmin;
    private Integer hmin;
    /**
     * The list is stored as passed, not copied, so later changes by the caller show here.
     */
    private List<String> mimes;
    private OpenRtbNativeExt ext;

    public void setType(Integer type) {
        this.type = type;
    }

    public void setWmin(Integer wmin) {
        this.wmin = wmin;
    }

    public void setHmin(Integer hmin) {
        this.hmin = hmin;
    }

    public void setMimes(List<String> mimes) {
        this.mimes = mimes;
    }

    public void setExt(OpenRtbNativeExt ext) {
        this.ext = ext;
    }
}
