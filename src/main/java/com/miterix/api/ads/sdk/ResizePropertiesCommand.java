/*
 * MRAID command that reads none of its parameters and only calls the controller's
 * setResizeProperties.
 */
package com.miterix.api.ads.sdk;

import java.util.Map;

final class ResizePropertiesCommand extends MraidCommand
{
	ResizePropertiesCommand(Map<String, String> map, IAmraidWebView iaMraidWebView)
	{
		super(map, iaMraidWebView);
	}

	@Override
	final void execute()
	{
		mraidWebView.getMraidWebViewController().setResizeProperties();
	}
}
