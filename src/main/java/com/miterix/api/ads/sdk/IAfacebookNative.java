package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

import com.miterix.api.ads.sdk.data.NativeAssetIdGeneration;
import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeImageAssetType;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponse;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseAsset;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Facebook native adapter. It copies NativeAd fields into an OpenRTB native response wrapped in
 * MiterixNativeAdData. The listener hears onAdLoaded only after every image has finished
 * loading.
 */
class IAfacebookNative extends NativeAdapter implements InvocationHandler
{
	/**
	 * Static and shared by all instances. Unlike the banner and interstitial adapters, it is taken
	 * from adConfig rather than from the mediation params.
	 */
	static String placementId  = null;
	Object        adObject;
	Class<?>      listenerClass;
	Object        listenerProxy;
    private NativeAdapterListener       listener;
	
	AdSpotConfig adConfig;
	MiterixNativeAdData             nativeAdData;
    private MiterixNativeAdData.ImageAssetListener          nativeAdListener;

	@Override
	protected void load(Context context, NativeAdapterListener requestCallback, AdSpotConfig config, AdServerResponse responseData)
	{
        this.listener = requestCallback;
		this.adConfig = config;
		// The listener is stored first so that this failure can be reported.
		if ((null == this.adConfig) || (null == responseData))
		{
            this.listener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
			return;
		}

		// A null placement id on the config keeps the value left by an earlier load.
		if (this.adConfig.getFacebookPlacementId() != null)
		{
			placementId = this.adConfig.getFacebookPlacementId();
		}

		Logger.debug("asking facebook for NATIVE");
		// Use reflection to create a facebook native ad
		try
		{
			// instantiate com.facebook.ads.NativeAd
			adObject = Class.forName("com.facebook.ads.NativeAd").getConstructor(Context.class, String.class).newInstance(context, placementId);

			// create the proxy listener (a.k.a the ad network supplied listener)
			// to handle callbacks from the SDK
			listenerClass = Class.forName("com.facebook.ads.AdListener");
			// The proxy routes every AdListener callback to invoke(). It is set before loadAd so
			// that no callback is missed.
			listenerProxy = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] { listenerClass }, this);

			// set listener proxy to 'AdListener'
			new IAreflectionHandler.MethodInvoker(adObject, "setAdListener").addArgument(listenerClass, listenerProxy).invoke();

