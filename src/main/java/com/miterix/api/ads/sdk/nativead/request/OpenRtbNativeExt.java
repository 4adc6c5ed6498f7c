/*
 * Holds free-form extension properties as a map that is created on the first setAdditionalProperty
 * call.
 */
package com.miterix.api.ads.sdk.nativead.request;

import java.util.HashMap;
import java.util.Map;

public class OpenRtbNativeExt
{
	private Map<String, Object> additionalProperties;

	/**
	 * Returns null until a property has been set.
	 */
	public Map<String, Object> getAdditionalProperties()
	{
		return additionalProperties;
	}

	public void setAdditionalProperty(String key, Object val)
	{
		if(additionalProperties == null)
		{
			additionalProperties = new HashMap<String, Object>();
		}
		// A repeated key replaces the earlier value.
		additionalProperties.put(key, val);
	}
}
