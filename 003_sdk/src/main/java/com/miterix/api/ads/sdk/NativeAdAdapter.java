package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseAsset;

import java.util.Map;

/**
 * Bridges a network-specific NativeAdBase to the SDK listener; after invalidate every callback is
 * dropped.
 */
final class NativeAdAdapter implements NativeAdBase.NativeAdListener
{
	static
	{
		// Reads the timeout setting; the value is not used
		int timeout = IAdefines.writeTimeout;
	}

	private AdEventListener listener;
	private AdLoadRequest request;
	private AdSpotConfig adSpot;
	private Context context;
	private AdServerResponse settings;
	private NativeAdBase adapter;
	private String className;
	private boolean invalidated;

	NativeAdAdapter(Context context, AdEventListener listener, AdSpotConfig adSpot, AdServerResponse settings)
	{
		super();
		this.listener = listener;
		this.adSpot = adSpot;
		this.context = context;
		this.settings = settings;
		// With a null adSpot no adapter is loaded, so loadAd later does nothing.
		if (adSpot != null)
		{
			className = AdapterNameResolver.resolve(adSpot.getAdType(), this.settings.networkName);
			Logger.d("native ad adapter: Try to load native class: " + className + ".");
			try
			{
				adapter = AdapterLoader.loadAdapter(className);
			}
			catch (Exception e)
			{
				// A missing class, a non-NativeAdBase class or a failed construction reports
				// SDK_INTERNAL_ERROR from the constructor and leaves adapter null.
				Logger.log("native ad adapter: Couldn't load banner class: " + className + ".");
				listener.adFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
				return;
			}

		}
	}

	final void loadAd(AdLoadRequest request)
	{
		Logger.log("native ad adapter: loadAd Called");
		// Ignored after invalidate or when no adapter was loaded.
		if (invalidated || adapter == null)
			return;
		// Kept so that onAdLoaded and onAdFailed can consult the request.
		this.request = request;
		adapter.load(context, this, adSpot, this.settings);

	}

	final void bindView(NativeAdView view, Map<View, OpenRtbNativeResponseAsset> assets)
	{
		if (adapter != null)
			adapter.bindView(view, assets);
	}

	final void invalidate()
	{
		Logger.d("native ad adapter: adapter invalidate");
		if (adapter != null)
			adapter.invalidate();
		// References are dropped; listener and request stay, but the invalidated flag blocks every
		// later callback.
		context = null;
		adapter = null;
		settings = null;
		adSpot = null;
		invalidated = true;
	}

	@Override
	public final void onAdLoaded(MiterixNativeAdData nativeAd)
	{
		if (invalidated)
			return;
		// A load finishing after the request went inactive is discarded; without a request the ad
		// is delivered.
		if (request != null && !request.isActive())
		{
			Logger.log("native ad adapter: request listener cancelled ad load");
			return;
		}

		if (listener != null)
		{
			listener.adLoaded(nativeAd);
		}
	}

	@Override
	public final void onAdFailed(MiterixErrorCode reason)
	{
		if (invalidated)
			return;
		// The request learns of the failure before the listener does.
		if (request != null)
			request.onLoadFailed();
		if (listener != null)
		{
			listener.adFailed(reason);
		}
	}

	@Override
	public final void onAdClicked()
	{
		if (invalidated)
			return;
		if (listener != null)
		{
			listener.adClicked();
		}
	}

	@Override
	public final void onAdCompleted(MiterixNativeAdData nativeAdData)
	{
		if (invalidated)
			return;
		if (listener != null)
		{
			listener.nativeAdCompleted(nativeAdData);
		}
	}

	@Override
	public final void onAdImpression(MiterixNativeAdData nativeAdData)
	{
		if (invalidated)
			return;
		if (listener != null)
		{
			listener.nativeAdImpression(nativeAdData);
		}
	}

}
