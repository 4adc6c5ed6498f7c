/*
 * Loads an MRAID interstitial into an IAmraidWebView and reports its life cycle through the
 * BannerAdListener given to load. load checks the response, builds the web view, may swap the
 * markup for a local asset file, installs a listener and then loads the HTML. The listener relays
 * ready, failure, click, external-app and internal-browser events, and it sends click tracking.
 * Together with visibility changes, it drives a one-time appearance notice, so onAdShown fires
 * once, when the page is both ready and visible. invalidate detaches the listener and destroys the
 * web view.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

class IAelementaryInterstitialBanner extends BannerAdBase
{

	Object pendingA;
	Object pendingB;

	BannerAdBase.BannerAdListener callback;
	AdSpotConfig adConfig;
	AdServerResponse adRequest;
	String statusText = "OK"; // assume 'ok' as the default status
	/**
	 * Set by onReady. Together with trackingPixelSent it gates sendTrackingPixelIfNeeded.
	 */
	boolean webViewLoaded = false;
	IAmraidWebView webView;
	static int counter = 1;
	boolean wasClosed = false;
	/**
	 * Becomes true after the first appearance notice, so later ready or visibility events repeat
	 * neither the notice nor onAdShown.
	 */
	boolean trackingPixelSent;

	@Override
	void load(Context context, BannerAdBase.BannerAdListener callback, AdSpotConfig adConfig, AdServerResponse adRequest)
	{
		this.callback = callback;
		this.adConfig = adConfig;
		this.adRequest = adRequest;
		if (null != adConfig)
		{
			if (!isValidResponse(adRequest))
			{
				this.callback.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
				return;
			}

			statusText = adRequest.getStatus();

			String response = adRequest.getAdContent();

			// Created before the debug-file check because readResponseFromFile reads assets
			// through this web view's context.
			webView = IAmraidWebViewFactory.createInstance(context,adConfig, IAmraidWebView.ExpandMode.DISABLED, IAmraidWebView.NativeCloseButtonMode.AD_CONTROLLED, IAmraidWebView.MraidPlacementType.INTERSTITIAL);
			// a configured file path replaces the server response with a local asset
			String filepath = DeviceSupport.getDebugResponseFile();
			// If the read fails, readResponseFromFile returns an empty string, and that string is
			// loaded in place of the server markup.
			if (!TextUtils.isEmpty(filepath)) {
				response = readResponseFromFile(filepath);
			}

			IAmraidWebView.WebViewListener listener = new IAmraidWebView.WebViewListener()
			{
				@Override
				public void onReady(IAbaseWebView view)
				{
					webViewLoaded = true;
					// Called here and on visibility changes, so the notice fires on whichever of
					// the two events arrives second.
					sendTrackingPixelIfNeeded();
					// On KitKat and newer, injects a script that widens the root element by one
					// pixel and restores its width in a zero-delay timeout, which makes the page
					// lay out again.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						webView.loadUrl("javascript:var forceReflow = function(elem){ elem = elem || document.documentElement; elem.style.zIndex = 2147483646; var width = elem.style.width, px = elem.offsetWidth+1; elem.style.width = px+'px'; setTimeout(function(){ elem.style.zIndex = 2147483646; elem.style.width = width; elem = null; }, 0); }; forceReflow(document.documentElement);");
					}
					IAelementaryInterstitialBanner.this.callback.onAdLoaded(webView);
				}

				//we currently won't be using this
				@Override
				public void onDismissed()
				{

				}

				@Override
				public void onClose(IAbaseWebView view, IAbaseWebView.IAviewState newViewState)
				{
					onDismissed();
				}

				@Override
				public void onFailure(IAbaseWebView view, MiterixErrorCode errorCode)
				{
					if (IAelementaryInterstitialBanner.this.callback != null)
					{
						IAelementaryInterstitialBanner.this.callback.onAdFailed(errorCode);
					}
					onDismissed();
				}

				@Override
				public void onClicked()
				{
					if (IAelementaryInterstitialBanner.this.callback != null)
					{
						IAelementaryInterstitialBanner.this.callback.onAdClicked();
					}
					// send tracking url if any
					AdServerResponse respData = IAelementaryInterstitialBanner.this.adConfig.getAdResponse();
					if (respData != null)
					{
						String trkUrl = respData.getClickTrackingUrl();
						if (null != trkUrl && trkUrl.trim().length() > 0)
						{
							new TrackingRequest(false).send(trkUrl);
						}
					}
				}

				@Override
				public void onAdWillOpenExternalApp()
				{
					if (IAelementaryInterstitialBanner.this.callback != null)
					{
						IAelementaryInterstitialBanner.this.callback.onAdWillOpenExternalApp();
					}
				}

				@Override
				public void onSuspiciousNoUserWebActionDetected(Object actionData)
				{
					// Hands the reported action to SuspiciousActionHandler, together with the
					// config and the response stored on it.
					SuspiciousActionHandler.handle(webView.getContext(), actionData, IAelementaryInterstitialBanner.this.adConfig, IAelementaryInterstitialBanner.this.adConfig.getAdResponse());
				}

				@Override
				public void onVisibilityChanged(boolean isVisible)
				{
					Logger.verbose("onVisibilityChanged called with " + isVisible);
					if (isVisible)
						sendTrackingPixelIfNeeded();
				}

				@Override
				public void onInternalBrowserDismissed()
				{
					if (IAelementaryInterstitialBanner.this.callback != null)
					{
						IAelementaryInterstitialBanner.this.callback.onInternalBrowserDismissed();
					}
				}

			};

			webView.setListener(listener);
			webView.setOnCloseButtonStateChange(new IAmraidWebView.CloseButtonStateListener()
			{
				@Override
				public void onCloseButtonStateChange(IAmraidWebView view, boolean enabled)
				{
				}
			});
			// Loading starts only after the listener is set, so onReady and onFailure have a
			// listener to reach.
			webView.loadHtmlData((adConfig!=null) ? DeviceSupport.getBaseUrl() : null, response,DeviceSupport.getEncoding());
		}
		else
		{
			this.callback.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
		}
	}

	@Override
	void show()
	{
	}

	@Override
	void invalidate()
	{
		if (webView != null)
		{
			// The listener is removed before destroy, so the destroyed web view no longer holds
			// this adapter's listener.
			clearListener();
			webView.destroy();
			pendingA = null;
			pendingB = null;
		}
	}

	boolean isValidResponse(AdServerResponse adRequest)
	{
		boolean validResponse = true;
		if (null == adRequest || UrlUtils.isEmpty(adRequest.getAdContent()))
		{
			validResponse = false;
		}
		return validResponse;
	}

	void clearListener()
	{
		webView.setListener(null);
	}

    private void sendTrackingPixelIfNeeded()
    {
        Logger.verbose("sendTrackingPixelIfNeeded called itps = " + trackingPixelSent + " wvl = " + webViewLoaded + " mrwbv = " + webView.getIsVisible());
        // All three conditions must hold: not yet sent, page ready and view visible. For example,
        // visible but not ready does nothing until onReady calls again.
        if (!trackingPixelSent && webViewLoaded && webView.getIsVisible())
        {
            Logger.verbose("This is the first time so isTrackingPixelSent is false and will be set to true");
            // Tells the page it has appeared by loading the WEB_VIEW_DID_APPEAR JavaScript URL.
            webView.loadUrl(IAJavaScriptWebViewCallbacks.WEB_VIEW_DID_APPEAR.getUrl());

            trackingPixelSent = true;

            if (null != callback)
            {
                callback.onAdShown();
            }
        }
    }

	/**
	 * Reads the named file from the app's assets through the web view's context, so webView must
	 * already be set. Any IOException is logged and an empty string is returned.
	 */
	String readResponseFromFile(String filepath)
	{
		Logger.debug("Try to read response from file: " + filepath);
		String response = "";
		AssetManager assetManager = webView.getContext().getAssets();
		try {
			InputStream inputStream = assetManager.open(filepath);
			response = UrlUtils.readStream(inputStream);
		} catch (IOException e) {
			Logger.debug("Could not read response from file");
			Logger.verbose(UrlUtils.getStackTrace(e));
		}
		return response;
	}

}
