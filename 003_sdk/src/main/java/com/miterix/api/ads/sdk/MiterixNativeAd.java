package com.miterix.api.ads.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.miterix.api.ads.sdk.MiterixNativeAdRequest.NativeAssetMode;
import com.miterix.api.ads.sdk.data.MiterixNativeDataAsset;
import com.miterix.api.ads.sdk.data.MiterixNativeImageAsset;
import com.miterix.api.ads.sdk.data.MiterixNativeRequestData;
import com.miterix.api.ads.sdk.data.MiterixNativeTitleAsset;
import com.miterix.api.ads.sdk.data.MiterixNativeVideoAsset;
import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeImageAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeLayoutType;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseAsset;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Wraps one native ad slot: the current ad data, its listeners and the view controller that loads
 * and refreshes it. After destroy() the listener sets no longer change, and config updates are no
 * longer received.
 */
public class MiterixNativeAd implements IAnativeAdStateListener, DeviceSupport.ConfigListener, AdEventListener  {
    interface AdStateListener {
        void onPaused();
        void onResumed();
        void onVideoPaused();
        void onVideoPlayed();
    }
    private Context context;
    private String uid;
    private Set<IAnativeAdListener> listeners;
    private Set<AdStateListener> adStateListeners;
    private MiterixNativeAdData nativeAdData;
    private MiterixNativeAdRequest requestBuilder;
    private MiterixNativeRequestData requestData;
    private boolean configPending = false;
    private Boolean autoRefresh = true;
    private boolean refreshDeferred = false;
    private IAadViewController viewController;
    private boolean destroyed;
    private boolean videoPlaying;
    private boolean activityPaused;
    private boolean impressionTracked;

    MiterixNativeAd(Context context) {
        this.context = context;
        this.listeners = new HashSet<>();
        this.adStateListeners = new HashSet<>();
        // Each instance gets a random id at construction. destroy() sets it to null, so getUid()
        // returns null afterwards.
        this.uid = UUID.randomUUID().toString();
    }

    /**
     * Set if this ad is auto refresh or not. By default the ad is set to be auto refresh
     */
    public void setAutoRefreshNativeAd(boolean enableAutoRefresh) {
        this.autoRefresh = enableAutoRefresh;
    }

