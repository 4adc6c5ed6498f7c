/*
 * Loads and shows a facebook interstitial entirely through reflection, reaching InterstitialAd and
 * InterstitialAdListener by name at run time. load reads the placement id from the response's
 * mediation parameters, creates the ad, installs a dynamic proxy whose listener calls land in
 * invoke, and starts loading. invoke confirms a load with isAdLoaded before reporting it, forwards
 * click, display and dismissal, and records the serving and failed networks on the config. show()
 * displays the ad only once isAdLoaded reports true, and invalidate destroys it.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class IAfacebookInterstitial extends BannerAdBase implements InvocationHandler
{
	/**
	 * Static, so all instances share it. It keeps the value from an earlier load when a response
	 * has no FB parameter.
	 */
	static String placementId  = null;
	Object        adObject;
	Class<?>      listenerClass;
	Object        listenerProxy;
	
	private BannerAdListener callback;
	AdSpotConfig   adConfig;

	@Override
	protected void load(Context context, BannerAdListener callback, AdSpotConfig config, AdServerResponse responseData)
	{
		this.callback = callback;
		this.adConfig = config;
		// A missing config or response ends the load with SDK_INTERNAL_ERROR before any facebook
		// class is touched.
		if ((null == this.adConfig) || (null == responseData))
		{
			this.callback.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
			return;
		}

		// get the facebook placement id
		if ((null != responseData.getMediationParams()) && (null != responseData.getMediationParams().get("FB")))
		{
			placementId = (String) responseData.getMediationParams().get("FB");
		}
		
		// Use reflection to create a facebook interstitial ad
		try
		{
			// Loaded by name so this class does not need the facebook library at compile time. If
			// the library is missing, forName throws and the catch reports SDK_INTERNAL_ERROR.
			// instantiate com.facebook.ads.InterstitialAd
			adObject = Class.forName("com.facebook.ads.InterstitialAd").getConstructor(Context.class, String.class)
					.newInstance(context, placementId);

			// create the proxy listener (a.k.a the ad network supplied listener)
			// to handle callbacks from the SDK
			listenerClass = Class.forName("com.facebook.ads.InterstitialAdListener");
			// Every InterstitialAdListener call on the proxy is routed to invoke below.
			listenerProxy = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] { listenerClass }, this);

			// set listener proxy to 'InterstitialAdListener'
			new IAreflectionHandler.MethodInvoker(adObject, "setAdListener").addArgument(listenerClass, listenerProxy).invoke();

			// call the load method (not calling this method will not trigger the ad to load)
			new IAreflectionHandler.MethodInvoker(adObject, "loadAd").invoke();
		}
		catch (Exception e)
		{
			Logger.debug("Handled Exception:");
			e.printStackTrace();
			Logger.debug("Could not request an ad from facebook using reflection!");
			this.callback.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
		}
	}

	@Override
	protected void show()
	{
		try
		{
			if (adObject != null)
			{
				// show() needs a prior successful load. If isAdLoaded returns null or false, it
				// only logs and no callback fires.
				Object resp = new IAreflectionHandler.MethodInvoker(adObject, "isAdLoaded").invoke();
				if ((null != resp) && (Boolean)resp)
				{
					new IAreflectionHandler.MethodInvoker(adObject, "show").invoke();
				}
				else
				{
					Logger.debug("facebook ad is not ready yet and still loading. Please try again.");
				}
			}
		}
		catch (Exception e)
		{
			Logger.verbose("Handled Exception:");
			e.printStackTrace();
			Logger.debug("Could not show facebook Interstitial ad using reflection!");
			// Reflection failures while checking or showing are reported as SDK_INTERNAL_ERROR.
			callback.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
		}
	}

	@Override
	protected void invalidate()
	{
		if (adObject != null)
		{
			try
			{
				// A failing destroy is only logged. adObject is cleared either way, so a later
				// show() does nothing.
				new IAreflectionHandler.MethodInvoker(adObject, "destroy").invoke();
			}
			catch (Exception e)
			{
				Logger.verbose("failed to execute facebook's destroy method");
			}
			
			adObject = null;
		}
	}

	// facebook listener callbacks arrive here through the reflection proxy
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		// Dispatch is by method name. Listener methods not listed here are ignored, and every call
		// returns null.
		if (method.getName().equals("onAdClicked"))
		{
			// click event
			Logger.debug("** facebook banner ad clicked **");

			if (adConfig != null)
				adConfig.setClickedNetwork("FB");
			
			callback.onAdClicked();
		}
		else if (method.getName().equals("onAdLoaded"))
		{
			// The load is confirmed through isAdLoaded. If facebook signals loaded but the check
			// says otherwise, the failure is reported as CONNECTION_ERROR.
			checkLoadState(MiterixErrorCode.CONNECTION_ERROR);
		}
		else if (method.getName().equals("onError"))
		{
			// error
			Logger.debug("** facebook banner ad failed to load **");
			if (adConfig != null)
			{
				adConfig.setServingNetwork("IA");
				adConfig.addFailedNetwork("FB");
			}

			// args[1] is the error object. Its message is only logged, and the callback always
			// receives NO_FILL.
			Object facebookError = new IAreflectionHandler.MethodInvoker(args[1], "getErrorMessage").invoke();
			Logger.verbose("facebook error message: " + (String) facebookError);

			callback.onAdFailed(MiterixErrorCode.NO_FILL);
		}
		else if (method.getName().equals("onInterstitialDisplayed"))
		{
			Logger.debug("** facebook interstitila ad shown **");
			// Display and dismissal map straight to onAdShown and onAdDismissed.
			callback.onAdShown();
		}
		else if (method.getName().equals("onInterstitialDismissed"))
		{
			Logger.debug("** facebook interstitial ad dismissed **");
			callback.onAdDismissed();
		}

		return null;
	}
	
	/**
	 * Reads isAdLoaded from the ad. True sets FB as the serving network and reports onAdLoaded.
	 * Null or false falls back to IA, marks FB as failed and reports the given error. A reflection
	 * failure reports SDK_INTERNAL_ERROR.
	 */
	private void checkLoadState(MiterixErrorCode error)
	{
		try
		{
			Object resp = new IAreflectionHandler.MethodInvoker(adObject, "isAdLoaded").invoke();
			if ((null != resp) && (Boolean)resp)
			{
				// success
				Logger.debug("** Facebook interstitial ad loaded successfully **");

				if (adConfig != null)
					adConfig.setServingNetwork("FB");

				// No view is passed; the ad is displayed later through show().
				callback.onAdLoaded(null);
			}
			else
			{
				Logger.debug("** Facebook interstitial ad failed to load **");
				
				if (adConfig != null)
				{
					adConfig.setServingNetwork("IA");
					adConfig.addFailedNetwork("FB");
				}

				callback.onAdFailed(error);
			}
		}
		catch (Exception e)
		{
			Logger.verbose("Handled Exception:");
			e.printStackTrace();
			Logger.debug("Could not check if Facebook ad is available using reflection!");
			callback.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
		}
	}
	
}
