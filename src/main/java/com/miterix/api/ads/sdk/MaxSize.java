/*
 * Holds a maximum width and height fixed at creation, and renders them as a maxSize text fragment.
 */
package com.miterix.api.ads.sdk;

final class MaxSize extends AdDescriptor
{
	private final int width;
	private final int height;

	private MaxSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	static MaxSize of(int width, int height)
	{
		return new MaxSize(width, height);
	}

	@Override
	final String describe()
	{
		// For example, of(1080, 1920) yields "maxSize: { width: 1080, height: 1920 }".
		return "maxSize: { width: " + width + ", height: " + height + " }";
	}
}
