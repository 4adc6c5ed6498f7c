package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Handles the interstitial's own callbacks through invoke(), since this object is the handler
 * behind the listener proxy, and it reaches the facebook library only by reflection.
 */
class IAfacebookInterstitial extends BannerAdBase implements InvocationHandler {
	/**
	 * Static, so every instance shares it. A response with no FB entry reuses the id from the last
	 * load that had one, or null if none has.
	 */
	private static String placementId;
	private Class listenerClass;
	private Object listenerProxy;
	private BannerAdListener listener;
	private Object ad;
	private AdSpotConfig config;

	@Override
	protected final void load(final Context context, final BannerAdListener networkBannerAdListener,
			final AdSpotConfig adSpotConfig, final AdServerResponse response) {
		listener = networkBannerAdListener;
		config = adSpotConfig;
		// The listener is stored first so that this early failure can still be reported through
		// it.
		if (config == null || response == null) {
			listener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
			return;
		}

		if (response.getNetworkParams() != null && response.getNetworkParams().get("FB") != null) {
			placementId = (String) response.getNetworkParams().get("FB");
		}

		// Use reflection to create a facebook interstitial ad
		try {
			// Loaded by name so this class does not need the facebook library at compile time. If
			// the library is missing, forName throws and the catch reports SDK_INTERNAL_ERROR.
			final Class res = Class.forName("com.facebook.ads.InterstitialAd");
			final Constructor res2 = res.getConstructor(Context.class, String.class);
			ad = res2.newInstance(context, placementId);
			// create a listener as a proxy
			listenerClass = Class.forName("com.facebook.ads.InterstitialAdListener");
			// Every callback of the listener interface lands in invoke() below. The listener must
			// be set before loadAd so that no load callback is missed.
			listenerProxy = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[] { listenerClass }, this);
			// add the listener to the interstitial
			final IAreflectionHandler.MethodInvoker invoker1 = new IAreflectionHandler.MethodInvoker(ad, "setAdListener");
			invoker1.addArgument(listenerClass, listenerProxy);
			invoker1.invoke();
			// load the ad
			final IAreflectionHandler.MethodInvoker invoker2 = new IAreflectionHandler.MethodInvoker(ad, "loadAd");
			invoker2.invoke();
		} catch (final Exception e) {
			Logger.debug("Handled Exception:");
			e.printStackTrace();
			Logger.debug("Could not request an ad from facebook using reflection!");
			listener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
		}

	}

	@Override
	protected final void show() {
		try {
			// Does nothing after destroy() or a failed load.
			if (ad == null) {
				return;
			}
			Object facebookResult = new IAreflectionHandler.MethodInvoker(ad, "isAdLoaded").invoke();
			// A null or false result means the ad is not ready. This returns after logging and
			// does not notify the listener, so the caller may call show() again.
			if (facebookResult != null && (Boolean) facebookResult) {
			} else {
				Logger.info("facebook ad is not ready yet and still loading. Please try again.");
				return;
			}
			new IAreflectionHandler.MethodInvoker(ad, "show").invoke();
		}

		catch (final Exception e) {
			Logger.error("Handled Exception:");
			e.printStackTrace();
			Logger.debug("Could not show facebook Interstitial ad using reflection!");
			listener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
		}

	}

	@Override
	protected final void invalidate() {
		if (ad != null) {
			try {
				final IAreflectionHandler.MethodInvoker adsClearMethod = new IAreflectionHandler.MethodInvoker(ad, "destroy");
				adsClearMethod.invoke();
			} catch (final Exception e) {
				Logger.error("failed to execute facebook's destroy method");
			}
			// Cleared even if destroy throws, so a later show() returns early.
			ad = null;
		}
	}

	@Override
	public Object invoke(final Object oProxy, final Method oMethod, final Object[] oArgs) throws Throwable {
		if (oMethod.getName().equals("onAdClicked")) {
			// click event
			Logger.debug("** facebook banner ad clicked **");
			if (config != null) {
				config.reportAdClick("FB");
			}
			listener.onAdClicked();
		} else if (oMethod.getName().equals("onAdLoaded")) {

			// Used when the ad turns out not to be loaded even though onAdLoaded fired.
			final MiterixErrorCode initialErrorCode = MiterixErrorCode.CONNECTION_ERROR;
			final IAfacebookInterstitial owner = this;
			try {
				final Object facebookResult = new IAreflectionHandler.MethodInvoker(owner.ad, "isAdLoaded").invoke();
				if (facebookResult != null && (Boolean) facebookResult) {
					// success
					Logger.debug("** Facebook interstitial ad loaded successfully **");
					if (owner.config != null) {
						owner.config.setServingNetwork("FB");
					}
					// An interstitial has no view to hand over.
					owner.listener.onAdLoaded((View) null);
				} else {
					Logger.debug("** Facebook interstitial ad failed to load **");
					if (owner.config != null) {
						owner.config.setServingNetwork("IA");
						owner.config.markNetworkFailed("FB");
					}
					owner.listener.onAdFailed(initialErrorCode);
				}
			} catch (final Exception e) {
				Logger.error("Handled Exception:");
				e.printStackTrace();
				Logger.debug("Could not check if Facebook ad is available using reflection!");
				owner.listener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
			}

		} else if (oMethod.getName().equals("onError")) {
			// error
			Logger.debug("** facebook banner ad failed to load **");
			if (config != null) {
				config.setServingNetwork("IA");
				config.markNetworkFailed("FB");
			}
			// The second callback argument is the error object; the first is the ad.
			final Object facebookError = new IAreflectionHandler.MethodInvoker(oArgs[1], "getErrorMessage").invoke();
			Logger.error("facebook error message: " + (String) facebookError);

			// Every facebook error is reported as NO_FILL, whatever its message.
			listener.onAdFailed(MiterixErrorCode.NO_FILL);

		} else if (oMethod.getName().equals("onInterstitialDisplayed")) {
			Logger.debug("** facebook interstitila ad shown **");
			listener.onAdShown();
		} else if (oMethod.getName().equals("onInterstitialDismissed")) {
			Logger.debug("** facebook interstitial ad dismissed **");
			listener.onAdDismissed();
		}

		return null;
	}

}
