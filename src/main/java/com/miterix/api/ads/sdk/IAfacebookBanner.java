/*
 * Serves a facebook banner through reflection, reaching the facebook ads library only by class and
 * method names at run time. load takes the placement id from the response's mediation parameters
 * and builds an AdView sized BANNER_320_50. It then installs a dynamic proxy for AdListener, whose
 * calls land in invoke, and starts loading. invoke turns facebook's loaded, clicked and error
 * events into BannerAdListener calls and records the serving, clicked and failed networks on the
 * config. Rectangle requests are refused, and invalidate detaches and destroys the view.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class IAfacebookBanner extends BannerAdBase implements InvocationHandler
{
	/**
	 * Static, so all instances share it. A response with no FB parameter keeps the id set by an
	 * earlier load.
	 */
	static String placementId  = null;
	Object        adView;
	Class<?>      listenerClass;
	Object        listenerProxy;
	
	private BannerAdListener callback;
	AdSpotConfig   adConfig;

	@Override
	protected void load(Context context, BannerAdListener callback, AdSpotConfig config, AdServerResponse responseData)
	{
		this.callback = callback;
		this.adConfig = config;
		
		// Both config and response must be present; otherwise the callback gets SDK_INTERNAL_ERROR
		// and no ad is requested.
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
		
		Field fbBannerField = null;
		Class<?> fbAdSizesClass = null;
		if (this.adConfig.getAdType() == InternalAdType.Banner)
		{
			try
			{
				// A missing class or field ends the load with SDK_INTERNAL_ERROR before any ad
				// view is built.
				fbAdSizesClass = Class.forName("com.facebook.ads.AdSize");
				
				// get the size field relevant for banner
				fbBannerField = fbAdSizesClass.getDeclaredField("BANNER_320_50");
			}
			catch (ClassNotFoundException e)
			{
				Logger.verbose("failed to get facebook's AdSize.BANNER_320_50 class");
				this.callback.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
				return;
			}
			catch (NoSuchFieldException e)
			{
				Logger.verbose("failed to get facebook's AdSize.BANNER_320_50 field");
				this.callback.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
				return;
			}

			Logger.debug("asking facebook for BANNER");
		}
		else if (this.adConfig.getAdType() == InternalAdType.Rectangle)
		{
			// Only the BANNER_320_50 size is requested here, so Rectangle requests fail at once
			// with SDK_INTERNAL_ERROR.
			Logger.warn("facebook doesn't support rectangle ads!");
			this.callback.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
			return;
		}

		try
		{
			// instantiate com.facebook.ads.AdView
			adView = Class.forName("com.facebook.ads.AdView").getConstructor(Context.class, String.class, fbAdSizesClass)
					.newInstance(context, placementId, fbBannerField.get(null));

			// create the proxy listener (a.k.a the ad network supplied listener)
			// to handle callbacks from the SDK
			listenerClass = Class.forName("com.facebook.ads.AdListener");
			// The proxy routes every AdListener method called on it to invoke on this object.
			listenerProxy = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] { listenerClass }, this);

			// set listener proxy to 'AdListener'
			new IAreflectionHandler.MethodInvoker(adView, "setAdListener").addArgument(listenerClass, listenerProxy).invoke();

			// call the load method (not calling this method will not trigger the ad to load)
			new IAreflectionHandler.MethodInvoker(adView, "loadAd").invoke();
		}
		catch (Exception e)
		{
			// Any reflection failure, from a missing class to an exception thrown by loadAd, is
			// reported once as SDK_INTERNAL_ERROR.
			Logger.debug("Handled Exception:");
			e.printStackTrace();
			Logger.debug("Could not request an ad from facebook using reflection!");
			this.callback.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
		}
	}

	@Override
	protected void invalidate()
	{
		if (adView != null)
		{
			// The view is detached from its parent before destroy. A destroy failure is only
			// logged, and adView is cleared either way.
			UrlUtils.removeFromParent((View) adView);

			try
			{
				new IAreflectionHandler.MethodInvoker(adView, "destroy").invoke();
			}
			catch (Exception e)
			{
				Logger.verbose("failed to execute facebook's destroy method");
			}
			
			adView = null;
		}
	}

	@Override
	protected void show()
	{
		Logger.debug("** facebook banner ad shown **");
	}

	// facebook listener callbacks arrive here through the reflection proxy
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		// Methods are matched by name only. Any other listener method does nothing and returns
		// null.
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
			Logger.debug("** facebook banner ad loaded successfully **");
			if (adConfig != null)
				adConfig.setServingNetwork("FB");
			
			// The first argument is the loaded ad, which is passed on as the banner view.
			callback.onAdLoaded((View)args[0]);
		}
		else if (method.getName().equals("onError"))
		{
			Logger.debug("** facebook banner ad failed to load **");
			if (adConfig != null)
			{
				// On error the serving network falls back to IA and FB is recorded as failed, then
				// NO_FILL is reported.
				adConfig.setServingNetwork("IA");
				adConfig.addFailedNetwork("FB");
			}

			// The second argument is the error object, and its message is only logged.
			Object facebookError = new IAreflectionHandler.MethodInvoker(args[1], "getErrorMessage").invoke();
			Logger.verbose("facebook error message: " + (String) facebookError);

			callback.onAdFailed(MiterixErrorCode.NO_FILL);
		}

		return null;
	}
	
}