			// call the load method (not calling this method will not trigger the ad to load)
			new IAreflectionHandler.MethodInvoker(adObject, "loadAd").invoke();
		}
		catch (Exception e)
		{
			Logger.debug("Handled Exception:");
			e.printStackTrace();
			Logger.debug("Could not request an ad from facebook using reflection!");
            this.listener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
		}
	}

	@Override
	void pause()
	{
	}

	@Override
	protected void invalidate()
	{
		if (adObject != null)
		{
			try
			{
				new IAreflectionHandler.MethodInvoker(adObject, "destroy").invoke();
			}
			catch (Exception e)
			{
				Logger.verbose("failed to execute facebook's destroy method");
			}
			
			adObject = null;

            // Images are released only when both fields are set, which happens only after a
            // successful onAdLoaded.
            if ((nativeAdListener != null) && (nativeAdData != null)){
                nativeAdData.releaseImages();
                nativeAdListener = null;
                nativeAdData = null;
            }

        }
	}

	// facebook listener callbacks arrive here through the reflection proxy
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		if (method.getName().equals("onAdClicked"))
		{
			// click event
			Logger.debug("** facebook native ad clicked **");

			if (adConfig != null)
				adConfig.setClickedNetwork("FB");

            listener.onAdClicked();
		}
		else if (method.getName().equals("onAdLoaded"))
		{
            // make sure the NativeAd is loaded (isAdLoaded()) before reading its data
            Object resp = new IAreflectionHandler.MethodInvoker(adObject, "isAdLoaded").invoke();
            // A false or null answer takes the same no-fill path as an image failure.
            if ((null != resp) && (Boolean)resp)
            {
                Logger.debug("** facebook banner ad loaded successfully **");

                // create the response data used by the native ad data
                NativeAdResponse miterixNativeAdData = new NativeAdResponse();
                OpenRtbNativeResponse openRtbNativeResponse = new OpenRtbNativeResponse();
                miterixNativeAdData.setResponse(openRtbNativeResponse);
                nativeAdData = new MiterixNativeAdData("facebook", miterixNativeAdData);
                nativeAdData.setVideoStarted(true);

                // now fill the response from the facebook native ad.
                // asset ids are generated from the type of the asset.
                // set title
                Object adTitle = new IAreflectionHandler.MethodInvoker(adObject, "getAdTitle").invoke();
                // Asset ids come from the asset type, so title, description, CTA and social
                // context each get a fixed id.
                openRtbNativeResponse.addTitleAsset(NativeAssetIdGeneration.getTitleAssetId(), (String)adTitle);

                // set description
                Object adBody = new IAreflectionHandler.MethodInvoker(adObject, "getAdBody").invoke();
                openRtbNativeResponse.addDataAsset(NativeAssetIdGeneration.getDataAssetId(MiterixNativeDataAssetType.DESCRIPTION), (String)adBody);

                // set cta
                Object callToAction = new IAreflectionHandler.MethodInvoker(adObject, "getAdCallToAction").invoke();
                openRtbNativeResponse.addDataAsset(NativeAssetIdGeneration.getDataAssetId(MiterixNativeDataAssetType.CTA_TEXT), (String)callToAction);

                // set rating
                Object starRating = new IAreflectionHandler.MethodInvoker(adObject, "getAdStarRating").invoke();
                // The star rating is optional. The scale is truncated to int and the value kept as
                // float: scale 5.0 and value 4.3 give (5, 4.3f).
                if (null != starRating)
                {
                    Object starRatingValue = new IAreflectionHandler.MethodInvoker(starRating, "getValue").invoke();
                    Object scale = new IAreflectionHandler.MethodInvoker(starRating, "getScale").invoke();
                    nativeAdData.setRatingData(((Double)scale).intValue(), ((Double)starRatingValue).floatValue());
                }
                // set social context
                Object socialContext = new IAreflectionHandler.MethodInvoker(adObject, "getAdSocialContext").invoke();
                openRtbNativeResponse.addDataAsset(NativeAssetIdGeneration.getDataAssetId(MiterixNativeDataAssetType.SOCIAL_CONTEXT), (String)socialContext);

                //images
                // set Icon
                Object icon = new IAreflectionHandler.MethodInvoker(adObject, "getAdIcon").invoke();
                // The icon maps to the ICON asset and the cover image to LARGE_MAIN, both by URL.
                Object url = new IAreflectionHandler.MethodInvoker(icon, "getUrl").invoke();
                openRtbNativeResponse.addImageAsset(NativeAssetIdGeneration.getImageAssetId(MiterixNativeImageAssetType.ICON), (String)url);

                // set cover Image
                Object coverImage = new IAreflectionHandler.MethodInvoker(adObject, "getAdCoverImage").invoke();
                url = new IAreflectionHandler.MethodInvoker(coverImage, "getUrl").invoke();
                openRtbNativeResponse.addImageAsset(NativeAssetIdGeneration.getImageAssetId(MiterixNativeImageAssetType.LARGE_MAIN), (String)url);

                // Image loading starts here. The listener only hears onAdLoaded later, from
                // onAllImagesDone.
                registerImageListener();
                // Called during loading, before the listener has been told the ad loaded.
                nativeAdData.onAdShown();
            }
            else{
                Logger.debug("** Facebook interstitial ad failed to load **");
                reportNoFill();
            }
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

			Object facebookError = new IAreflectionHandler.MethodInvoker(args[1], "getErrorMessage").invoke();
			Logger.verbose("facebook error message: " + (String) facebookError);

            // Every Facebook error is reported as NO_FILL.
            listener.onAdFailed(MiterixErrorCode.NO_FILL);
		}

		return null;
	}

    /**
     * Kept in a field so that invalidate() can release the images. Any failed image reports
     * NO_FILL. Completing all images sets the serving network to "FB" and hands nativeAdData to
     * the listener.
     */
    private void registerImageListener() {
        nativeAdListener = new MiterixNativeAdData.ImageAssetListener() {
            // After the first failed image, the ad is reported once as no fill and never as loaded.
            private boolean imageFailed;
            @Override
            public void onImageLoaded(MiterixNativeAdData.ImageAsset imageAsset) {
                // do nothing
            }
            @Override
            public void onImageFailed(MiterixNativeAdData.ImageAsset imageAsset) {
                if (!imageFailed)
                    reportNoFill();
                imageFailed = true;
            }
            @Override
            public void onAllImagesDone() {
                if (imageFailed)
                    return;
                if (adConfig != null)
                    adConfig.setServingNetwork("FB");
                listener.onAdLoaded(nativeAdData);
            }
        };
        nativeAdData.loadImages(nativeAdListener);
    }

    /**
     * Shared no-fill path: the serving network falls back to "IA", FB is recorded as failed and
     * NO_FILL is reported.
     */
    private void reportNoFill(){
        if (adConfig != null)
        {
            adConfig.setServingNetwork("IA");
            adConfig.addFailedNetwork("FB");
        }

        listener.onAdFailed(MiterixErrorCode.NO_FILL);
    }

    /**
     * Every view in the map is registered as clickable, with the parent view as the ad's root view.
     */
    @Override
    void registerViews(View parent, Map<View, OpenRtbNativeResponseAsset> nativeResponseAsses) {
        // Only the map's keys, the asset views, are registered. The asset values are not used.
        List<View> views = new ArrayList<View>();
        // collect the asset views
        for (View view : nativeResponseAsses.keySet()) {
            views.add(view);
        }

        // register the parent view together with the asset views
        try {
            // A reflection failure is only logged, and no failure callback fires.
            // The declared parameter types are given explicitly, so the method is looked up with
            // View and List rather than the runtime ArrayList class.
            new IAreflectionHandler.MethodInvoker(adObject, "registerViewForInteraction").addArgument(View.class, parent).addArgument(List.class, views).invoke();
        }
        catch (Exception e) {
            Logger.error("facebook prepareImpression failed. Reflection issue?");
            e.printStackTrace();
        }
    }
}
