package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Hosts a native ad's views, reports at most one impression per ready ad while shown, and forwards
 * scroll and video events to the holder.
 */
final class NativeAdView extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener, IAnativeAdListener, MiterixNativeAd.AdStateListener
{

	View view;
	NativeAdBinding holder;
	MiterixNativeViewConfig viewConfig;
	MiterixNativeAd nativeAd;
	private ViewTreeObserver viewTreeObserver;
	private boolean impressionPrepared;
	private boolean impressionReported = false;

	NativeAdView(Context context)
	{
		super(context);
		Logger.d("IAnativeAdView");
	}

	/**
	 * nativeAd must be set before bind; tryPrepareImpression uses it without a null check.
	 */
	final void bind() {
		if (holder != null) {
			holder.update(false);
			tryPrepareImpression();
		} else {
			Logger.e("Holder is null! did bind throw an exception?");
		}
	}

	private void tryPrepareImpression() {
		// Impression tracking is prepared once per ready ad; onAdReady clears the flag to allow it
		// again.
		if (nativeAd.isNativeAdReady() && !impressionPrepared) {
			nativeAd.prepareImpression(this, holder.getAssetViews());
			impressionPrepared = true;
			reportImpressionIfShown();
		}
	}

	@Override
	public final void onAdReady(final MiterixNativeAd ad) {
		// A newly ready ad resets both flags so its impression is prepared and reported afresh.
		impressionPrepared = false;
		impressionReported = false;
		if (holder != null) {
			holder.update(true);
			tryPrepareImpression();
		} else {
			Logger.e("Holder is null! did bind throw an exception?");
		}
	}

	@Override
	public final void onAdFailed(final MiterixErrorCode errorCode) {
		// ignore
	}

	@Override
	public final void onImpression(final MiterixNativeAd ad) {
		// ignore
	}

	@Override
	public final void onClicked(final MiterixNativeAd ad) {
		// ignore
	}

	@Override
	public final void onVideoAdCompleted(final MiterixNativeAd ad) {
		// ignore
	}

	@Override
	public final void onVideoAdPlayingStateChanged(final boolean playing) {
		// ignore
	}

	@Override
	protected final void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		Logger.d("IAnativeAdView: onAttachedToWindow");
		if (nativeAd != null) {
			// Listeners are held only while attached; detaching removes them through unbind.
			nativeAd.addListener(this);
			nativeAd.addAdStateListener(this);
		}
	}

	@Override
	protected final void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		Logger.d("IAnativeAdView: onDetachedFromWindow");
		unbind();
	}

	/**
	 * Shared by detach and release; the holder is destroyed and cleared, so a later bind only logs
	 * an error until a new holder is set.
	 */
	private void unbind() {
		if (nativeAd != null) {
			nativeAd.removeListener(this);
			nativeAd.removeAdStateListener(this);
		}
		if(holder != null)
		{
			holder.unbind();
			holder.destroy();
			holder = null;
		}
		// viewConfig must be non-null here and in onLayout, which both read it unchecked.
		if (viewConfig.inFeed) {
			getViewTreeObserver().removeOnScrollChangedListener(this);
		}
		removeView(view);
	}

	@Override
	public final void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Registers once per live observer; when the stored observer is no longer alive, the
		// current one is taken and registered.
		if (viewConfig.inFeed && (viewTreeObserver == null || !viewTreeObserver.isAlive())) {
			viewTreeObserver = getViewTreeObserver();
			viewTreeObserver.addOnScrollChangedListener(this);
		}
	}

	@Override
	public final void onScrollChanged() {
		if(holder != null)
		{
			// A video view takes the scroll event instead of the scroll listener; only one of them
			// is notified.
			if ( holder.videoView != null )
				holder.videoView.handleScroll();
			else if ( holder.scrollListener != null )
				holder.scrollListener.onScrollChanged();

			// Scrolling can bring the ad on screen, so each scroll rechecks the impression.
			reportImpressionIfShown();
		}
	}

	@Override
	protected final void onWindowVisibilityChanged(final int visibility) {
		Logger.d("IAnativeAdView: onWindowVisibilityChanged");
		reportImpressionIfShown();
	}

	private void reportImpressionIfShown() {
		// Reported once, only while isShown is true and the ad data asks for an impression on
		// show.
		if (!impressionReported && isShown() && nativeAd != null) {
			MiterixNativeAdData data = nativeAd.getNativeAdData();
			if (data != null && data.shouldReportImpressionOnShow()) {
				nativeAd.nativeAdImpression(data);
				impressionReported = true;
				Logger.d("IAnativeAdView: potential impression reported");
			}
		}
	}

	@Override
	public final void release() {
		unbind();
	}

	@Override
	public final void onVideoPaused()
	{
		if(holder != null)
		{
			if ( holder.videoView != null )
				holder.videoView.onVideoPaused();
		}
	}

	@Override
	public final void onVideoPlayed()
	{
		if(holder != null)
		{
			if ( holder.videoView != null )
				holder.videoView.onVideoPlayed();
		}
	}

	@Override
	public final void onPaused()
	{
		if(holder != null)
		{
			if ( holder.videoView != null )
				holder.videoView.onPaused();
		}
	}

	@Override
	public final void onResumed()
	{
		if(holder != null)
		{
			if ( holder.videoView != null )
				holder.videoView.onResumed();
		}
	}
}
