package com.miterix.api.ads.sdk.nativead.request;

import com.google.gson.annotations.SerializedName;

public class NativeSchemaRequestV10
{
	@SerializedName("native")
	private OpenRtbNativeRoot _native;

	public OpenRtbNativeRoot getNative()
	{
		return _native;
	}

	public void setNative(OpenRtbNativeRoot _native)
	{
		this._native = _native;
	}
	
	
}
