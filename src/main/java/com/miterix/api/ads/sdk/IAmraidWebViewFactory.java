/*
 * Builds IAmraidWebView objects through one shared static factory instance, so replacing that
 * instance changes how both createInstance overloads build views. Each build first constructs the
 * view with its placement type, then initializes it with the expand and close-button modes.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;

class IAmraidWebViewFactory
{
	@Deprecated
	public static void setInstance(IAmraidWebViewFactory fact)
	{
		// Takes effect for every later createInstance call; views built before the replacement are
		// unaffected.
		instance = fact;
	}

	/**
	 * A replaced instance, a subclass, may build the views its own way.
	 */
	protected static IAmraidWebViewFactory instance = new IAmraidWebViewFactory();

	/**
	 * Just create an instance (inline placement, expand enabled, ad controlled close button)
	 */
	static IAmraidWebView createInstance(Context context, AdSpotConfig bannerSpotConfig)
	{
		// Goes through the shared instance, so a replaced factory also builds these default views.
		IAmraidWebView iAmraidWebView = instance.createInstanceInternally(context, bannerSpotConfig, IAmraidWebView.ExpandMode.ENABLED,
				IAmraidWebView.NativeCloseButtonMode.AD_CONTROLLED, IAmraidWebView.MraidPlacementType.INLINE);
		return iAmraidWebView;
	}


	static IAmraidWebView createInstance(Context context, AdSpotConfig bannerSpotConfig, IAmraidWebView.ExpandMode expandMode,
			IAmraidWebView.NativeCloseButtonMode nativeCloseButtonMode, IAmraidWebView.MraidPlacementType placementType)
	{
		// Same path as the default overload, but with every mode chosen by the caller.
		IAmraidWebView iAmraidWebView = instance.createInstanceInternally(context, bannerSpotConfig, expandMode,
				nativeCloseButtonMode, placementType);
		return iAmraidWebView;
	}

	/**
	 * Set up the instance
	 */
	protected IAmraidWebView createInstanceInternally(Context context, AdSpotConfig bannerSpotConfig, IAmraidWebView.ExpandMode expandMode,
			IAmraidWebView.NativeCloseButtonMode nativeCloseButtonMode, IAmraidWebView.MraidPlacementType placementType)
	{
		IAmraidWebView iAmraidWebView = new IAmraidWebView(context, bannerSpotConfig, placementType);
		// Must follow construction, since the constructor only receives the placement type and the
		// expand and close-button modes are handed over here.
		iAmraidWebView.initialize(expandMode, nativeCloseButtonMode);
		return iAmraidWebView;
	}
}
