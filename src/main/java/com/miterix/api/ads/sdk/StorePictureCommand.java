/*
 * MRAID command that takes an image URL from the uri parameter and asks the controller to show a
 * download alert for it; every placement type accepts it.
 */
package com.miterix.api.ads.sdk;

import java.util.Map;

final class StorePictureCommand extends MraidCommand
{
	public StorePictureCommand(Map<String, String> map, IAmraidWebView iaMraidWebView)
	{
		super(map, iaMraidWebView);
	}

	@Override
	final void execute()
	{
		String imageUrl = getString("uri");
		// Validation 
		if (imageUrl == null || "".equals(imageUrl))
		{
			// A null or empty uri fires a STORE_PICTURE error event and logs it, returning before
			// any alert.
			mraidWebView.fireErrorEvent(IAmraidActionFactory.MraidJavascriptCommand.STORE_PICTURE, "Image can't be stored with null or empty URL");
			Logger.log("Mraid Store Picture -Invalid URI ");
			return;
		}

		mraidWebView.getMraidWebViewController().displayDownloadImageAlert(imageUrl);

	}

	@Override
	protected final boolean isPlacementSupported(IAmraidWebView.MraidPlacementType placementType)
	{
		return true;
	}

}
