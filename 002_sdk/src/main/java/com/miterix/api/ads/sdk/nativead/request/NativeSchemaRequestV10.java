package com.miterix.api.ads.sdk.nativead.request;

public class NativeSchemaRequestV10 {

    /**
     * The field is named with an underscore because native is a Java keyword. The builder's naming
     * strategy writes "_native" as "native".
     */
    private OpenRtbNativeRoot _native;

    public OpenRtbNativeRoot getNative() {
        return _native;
    }

    public void setNative(OpenRtbNativeRoot _native) {
        this._native = _native;
    }
}
