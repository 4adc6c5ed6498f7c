package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

import com.miterix.api.ads.sdk.data.NativeAssetIdGeneration;
import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeImageAssetType;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponse;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseAsset;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns facebook's native ad into an MiterixNativeAdData built from an OpenRTB native
 * response, so it is served like any other native ad. Callbacks arrive in invoke() through the
 * listener proxy.
 */
class IAfacebookNative extends NativeAdBase implements InvocationHandler {
	/**
	 * Static and shared by all instances. It is only overwritten when the config has an id, so a
	 * config without one reuses the previous id.
	 */
	private static String placementId;
	private Class listenerClass;
	private Object listenerProxy;
	NativeAdListener listener;
	private Object nativeAd;
	AdSpotConfig config;
	MiterixNativeAdData adData;
	private MiterixNativeAdData.ImageLoadListener imageListener;

	@Override
	protected final void load(final Context context, final NativeAdListener networkNativeAdListener, final AdSpotConfig adSpotConfig,
			final AdServerResponse response) {
		listener = networkNativeAdListener;
		config = adSpotConfig;
		// The listener is stored first so that this failure can be reported.
		if (config == null || response == null) {
			listener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
			return;
		}

		if (config.getFacebookPlacementId() != null) {
			placementId = config.getFacebookPlacementId();
		}

		Logger.info("asking facebook for NATIVE");
		// Use reflection to create a facebook native ad
		try {
			final Class res = Class.forName("com.facebook.ads.NativeAd");
			final Constructor res2 = res.getConstructor(Context.class, String.class);
			nativeAd = res2.newInstance(context, placementId);

			// create a listener as a proxy
			listenerClass = Class.forName("com.facebook.ads.AdListener");
			// The proxy routes every AdListener callback to invoke(). It is set before loadAd so
			// that no callback is missed.
			listenerProxy = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[] { listenerClass }, this);
			// add the listener to the native ad
			final IAreflectionHandler.MethodInvoker invoker1 = new IAreflectionHandler.MethodInvoker(nativeAd, "setAdListener");
			invoker1.addArgument(listenerClass, listenerProxy);
			invoker1.invoke();
			// load the ad
			final IAreflectionHandler.MethodInvoker invoker2 = new IAreflectionHandler.MethodInvoker(nativeAd, "loadAd");
			invoker2.invoke();
		} catch (final Exception e) {
			Logger.debug("Handled Exception:");
			e.printStackTrace();
			Logger.debug("Could not request an ad from facebook using reflection!");
			listener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
		}

	}

	@Override
	protected final void invalidate() {
		if (nativeAd != null) {
			try {
				final IAreflectionHandler.MethodInvoker adsClearMethod = new IAreflectionHandler.MethodInvoker(nativeAd, "destroy");
				adsClearMethod.invoke();
			} catch (final Exception e) {
				Logger.error("failed to execute facebook's destroy method");
			}
			nativeAd = null;

			// Both fields are set together in onAdLoaded, so adData is destroyed only once image
			// loading has started.
			if (imageListener != null && adData != null) {
				adData.destroy();
				imageListener = null;
				adData = null;
			}
		}
	}

	@Override
	public Object invoke(final Object oProxy, final Method oMethod, final Object[] oArgs) throws Throwable {
		if (oMethod.getName().equals("onAdClicked")) {
			// click event
			Logger.debug("** facebook native ad clicked **");
			if (config != null) {
				config.reportAdClick("FB");
			}
			listener.onAdClicked();
		} else if (oMethod.getName().equals("onAdLoaded")) {
			final Object facebookResult = new IAreflectionHandler.MethodInvoker(nativeAd, "isAdLoaded").invoke();
			if (facebookResult != null && (Boolean) facebookResult) {

				Logger.debug("** facebook banner ad loaded successfully **");

				AdResponse response = new AdResponse();
				OpenRtbNativeResponse nativeResponse = new OpenRtbNativeResponse();
				response.nativeResponse = nativeResponse;

				adData = new MiterixNativeAdData("facebook", response);

				// The impression is counted when the ad is shown, not when it loads.
				adData.setReportImpressionOnShow(true);

				// set title
				final Object title = new IAreflectionHandler.MethodInvoker(nativeAd, "getAdTitle").invoke();
				nativeResponse.addTitleAsset(NativeAssetIdGeneration.getTitleAssetId(), (String) title);

				// set description
				final Object description = new IAreflectionHandler.MethodInvoker(nativeAd, "getAdBody").invoke();
				nativeResponse.addDataAsset(
						NativeAssetIdGeneration.getDataAssetId(MiterixNativeDataAssetType.DESCRIPTION),
						(String) description);

				// set cta
				final Object ctaText = new IAreflectionHandler.MethodInvoker(nativeAd, "getAdCallToAction").invoke();
				nativeResponse.addDataAsset(NativeAssetIdGeneration.getDataAssetId(MiterixNativeDataAssetType.CTA_TEXT),
						(String) ctaText);

				// set rating
				final Object starRating = new IAreflectionHandler.MethodInvoker(nativeAd, "getAdStarRating").invoke();
				// Star rating is optional. Value and scale come back as Double. The scale is
				// truncated to int and the value narrowed to float, so a 4.5 rating on a 5.0 scale
				// becomes scale 5, rating 4.5f.
				if (starRating != null) {
					Object rating = new IAreflectionHandler.MethodInvoker(starRating, "getValue").invoke();
					Object scale = new IAreflectionHandler.MethodInvoker(starRating, "getScale").invoke();
					adData.setRatingData(((Double) scale).intValue(), ((Double) rating).floatValue());
				}

				// set social context
				final Object socialContext = new IAreflectionHandler.MethodInvoker(nativeAd, "getAdSocialContext").invoke();
				nativeResponse.addDataAsset(NativeAssetIdGeneration.getDataAssetId(MiterixNativeDataAssetType.SOCIAL_CONTEXT),
						(String) socialContext);

				// set Icon
				final Object iconObj = new IAreflectionHandler.MethodInvoker(nativeAd, "getAdIcon").invoke();
				final Object iconUrl = new IAreflectionHandler.MethodInvoker(iconObj, "getUrl").invoke();
				nativeResponse.addImageAsset(NativeAssetIdGeneration.getImageAssetId(MiterixNativeImageAssetType.ICON),
						(String) iconUrl);

				// set cover Image
				final Object coverImageObj = new IAreflectionHandler.MethodInvoker(nativeAd, "getAdCoverImage").invoke();
				final Object coverImageUrl = new IAreflectionHandler.MethodInvoker(coverImageObj, "getUrl").invoke();
				nativeResponse.addImageAsset(NativeAssetIdGeneration.getImageAssetId(MiterixNativeImageAssetType.LARGE_MAIN),
						(String) coverImageUrl);

				final IAfacebookNative owner = this;
				// The ad is reported loaded only after all images finish. Any single image that
				// fails reports NO_FILL.
				imageListener = new MiterixNativeAdData.ImageLoadListener() {

					@Override
					public void onImageLoaded(MiterixNativeAdData.LoadedImageAsset loadedImageAsset) {
					}

					@Override
					public void onImageFailed(MiterixNativeAdData.LoadedImageAsset loadedImageAsset) {
						owner.reportNoFill();
					}

					@Override
					public void onAllImagesFinished() {

						if (owner.config != null) {
							owner.config.setServingNetwork("FB");
						}

						owner.listener.onAdLoaded(owner.adData);
					}
				};

				// Same object as the adData field, which was assigned above.
				owner.adData.startImageLoading(owner.imageListener);

			} else {
				Logger.debug("** Facebook interstitial ad failed to load **");
				reportNoFill();
			}

		} else if (oMethod.getName().equals("onError")) {
			// error
			Logger.debug("** facebook banner ad failed to load **");
			if (config != null) {
				config.setServingNetwork("IA");
				config.markNetworkFailed("FB");
			}
			final Object facebookError = new IAreflectionHandler.MethodInvoker(oArgs[1], "getErrorMessage").invoke();
			Logger.error("facebook error message: " + (String) facebookError);

			listener.onAdFailed(MiterixErrorCode.NO_FILL);

		}

		return null;
	}

	/**
	 * Marks FB as failed and IA as the serving network, then reports NO_FILL. This is used both
	 * when isAdLoaded is false and when an image fails.
	 */
	final void reportNoFill() {
		if (config != null) {
			config.setServingNetwork("IA");
			config.markNetworkFailed("FB");
		}
		listener.onAdFailed(MiterixErrorCode.NO_FILL);
	}

	/**
	 * Every view in the map is registered as clickable, with nativeAdView as the ad's root view.
	 */
	@Override
	final void bindView(View nativeAdView, Map<View, OpenRtbNativeResponseAsset> interactableViews) {
		final List<View> clickableViews = new ArrayList<View>();

		for (View view : interactableViews.keySet()) {
			clickableViews.add(view);
		}

		try {
			final IAreflectionHandler.MethodInvoker invoker1 = new IAreflectionHandler.MethodInvoker(nativeAd, "registerViewForInteraction");
			// The declared parameter types are given explicitly, so the method is looked up with
			// View and List rather than the runtime ArrayList class.
			invoker1.addArgument(View.class, nativeAdView);
			invoker1.addArgument(List.class, clickableViews);
			invoker1.invoke();
		} catch (Exception e) {
			Logger.warning("facebook prepareImpression failed. Reflection issue?");
			e.printStackTrace();
		}
	}

}
