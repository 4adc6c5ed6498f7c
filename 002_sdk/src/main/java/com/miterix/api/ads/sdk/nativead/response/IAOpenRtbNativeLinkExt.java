package com.miterix.api.ads.sdk.nativead.response;

public class IAOpenRtbNativeLinkExt {

    private Integer is_real;

    /**
     * Only a value of exactly 1 counts as real; any other number, including 0, makes this false,
     * while an absent value counts as real.
     */
    public boolean isReal() {
        if (is_real != null) {
            return is_real == 1;
        } else {
            // good by default
            return true;
        }
    }
}
