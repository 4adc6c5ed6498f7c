package com.miterix.api.ads.sdk;

import java.lang.reflect.Constructor;

final class AdapterLoader
{
	private static AdapterLoader instance = new AdapterLoader();

	static NativeAdBase loadAdapter(String name) throws Exception
	{
		// Throws if the class is absent, not a NativeAdBase subclass, or has no no-argument
		// constructor.
		Class<? extends NativeAdBase> adapter = Class.forName(name).asSubclass(NativeAdBase.class);
		Constructor<? extends NativeAdBase> cons = adapter.getDeclaredConstructor();
		// Lets a non-public constructor be called.
		cons.setAccessible(true);
		NativeAdBase instance = cons.newInstance();
		return instance;
	}
}
