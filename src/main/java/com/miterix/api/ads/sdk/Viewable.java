/*
 * Holds one viewability flag, fixed at creation, and renders it as "viewable: true" or "viewable:
 * false".
 */
package com.miterix.api.ads.sdk;

final class Viewable extends AdDescriptor
{
	private final boolean viewable;

	private Viewable(boolean viewable)
	{
		this.viewable = viewable;
	}

	static Viewable of(boolean viewable)
	{
		return new Viewable(viewable);
	}

	@Override
	final String describe()
	{
		return "viewable: " + (viewable ? "true" : "false");
	}
}
