/*
 * MRAID command that reads shouldUseCustomClose as a boolean from its parameters and passes it to
 * the web view controller's useCustomClose.
 */
package com.miterix.api.ads.sdk;

import java.util.Map;

final class CustomCloseCommand extends MraidCommand
{
	CustomCloseCommand(Map<String, String> map, IAmraidWebView iaMraidWebView)
	{
		super(map, iaMraidWebView);
	}

	@Override
	final void execute()
	{
		boolean shouldUseCustomClose = getBoolean("shouldUseCustomClose");
		mraidWebView.getMraidWebViewController().useCustomClose(shouldUseCustomClose);
	}
}
