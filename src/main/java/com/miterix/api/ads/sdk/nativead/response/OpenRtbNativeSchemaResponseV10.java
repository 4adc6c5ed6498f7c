/*
 * Wraps the root-level native response object, with a lazily created map for extra named values.
 */
package com.miterix.api.ads.sdk.nativead.response;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

// Model for the base and root of the Open RTB schema.
public class OpenRtbNativeSchemaResponseV10 {
    /**
     * Gson maps the JSON key "native" here because native is a reserved Java keyword and cannot be
     * a field name.
     */
    @SerializedName("native")
    private OpenRtbNativeResponse _native;
    private Map<String, Object> additionalProperties = null;

    public OpenRtbNativeResponse getNative() {
        return _native;
    }

    public void setNative(OpenRtbNativeResponse anative) {
        this._native = anative;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        // Created on first use; a repeated name overwrites the previous value.
        if (this.additionalProperties == null) {
            this.additionalProperties = new HashMap<String, Object>();
        }
        this.additionalProperties.put(name, value);
    }
}
