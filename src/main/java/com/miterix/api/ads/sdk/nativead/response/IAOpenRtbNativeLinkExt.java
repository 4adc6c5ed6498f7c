/*
 * Reads an optional integer link flag as a boolean.
 */
package com.miterix.api.ads.sdk.nativead.response;

public class IAOpenRtbNativeLinkExt {
    private Integer is_real;

    public boolean isReal() {
        // An absent flag counts as real; otherwise only 1 does.
        if (is_real != null) {
            if (is_real == 1) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

}
