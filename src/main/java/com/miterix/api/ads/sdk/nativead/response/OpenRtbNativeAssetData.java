package com.miterix.api.ads.sdk.nativead.response;

/**
 * The value of a data asset, such as the description or the call-to-action text.
 */
public class OpenRtbNativeAssetData {

    /**
     * Null when the response carries no value, so callers must check before use.
     */
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
