package com.miterix.api.ads.sdk.nativead.response;

import java.util.List;

/**
 * The link of a native response or of one of its assets: the landing URL, a fallback URL and the click trackers.
 */
public class OpenRtbNativeResponseLink {

    private String url;
    private List<String> clicktrackers;
    private String fallback;
    private IAOpenRtbNativeLinkExt ext;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the stored list, which may be null; this class has no setter for it.
     */
    public List<String> getClicktrackers() {
        return clicktrackers;
    }

    /**
     * May be null; this class has no setter for it either.
     */
    public String getFallback() {
        return fallback;
    }

    /**
     * A link without ext counts as real.
     */
    public boolean isReal() {
        return ext == null || ext.isReal();
    }
}
