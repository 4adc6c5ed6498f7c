/*
 * MRAID command that reads allowOrientationChange as a boolean and forceOrientation as a string
 * from its parameters, then hands both to the controller's setOrientationProperties.
 */
package com.miterix.api.ads.sdk;

import java.util.Map;

final class OrientationCommand extends MraidCommand
{
	OrientationCommand(Map<String, String> map, IAmraidWebView iaMraidWebView)
	{
		super(map, iaMraidWebView);
	}

	@Override
	final void execute()
	{
		boolean allowOrientationChange = getBoolean("allowOrientationChange");
		String forceOrientation = getString("forceOrientation");
		mraidWebView.getMraidWebViewController().setOrientationProperties(allowOrientationChange, forceOrientation);
	}
}
