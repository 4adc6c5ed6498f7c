package com.miterix.api.ads.sdk;

import java.util.Map;

/**
 * Handles the resize command, which only an inline placement may make.
 */
final class ResizeCommand extends MraidCommand
{
	ResizeCommand(Map<String, String> map, IAmraidWebView iaMraidWebView)
	{
		super(map, iaMraidWebView);
	}

	@Override
	final void execute()
	{
		int w = getInt("w");
		int h = getInt("h");
		int offsetX = getInt("offsetX");
		int offsetY = getInt("offsetY");
		boolean allowOffscreen = getBoolean("allowOffscreen");
		String position = getString("customClosePosition");
		// A width or height of zero or less falls back to the controller's screen dimension.
		if (w <= 0)
		{
			w = mraidWebView.getMraidWebViewController().mScreenWidth;
		}
		if (h <= 0)
		{
			h = mraidWebView.getMraidWebViewController().mScreenHeight;
		}

		mraidWebView.getMraidWebViewController().resize(w, h, offsetX, offsetY, allowOffscreen, position);
	}

	@Override
	protected final boolean isPlacementSupported(IAmraidWebView.MraidPlacementType placementType)
	{
		// Interstitial is always refused here; inline and other placement types reach the base
		// check.
		switch (placementType)
		{
		case INLINE:
			return super.isPlacementSupported(placementType);
		case INTERSTITIAL:
			return false;
		default:
			return super.isPlacementSupported(placementType);
		}
	}
}
