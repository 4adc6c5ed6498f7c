package com.miterix.api.ads.sdk.nativead.response;

// Model for the base and root of the Open RTB schema.
public class OpenRtbNativeSchemaResponseV10 {

    /**
     * Leading underscore because native is a Java keyword; null until set.
     */
    private OpenRtbNativeResponse _native;

    /**
     * Native ad response object.
     *
     * @return native
     */
    public OpenRtbNativeResponse getNative() {
        return _native;
    }

    public void setNative(OpenRtbNativeResponse _native) {
        this._native = _native;
    }

}
