/*
 * Holds an ad's width and height, fixed at creation through of, and renders them as a text
 * fragment.
 */
package com.miterix.api.ads.sdk;

final class AdSize extends AdDescriptor
{
	private final int width;
	private final int height;

	private AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	static AdSize of(int width, int height)
	{
		return new AdSize(width, height);
	}

	@Override
	final String describe()
	{
		// For example, of(320, 50) yields "adSize: { width: 320, height: 50 }".
		return "adSize: { width: " + width + ", height: " + height + " }";
	}
}
