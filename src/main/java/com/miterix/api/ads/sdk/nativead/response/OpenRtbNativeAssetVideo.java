/*
 * Holds a video asset's VAST tag text and extension object, plus a lazily created map for any
 * extra named values.
 */
package com.miterix.api.ads.sdk.nativead.response;

import java.util.HashMap;
import java.util.Map;

public class OpenRtbNativeAssetVideo {
    private String vasttag;
    private Ext ext;
    /**
     * Stays null until the first extra value is set, so the getter can return null.
     */
    private Map<String, Object> additionalProperties = null;

    public String getVast() {
        return vasttag;
    }

    public void setVast(String vasttag) {
        this.vasttag = vasttag;
    }

    public Ext getExt() {
        return ext;
    }

    public void setExt(Ext ext) {
        this.ext = ext;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        if (this.additionalProperties == null) {
            this.additionalProperties = new HashMap<String, Object>();
        }
        // A repeated name replaces the earlier value.
        this.additionalProperties.put(name, value);
    }
}
