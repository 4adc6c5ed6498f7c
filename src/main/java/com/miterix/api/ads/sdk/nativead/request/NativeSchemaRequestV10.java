package com.miterix.api.ads.sdk.nativead.request;

import com.google.gson.annotations.SerializedName;

public class NativeSchemaRequestV10
{
	/**
	 * The field is named with an underscore because native is a Java keyword.
	 */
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