    /**
     * Add a listener to this ad.
     */
    public void addListener(IAnativeAdListener listener) {
        // After destroy() this is a no-op, so a destroyed ad never gains listeners.
        if (destroyed) return;
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener from this ad. This listener will no longer be notified about this ad's events
     */
    public void removeListener(IAnativeAdListener listener) {
        if (destroyed) return;
        listeners.remove(listener);
    }

    /**
     * Notify that the activity this view is contained in was paused
     */
    public void onActivityPaused() {
        if (viewController != null) {
            // check refresh state
            refreshDeferred = viewController.isRefreshTimerRunning();
            // deferred ad refresh to when the activity is resumed
            viewController.pauseRefreshTimer();

            // Set only when a controller exists. refreshAd() checks this flag to defer refreshes
            // instead of scheduling them.
            activityPaused = true;
        }

        if (nativeAdData != null && adStateListeners != null) {
            // Iterate over a copy so a listener can add or remove listeners from its callback
            // without a ConcurrentModificationException.
            for (AdStateListener adStateListener : new HashSet<>(adStateListeners)) {
                adStateListener.onPaused();
            }
        }
    }

    /**
     * Notify that you activity this view is contained in was resumed
     */
    public void onActivityResumed() {
        if (viewController != null) {
            if (refreshDeferred) {
                // Restart only if nothing has started the timer since the pause. Otherwise the
                // deferred flag stays set.
                if (!viewController.isRefreshTimerRunning()) {
                    viewController.resumeRefreshTimer();
                    refreshDeferred = false;
                }
            }
        }
        // Cleared even without a controller, so a later refresh is never deferred by a stale
        // pause.
        activityPaused = false;
        if (nativeAdData != null && adStateListeners != null) {
            for (AdStateListener adStateListener : new HashSet<>(adStateListeners)) {
                adStateListener.onResumed();
            }
        }
    }

    /**
     * Request a native ad from the given request builder. It's possible to pass null and the SDK will load the
     * ad with the previous request builder.
     * @return false if no request builder was given now or before
     */
    public boolean requestAd(MiterixNativeAdRequest requestBuilder) {
        // Passing null is allowed only to repeat the previous request. The first call must supply
        // a builder.
        if (requestBuilder == null && this.requestBuilder == null) {
            Logger.error("MiterixNativeAd.requestAd: requestBuilder is null. You can only pass null if you have given a request builder in a previous request");
            return false;
        }

        if (requestBuilder != null) {
            this.requestBuilder = requestBuilder;
        }

        requestNativeAd();

        return true;
    }

    final void requestNativeAd() {
        Logger.debug("NativeAd: requestNativeAd called");

        if (requestBuilder == null) {
            return;
        }

        if (viewController == null) {
			// The controller is created once and reused by every later request. Each call
			// re-applies the builder's settings to it.
			viewController = new IAadViewController(context, this);
		}

		viewController.setAdType(InternalAdType.Native);
        {
            String contentId;
			if (!TextUtils.isEmpty((contentId = requestBuilder.getContentId()))) {
				viewController.setContentId(contentId);
			}
        }

        {
            MiterixUserConfig userParams;
            if ((userParams = requestBuilder.getUserParams()) != null) {
                viewController.setUserParams(userParams);
            }
        }

		{
			String keywords;
			if ((keywords = requestBuilder.getKeywords()) != null) {
				viewController.setKeywords(keywords);
			}
		}

		{
            String fbSiteId;
			if ((fbSiteId = requestBuilder.getFbSiteId()) != null) {
				viewController.setFbSiteId(fbSiteId);
			}
		}

		// Always true here, since the setter only stores primitive values and the field starts as
		// true.
		if (autoRefresh != null) {
			viewController.setAutoRefresh(autoRefresh);
		}

        // Request data depends on device configuration, such as video support and bitrates. Until
        // it loads, the request is parked and built in onConfigChanged().
        if (DeviceSupport.isConfigurationLoaded()) { // build request data requires device configuration
            buildRequestData();
        } else {
            configPending = true;
        }
		// register for config updates
        DeviceSupport.addConfigListener(this);
	}

    final MiterixNativeAdRequest getRequestBuilder() {
        return requestBuilder;
    }

    /**
     * Build the request data from the request builder and assign it to the view controller
     */
    private void buildRequestData() {
        // Always a single news-feed placement at sequence 0.
        requestData = new MiterixNativeRequestData()
                .setLayoutType(MiterixNativeLayoutType.NEWS_FEED)
                .setNumPlacements(1)
                .setSequence(0);

        NativeAssetMode titleMode = requestBuilder.getTitleAssetMode();
        // A null or NOT_AVAILABLE mode leaves the asset out. Only REQUIRED marks it required; any
        // other mode makes it optional. The icon, description and action assets follow the same
        // rule.
        if (titleMode != null && !titleMode.equals(NativeAssetMode.NOT_AVAILABLE)) {
            requestData.addAsset(new MiterixNativeTitleAsset(titleMode.equals(NativeAssetMode.REQUIRED), requestBuilder.getMaxTitleLength()));
        }

        // The main image is always requested, and always as optional.
        requestData.addAsset(new MiterixNativeImageAsset(false)
                .setMinWidth(requestBuilder.getMainAssetMinWidth())
                .setMinHeight(requestBuilder.getMainAssetMinHeight())
                .setType(MiterixNativeImageAssetType.LARGE_MAIN));

        NativeAssetMode iconMode = requestBuilder.getIconAssetMode();
        if (iconMode != null && !iconMode.equals(NativeAssetMode.NOT_AVAILABLE)) {
            requestData.addAsset(new MiterixNativeImageAsset(iconMode.equals(NativeAssetMode.REQUIRED))
                    .setMinWidth(requestBuilder.getIconMinWidth()).setMinHeight(requestBuilder.getIconMinHeight())
                            .setType(MiterixNativeImageAssetType.ICON));
        }

        // Video is requested only when the device configuration allows it. The bitrate cap depends
        // on whether the network is connected at build time.
        if (DeviceSupport.isVideoSupported() ) {

                // get network state
                boolean online = IAAndroidConfig.isNetworkConnected(context);
                MiterixNativeVideoAsset nativeVideoAsset = new MiterixNativeVideoAsset(false)
                        .setMinDuration(requestBuilder.getVideoMinDuration()).setMaxDuration(requestBuilder.getVideoMaxDuration())
                        .setMaxBitrate(online ? DeviceSupport.getConnectedMaxBitrate() : DeviceSupport.getDefaultMaxBitrate());

                requestData.addAsset(nativeVideoAsset);
        }



        NativeAssetMode descriptionMode = requestBuilder.getDescriptionAssetMode();
        if (descriptionMode != null && !descriptionMode.equals(NativeAssetMode.NOT_AVAILABLE)) {
            requestData.addAsset(new MiterixNativeDataAsset(descriptionMode.equals(NativeAssetMode.REQUIRED))
                    .setType(MiterixNativeDataAssetType.DESCRIPTION)
                    .setLength(requestBuilder.getMaxDescriptionLength()));
        }

        NativeAssetMode actionMode = requestBuilder.getActionAssetMode();
        if (actionMode != null && !actionMode.equals(NativeAssetMode.NOT_AVAILABLE)) {
            requestData.addAsset(new MiterixNativeDataAsset(actionMode.equals(NativeAssetMode.REQUIRED))
                    .setType(MiterixNativeDataAssetType.CTA_TEXT)
                    .setLength(requestBuilder.getMaxActionTextLength()));
        }


        // The builder and the request data must both be set before loadAd().
        viewController.setNativeAdRequest(requestBuilder);
        viewController.setNativeRequestData(requestData);
        viewController.loadAd();

    }

    public String getUid() {
        return uid;
    }

    /**
     * Destroy all resources associated with this ad.
     */
    public void destroy() {
        // Safe to call repeatedly; only the first call releases anything.
        if (destroyed) return;
        destroyAdData(nativeAdData);

        listeners.clear();
        nativeAdData = null;
        uid = null;
        destroyed = true;

        DeviceSupport.removeConfigListener(this);
    }

    private static void destroyAdData(MiterixNativeAdData adData) {
        if (adData != null) {
            if (adData.isVideoAd()) {
                IAmediaPlayerController playerController;
                (playerController = adData.getPlayerController()).setStateListener(null);
            }
            adData.destroy();
        }
    }

    /////////////////////////////////////////////////////
    // AdEventListener
    /////////////////////////////////////////////////////

    /**
     * Notify that this ad provider failed loading and the type of failure
     * @param errorCode The type of failure
     */
    public void adFailed(MiterixErrorCode errorCode) {
        Logger.debug("MiterixNativeAd: Got adFailed - " + errorCode);
        if (viewController != null) {
            // Retrying with the same invalid input or app id would fail again, so refreshing
            // stops. Listeners are still notified below.
            if (MiterixErrorCode.INVALID_INPUT.equals(errorCode) || MiterixErrorCode.UNKNOWN_APP_ID.equals(errorCode)) {
                // don't refresh ad when we got invalid params
                viewController.cancelRefresh();
            } else if (MiterixErrorCode.NO_FILL.equals(errorCode)) {
                if (viewController.isAutoRefreshEnabled()) {
                    refreshAd(DeviceSupport.getNoFillRefreshInterval());
                }
            } else if (MiterixErrorCode.ERROR_CODE_NATIVE_VIDEO_NOT_SUPPORTED.equals(errorCode)) {
                // No refresh is scheduled for this error.
                Logger.debug("MiterixNativeAd: got video not supported. Do nothing");
            } else {
                if (viewController.isAutoRefreshEnabled()) {
                    refreshAd(DeviceSupport.getErrorRefreshInterval());
                }
            }
        }

        for (IAnativeAdListener listener : new HashSet<>(listeners)) {
            listener.onAdFailed(errorCode);
        }
    }

    private void refreshAd(int timeout) {
        if (viewController != null) {
            // While the activity is paused, only mark the refresh as deferred. onActivityResumed()
            // restarts the timer.
            if (activityPaused) {
                refreshDeferred = true;
                Logger.debug("MiterixNativeAd: cannot refresh ad. Activity is paused. Will refresh ad after activity is resumed");
            } else {
                // The interval from DeviceSupport is converted by AdUtils.toRefreshDelay() before
                // scheduling.
                viewController.scheduleRefresh(AdUtils.toRefreshDelay(timeout));
            }
        }
    }

    /**
     * Notify the listeners that the user clicked on the ad and track the click
     */
    public void adClicked() {
        Logger.debug("NativeAd: got ad clicked");

        Logger.debug("NativeAd: notifying ad clicked to " + listeners.size() + " listeners");
        for (IAnativeAdListener listener : new HashSet<>(listeners)) {
            listener.onClicked(this);
        }
        nativeAdData.trackClick();
    }

    public void applicationInTheBackground() {
        // not handled by native ads
    }

    public void internalBrowserDismissed() {
        // not handled by native ads
    }

    /**
     * Called when the native ad is loaded. Expect a NativeAdData object..
     * @param nativeAdData The native ad data object
     */
    public void adLoaded(Object nativeAdData) {
        // Keep the previous data so it can be released only after listeners have switched to the
        // new ad.
        MiterixNativeAdData oldNativeAdData = this.nativeAdData;
        // Any object that is not an MiterixNativeAdData fails here with a ClassCastException.
        this.nativeAdData = (MiterixNativeAdData) nativeAdData;
        // Play and impression state belong to the previous ad, so reset them. This lets the new ad
        // report its own impression.
        videoPlaying = false;
        impressionTracked = false;

        for (IAnativeAdListener listener : new HashSet<>(listeners)) {
            listener.onAdReady(this);
        }

        // try to destroy old ad
        destroyAdData(oldNativeAdData);

        if (this.nativeAdData.isVideoAd()) {
            IAmediaPlayerController playerController = this.nativeAdData.getPlayerController();
            // Only video ads get this ad as player state listener. This is what drives
            // onAdPlayStateChanged().
            playerController.setStateListener(this);
        }
    }

    public void nativeAdCompleted(MiterixNativeAdData nativeAdData) {
        boolean isVideoAd;
        // Completion is reported and triggers a refresh only for video ads. Other ads are ignored.
        if ((isVideoAd = nativeAdData.isVideoAd())) {
            for (IAnativeAdListener listener : new HashSet<>(listeners)) {
                listener.onVideoAdCompleted(this);
            }

            if (viewController != null && viewController.isAutoRefreshEnabled()) {
                viewController.scheduleRefresh(AdUtils.toRefreshDelay(DeviceSupport.getVideoCompletedRefreshInterval()));
            }
        }
    }

    /**
     * Get the data of the native ad, used to attach the ad to your view
     */
    public MiterixNativeAdData getNativeAdData() {
        return nativeAdData;
    }

    /**
     * Check if the native ad is ready. A call to getNativeAdData will return an
     * instance of MiterixNativeAdData if this method returned true
     */
    public boolean isNativeAdReady() {
        // True from the first adLoaded() until destroy().
        if (nativeAdData != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns if the native ad is a video native ad
     */
    public boolean isVideoAd() {
        if ((nativeAdData == null) || !nativeAdData.isVideoAd()) {
            return false;
        }
        return true;
    }

    /**
     * Play the video
     */
    public void playVideo() {
        if (nativeAdData != null) {
            if (nativeAdData.isVideoAd()) {
                if (adStateListeners != null) {
                    for (AdStateListener listener : new HashSet<>(adStateListeners)) {
                        listener.onVideoPlayed();
                    }
                }
                nativeAdData.pauseVideo();
            }
        }
    }

    /**
     * Pause the video
     */
    public void pauseVideo() {
        if (nativeAdData != null) {
            if (nativeAdData.isVideoAd()) {
                if (adStateListeners != null) {
                    for (AdStateListener listener : new HashSet<>(adStateListeners)) {
                        listener.onVideoPaused();
                    }
                }
                nativeAdData.resumeVideo();
            }
        }
    }

    final IAadViewController getViewController() {
        return viewController;
    }

    /**
     * Ignored after destroy(), like addListener().
     */
    final void addAdStateListener(AdStateListener listener) {
        if (destroyed) return;
        adStateListeners.add(listener);
    }
    
    final void removeAdStateListener(AdStateListener listener) {
        if (destroyed) return;
        adStateListeners.remove(listener);
    }

    @Override
    public void onConfigChanged(IAConfiguration configuration) {
        if (destroyed) return;
        Logger.debug("native ad: onConfigChanged");
        // configuration arrived while a request was pending on it
        if (configPending) {
            buildRequestData();
            configPending = false;
        }
    }

    @Override
    public void onDeviceSupportedChanged(boolean deviceSupported) {
    }

    @Override
    public void nativeAdImpression(MiterixNativeAdData nativeAd) {
        // Reported at most once per loaded ad. The flag is reset in adLoaded().
        if (impressionTracked || nativeAd == null) return;
        impressionTracked = true;
        for (IAnativeAdListener listener : new HashSet<>(listeners)) {
            listener.onImpression(this);
        }

        if (viewController != null && viewController.isAutoRefreshEnabled()) {
            // A refresh follows an impression only when auto-refresh is on and the ad itself asks
            // for it.
            boolean shouldRefresh = nativeAd.shouldRefreshAdOnImpression();
            if (shouldRefresh) {
                viewController.scheduleRefresh(AdUtils.toRefreshDelay(DeviceSupport.getImpressionRefreshInterval()));
            }
        }
        if (nativeAdData != null) {
            // Tracks on the current ad data, not the argument, which is only checked for null
            // above.
            nativeAdData.trackImpression();
        }
    }

    @Override
    public void onNativeVideoAdStatusChanged(IANativeVideoAdStatus iaNativeVideoAdStatus) {
        if (viewController != null && iaNativeVideoAdStatus == IANativeVideoAdStatus.Playing) {
            viewController.handleVideoPlaying();
            // Once a video is playing, any pending refresh is cancelled so the ad is not replaced
            // mid-playback.
            viewController.cancelRefresh();
        }
    }

    @Override
    public void onAdPlayStateChanged(boolean isPlaying) {
        // Stored for isVideoAdPlaying(). Reset to false when a new ad loads.
        videoPlaying = isPlaying;
        for (IAnativeAdListener listener : new HashSet<>(listeners)) {
            listener.onVideoAdPlayingStateChanged(isPlaying);
        }
    }

    /**
     * Returns if this native ad is currently playing a video
     */
    public boolean isVideoAdPlaying() {
        return videoPlaying;
    }

    /**
     * Prepare the given native ad view and its asset views for displaying this ad.
     * @param adView the view that shows the ad
     * @param assetMap the views mapped to the ad assets they show
     */
    public void prepareImpression(NativeAdView adView, Map<View, OpenRtbNativeResponseAsset> assetMap) {
        // Does nothing until a request has created the view controller.
        if (viewController != null) {
            viewController.prepareImpression(adView, assetMap);
        }
    }
}
