package com.miterix.api.ads.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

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
 * One native ad slot. It bridges the view controller's load, fail, click, impression and video
 * callbacks to the application's listeners, and holds at most one loaded ad at a time.
 */
public class MiterixNativeAd implements
        IAVideoAdStateListener, DeviceSupport.ConfigListener, NativeAdListener {
    interface AdStateListener {
        void onPaused();
        void onResumed();
        void onVideoPaused();
        void onVideoPlayed();
    }

    private Context appContext;
    private Set<IAnativeAdListener> listeners;
    private Set<ActivityLifecycleListener> lifecycleListeners; // life-cycle related listeners
    private Set<AdStateListener> adStateListeners;
    private String uid;
    private MiterixNativeAdData nativeAdData;
    private IAadViewController viewController;
    private MiterixNativeAdRequest adRequest;
    private MiterixNativeRequestData requestData;
    private MiterixMediationName mediationName;
    private boolean pendingRequest = false; // set when an ad was requested before the config was ready - sent once on config change
    /**
     * This is boxed, so null is possible; requestNativeAd() then skips pushing it to the view
     * controller.
     */
    private Boolean autoRefresh = true;  // auto refresh setting passed to the view controller
    private boolean refreshOnResume = false;  // when set, auto refresh is resumed in IANativeAdViewController once the activity resumes
    private int resumeFallbackType = 0; // fallback ad to load in IANativeAdViewController on resume
    private boolean destroyed; // Flag is set when an object is destroyed
    private boolean videoPlaying; // marks if video ad is currently playing - holds only the last triggered state
    private boolean activityPaused; // marks if the activity is currently paused
    private boolean impressionFired = false; // flag that tells if impression fired
    private MiterixVideoProgressListener videoProgressListener; // application's listener to get progress events (calls in seconds)
    private IAMediaPlayer.IAplayerProgressListener playerProgressListener; // the internal listener of the player
    private int videoDurationSeconds = 0; // duration of video in seconds, (0 if video source not available)


    MiterixNativeAd(Context appContext) {
        this.appContext = appContext;
        listeners = new HashSet<>();
        lifecycleListeners = new HashSet<>();
        adStateListeners = new HashSet<>();
        // Unique id for this ad instance
        setUid(UUID.randomUUID().toString());
    }

    public  void setAutoRefreshNativeAd(boolean enable) {
        autoRefresh = enable;
    }

    /**
     * Mention what is the mediation partner you currently working with <br/>
     * This should only be set in conjunction with mediation partners' code
     *
     * @param name (enum) mediation name
     */
    public void setMediationName(MiterixMediationName name) {
        mediationName = name;
    }

    public String getUid() {
        return uid;
    }

    MiterixMediationName getMediationName() {
        return mediationName;
    }

    /**
     * This function marks currently playing video, Does not allow to distinguish between playing vs stall
     * @return boolean as is ad is currently playing
     */
    public boolean isVideoAdPlaying() {
        return videoPlaying;
    }

    /**
     * Fetch native ad data - will return null if no ad is loaded
     * @return native ad data if any
     */
    public MiterixNativeAdData getNativeAdData() {
        return nativeAdData;
    }

    /**
     * Return true if ad was loaded or false otherwise.
     *
     * @return true if ad loaded or false otherwise.
     */
    public boolean isNativeAdReady() {
        return nativeAdData != null;
    }

    /**
     * @return true if loaded ad is video type.
     */
    public boolean isVideoAd() {
        return (nativeAdData != null && nativeAdData.isVideoAd());
    }

    /**
     * Calling destroy at any time will trigger resource cleanup. Listeners will be cleared so no need to remove them explicitly.
     */
    public void destroy() {
        // A second call returns at once, so destroy() is idempotent.
        if (destroyed) {
            return;
        }
        destroyAdData(nativeAdData);
        listeners.clear();
        lifecycleListeners.clear();
        adStateListeners.clear();
        videoProgressListener = null;
        playerProgressListener = null;
        nativeAdData = null;
        // After destroy the uid is null.
        setUid(null);
        if (viewController != null) {
            viewController.destroy();
            viewController = null;
        }
        destroyed = true;
        // Unregistering from configuration changes keeps a parked request from being sent after
        // destroy.
        DeviceSupport.removeConfigListener(this);

        // de-register from data-base
        MiterixNativeAdFactory.removeNativeAd(this);
        MiterixAdManager.removeNativeAd(this);
    }

    /**
     * It is possible to add a listener at any time.
     *
     * @param listener (IAnativeAdListener)
     */
    public void addListener(IAnativeAdListener listener) {
        if (destroyed || listener == null) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Remove existing listener.
     *
     * @param listener (IAnativeAdListener)
     */
    public void removeListener(IAnativeAdListener listener) {
        if (destroyed) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * On case requestBuilder null we will ask for the last configuration
     *
     * @param requestBuilder (MiterixNativeAdRequest)
     * @return true on success, false on fail
     */
    public boolean requestAd(MiterixNativeAdRequest requestBuilder) {
        // If object already has a request builder and new builder not given -re-use last request builder
        if (requestBuilder == null && adRequest == null) {
            Logger.e("MiterixNativeAd.requestAd: requestBuilder is null. You can only pass null if you have given a request builder in a previous request");
            return false;
        }
        if (requestBuilder != null) {
            // A null builder reuses the previous one. A non-null builder replaces it for this and
            // later requests and refreshes.
            adRequest = requestBuilder;
        }
        // True is returned whenever a builder is available, whatever requestNativeAd() reports.
        requestNativeAd();
        return true;
    }

    public void refreshAd() {
        // Ads served under mediation are never refreshed from here.
        if (getMediationName() != null) {
            Logger.v("MiterixNativeAd: Do not refresh ads under mediation");
            return;
        }

        // Without a previous request builder this does nothing and returns false.
        requestNativeAd();
    }

    public void cancelAdRequest() {
        if (viewController != null) {
            viewController.cancelAdRequest();
        }
    }

    public void prepareImpression(NativeAdView adView, Map<View, OpenRtbNativeResponseAsset> trackingAssets) {
        if(viewController != null){
            viewController.prepareImpression(
                    adView,
                    trackingAssets);
        }
    }

    public void pauseVideo() {
        if (nativeAdData != null && nativeAdData.isVideoAd()) {
            // Lifecycle listeners are told before the ad data itself pauses the video; playVideo()
            // uses the same order.
            if (lifecycleListeners != null) {
                // Clone to new array so we will not get ConcurrentModificationException
                Set<ActivityLifecycleListener> tmp = new HashSet<>(lifecycleListeners);
                for (ActivityLifecycleListener listener : tmp) {
                    listener.pauseVideo();
                }
            }
            nativeAdData.pauseVideo();
        }
    }

    public void playVideo() {
        if (nativeAdData != null && nativeAdData.isVideoAd()) {
            if (lifecycleListeners != null) {
                // Clone to new array so we will not get ConcurrentModificationException
                Set<ActivityLifecycleListener> tmp = new HashSet<>(lifecycleListeners);
                for (ActivityLifecycleListener listener : tmp) {
                    listener.playVideo();
                }
            }
            nativeAdData.startVideo();
        }
    }

    // ========== HANDLE LIFE CYCLE START ================
    public void onActivityStopped(Activity activity) {
        if (destroyed) {
            return;
        }
        // Lifecycle events are forwarded only while an ad is loaded. The other lifecycle methods
        // apply the same rule.
        if (nativeAdData != null) {
            if (lifecycleListeners != null) {
                // Clone to new array so we will not get ConcurrentModificationException
                Set<ActivityLifecycleListener> tmp = new HashSet<>(lifecycleListeners);
                for (ActivityLifecycleListener listener : tmp) {
                    listener.onActivityStopped(activity);
                }
            }
        }
    }

    public void onActivityStarted(Activity activity) {
        if (destroyed) {
            return;
        }
        if (nativeAdData != null) {
            if (lifecycleListeners != null) {
                // Clone to new array so we will not get ConcurrentModificationException
                Set<ActivityLifecycleListener> tmp = new HashSet<>(lifecycleListeners);
                for (ActivityLifecycleListener listener : tmp) {
                    listener.onActivityStarted(activity);
                }
            }
        }
    }

    public void onActivityResumed(Activity activity) {
        if (destroyed) {
            return;
        }
        if (viewController != null) {
            // Resume only when refresh was active at pause time or a fallback was deferred, and
            // nothing has restarted it since. If auto refresh is already running, the flag and
            // fallback type are left as they are.
            if (refreshOnResume && !viewController.isAutoRefreshActive()) {
                viewController.resumeAutoRefresh(resumeFallbackType);
                refreshOnResume = false;
                resumeFallbackType = 0;
            }
        }
        // Flag as active - not paused
        activityPaused = false;
        if (nativeAdData != null) {
            if (lifecycleListeners != null) {
                // Clone to new array so we will not get ConcurrentModificationException
                Set<ActivityLifecycleListener> tmp = new HashSet<>(lifecycleListeners);
                for (ActivityLifecycleListener listener : tmp) {
                    listener.onActivityResumed(activity);
                }
            }
        }
    }

    public void onActivityPaused(Activity activity) {
        if (destroyed) {
            return;
        }
        if (viewController != null) {
            // Save state of pause/resume
            refreshOnResume = viewController.isAutoRefreshActive();
            // Called on activity paused - take care of any stuff related to ad
            viewController.pauseAutoRefresh();
            // Flag is we are currently between paused to resume - ad might refresh during this state
            activityPaused = true;

        }
        if (nativeAdData != null) {
            if (lifecycleListeners != null) {
                // Clone to new array so we will not get ConcurrentModificationException
                Set<ActivityLifecycleListener> tmp = new HashSet<>(lifecycleListeners);
                for (ActivityLifecycleListener listener : tmp) {
                    listener.onActivityPaused(activity);
                }
            }
        }
    }

    /**
     * Notify that the activity this view is contained in was paused
     */
    public void onActivityPaused() {
        if (viewController != null) {
            // check refresh state
            refreshOnResume = viewController.isAutoRefreshActive();
            // deferred ad refresh to when the activity is resumed
            viewController.pauseAutoRefresh();

            // Set only when a controller exists. loadFallback() checks this flag to defer
            // refreshes instead of scheduling them.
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
            if (refreshOnResume) {
                // Restart only if nothing has started the timer since the pause. Otherwise the
                // deferred flag stays set.
                if (!viewController.isAutoRefreshActive()) {
                    viewController.resumeAutoRefresh(resumeFallbackType);
                    refreshOnResume = false;
                    resumeFallbackType = 0;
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

    // ========== INTERNAL METHODS ================

    private boolean buildRequestData() {
        if (adRequest == null) {
            Logger.d("MiterixNativeAd: createNativeAdRequestData called but request was not initialized!");
            return false;
        }

        // An ad needs an image or a video main asset; with neither, no request data is built.
        if (!(adRequest.supportsVideo() || adRequest.supportsImage())) {
            Logger.d("MiterixNativeAd: createNativeAdRequestData called but it does not support video or image!");
            return false;
        }

        // Request data is rebuilt on every send, always as one news feed placement with sequence
        // 0.
        requestData = new MiterixNativeRequestData().setLayoutType(MiterixNativeLayoutType.NEWS_FEED).setNumPlacements(1).setSequence(0);

        MiterixNativeAdRequest.NativeAssetMode titleAssetMode = adRequest.getTitleAssetMode();
        // A null or NOT_AVAILABLE mode omits the asset. REQUIRED makes it required, and any other
        // mode makes it optional. The icon, description and action assets follow the same rule.
        if (titleAssetMode != null && !titleAssetMode.equals(MiterixNativeAdRequest.NativeAssetMode.NOT_AVAILABLE)) {
            requestData.addAsset(
                    new MiterixNativeTitleAsset(titleAssetMode.equals(MiterixNativeAdRequest.NativeAssetMode.REQUIRED),
                            adRequest.getMaxTitleLength())
            );
        }

        if (adRequest.supportsImage()) {
            requestData.addAsset(
                    new MiterixNativeImageAsset(
                            !adRequest.supportsVideo()) //required if no video - optional when video and image
                            .setMinWidth(adRequest.getMainAssetMinWidth())
                            .setMinHeight(adRequest.getMainAssetMinHeight())
                            .setType(MiterixNativeImageAssetType.LARGE_MAIN)
            );
        }

        MiterixNativeAdRequest.NativeAssetMode iconAssetMode = adRequest.getIconAssetMode();
        if (iconAssetMode != null && !iconAssetMode.equals(MiterixNativeAdRequest.NativeAssetMode.NOT_AVAILABLE)) {
            requestData.addAsset(
                    new MiterixNativeImageAsset(iconAssetMode.equals(MiterixNativeAdRequest.NativeAssetMode.REQUIRED))
                            .setMinWidth(adRequest.getIconMinWidth())
                            .setMinHeight(adRequest.getIconMinHeight())
                            .setType(MiterixNativeImageAssetType.ICON)
            );
        }

        if (adRequest.supportsVideo()) {
            // If the device cannot play video, the video asset is dropped when an image is also
            // accepted. If only video was asked for, building fails.
            if (DeviceSupport.isVideoSupported()) {
                // The bitrate cap depends on whether IAAndroidConfig sees a connected network for this
                // context.
                boolean allowHighBitrates = IAAndroidConfig.isNetworkConnected(appContext);
                requestData.addAsset(
                        new MiterixNativeVideoAsset(!adRequest.supportsImage()) //required if only video
                                .setMinDuration(adRequest.getVideoMinDuration())
                                .setMaxDuration(adRequest.getVideoMaxDuration())
                                .setMaxBitrate(allowHighBitrates ? DeviceSupport.getConnectedMaxBitrate() : DeviceSupport.getDefaultMaxBitrate())
                );
            } else if (!adRequest.supportsImage() && !DeviceSupport.isVideoSupported()) {
                Logger.d("MiterixNativeAd: createNativeAdRequestData called with video on non-supported device");
                return false;
            }

        }

        MiterixNativeAdRequest.NativeAssetMode descriptionAssetMode = adRequest.getDescriptionAssetMode();
        if (descriptionAssetMode != null && !descriptionAssetMode.equals(MiterixNativeAdRequest.NativeAssetMode.NOT_AVAILABLE)) {
            requestData.addAsset(
                    new MiterixNativeDataAsset(descriptionAssetMode.equals(MiterixNativeAdRequest.NativeAssetMode.REQUIRED))
                            .setType(MiterixNativeDataAssetType.DESCRIPTION)
                            .setLength(adRequest.getMaxDescriptionLength())
            );
        }

        MiterixNativeAdRequest.NativeAssetMode actionAssetMode = adRequest.getActionAssetMode();
        if (actionAssetMode != null && !actionAssetMode.equals(MiterixNativeAdRequest.NativeAssetMode.NOT_AVAILABLE)) {
            requestData.addAsset(
                    new MiterixNativeDataAsset(actionAssetMode.equals(MiterixNativeAdRequest.NativeAssetMode.REQUIRED))
                            .setType(MiterixNativeDataAssetType.CTA_TEXT)
                            .setLength(adRequest.getMaxActionTextLength())
            );
        }

        return true;
    }

    boolean requestNativeAd() {
        Logger.v("NativeAd: requestNativeAd called");
        if (adRequest == null) {
            return false;
        }
        // The view controller is created once and reused; each request re-applies the site id,
        // auto refresh and mediation settings.
        if (viewController == null) {
            viewController = new IAadViewController(appContext, this);
        }
        viewController.setAdType(InternalAdType.Native);
        {
            String contentId;
            if (!TextUtils.isEmpty((contentId = adRequest.getContentId()))) {
                viewController.setContentId(contentId);
            }
        }

        {
            MiterixUserConfig userParams;
            if ((userParams = adRequest.getUserParams()) != null) {
                viewController.setUserParams(userParams);
            }
        }

        {
            String keywords;
            if ((keywords = adRequest.getKeywords()) != null) {
                viewController.setKeywords(keywords);
            }
        }
        String siteID = adRequest.getFbSiteId();
        if (siteID != null) {
            viewController.setFacebookSiteId(siteID);
        }
        // A null auto refresh value leaves the view controller's own setting unchanged.
        if (autoRefresh != null) {
            viewController.setAutoRefresh(autoRefresh);
        }
        if (mediationName != null) {
            viewController.setMediationName(mediationName);
        }
        // If the configuration is not ready yet, the request is parked and true is returned.
        // onConfigChanged() sends it once the configuration arrives, and the result of that later
        // send is not reported back.
        boolean requestResult = true;
        if (DeviceSupport.isConfigurationLoaded()) {
            requestResult = sendRequest();
        } else {
            pendingRequest = true;
        }
        // The listener is registered on every request, including ones sent immediately.
        DeviceSupport.addConfigListener(this);
        return requestResult;
    }

    MiterixNativeAdRequest getAdRequest() {
        return adRequest;
    }

    final MiterixNativeAdRequest getRequestBuilder() {
        return adRequest;
    }

    private boolean sendRequest() {
        boolean success = buildRequestData();
        if (success) {
            viewController.setAdRequest(adRequest);
            viewController.setRequestData(requestData);
            success = viewController.requestAd();
        }
        return success;
    }

    private void setUid(String uid) {
        this.uid = uid;
    }

    private void destroyAdData(MiterixNativeAdData adData) {
        if (adData != null) {
            adData.destroy();
        }
    }

    // INTERNAL INTERFACE - gets data from IANativeAdViewController
    @Override
    public void adLoaded(Object adData) {

        // The new ad is stored before listeners run, so getNativeAdData() inside onAdReady already
        // returns it. The previous ad is destroyed only after every listener has been told about
        // the new one.
        MiterixNativeAdData oldAdData = nativeAdData;
        nativeAdData = (MiterixNativeAdData) adData;
        // Both flags belong to the ad being replaced. Clearing them lets the new ad report its own
        // play state and fire its own impression once.
        videoPlaying = false;
        impressionFired = false;
        // Clone to new array so we will not get ConcurrentModificationException
        Set<IAnativeAdListener> tmp = new HashSet<>(listeners);
        for (IAnativeAdListener listener : tmp) {
            listener.onAdReady(this);
        }
        destroyAdData(oldAdData);
        if (nativeAdData.isVideoAd()) {
            final IAmediaPlayerController mediaPlayerController = nativeAdData.getPlayerController();
            if (mediaPlayerController != null) {
                // Get duration in seconds
                videoDurationSeconds = (mediaPlayerController.getMediaPlayer().getDuration() / 1000);
                mediaPlayerController.setAdStateListener(this);
                // The progress bridge is attached only if a progress listener was set before this
                // ad loaded. Setting one later does not reach the current player.
                if (videoProgressListener != null) {
                    playerProgressListener = new IAMediaPlayer.IAplayerProgressListener() {
                        @Override
                        public void progress(int progressMilliseconds) {
                            // Progress is truncated to whole seconds in the same way, for example
                            // 2500 ms is reported as 2 with the cached duration.
                            if (videoProgressListener != null)
                                videoProgressListener.onProgressVideoInSeconds(progressMilliseconds / 1000, videoDurationSeconds);
                        }
                    };
                    mediaPlayerController.getMediaPlayer().addProgressListener(playerProgressListener);
                }
            }
        }
    }

    @Override
    public void adFailed(MiterixErrorCode errorCode) {
        Logger.v("MiterixNativeAd: Got adFailed - " + errorCode);
        if (viewController != null) {
            // These two errors stop auto refresh completely. NO_FILL and other errors instead try
            // a fallback ad when fallback is enabled.
            if (MiterixErrorCode.INVALID_INPUT.equals(errorCode) || MiterixErrorCode.UNKNOWN_APP_ID.equals(errorCode)) {
                viewController.stopAutoRefresh();
            }else if (MiterixErrorCode.NO_FILL.equals(errorCode)) {
                if (viewController.isFallbackEnabled()) {
                    // nofill - load the no fill fallback
                    loadFallback(DeviceSupport.getNoFillRefreshInterval());
                }
            } else if (MiterixErrorCode.ERROR_CODE_NATIVE_VIDEO_NOT_SUPPORTED.equals(errorCode)) {
                // No fallback is loaded for this error, but listeners are still notified below.
                Logger.v("MiterixNativeAd: got video not supported. Do nothing");
            } else {
                if (viewController.isFallbackEnabled()) {
                    // Generic error - fallback to standard fallback unit
                    loadFallback(DeviceSupport.getErrorRefreshInterval());
                }
            }
        }
        // Clone to new array so we will not get ConcurrentModificationException
        Set<IAnativeAdListener> tmp = new HashSet<>(listeners);
        for (IAnativeAdListener listener : tmp) {
            listener.onAdFailed(errorCode);
        }
    }

    @Override
    public void adClicked() {
        Logger.v("NativeAd: got ad clicked");
        ClickTracker.onAdClicked();
        // Clone to new array so we will not get ConcurrentModificationException
        Set<IAnativeAdListener> tmp = new HashSet<>(listeners);
        for (IAnativeAdListener listener : tmp) {
            listener.onClicked(this);
        }
        // The click is tracked on the ad data after all listeners have been notified; a destroyed
        // ad has no data left to track.
        if (nativeAdData != null) {
            nativeAdData.trackClick();
        }
    }

    public void applicationInTheBackground() {
    }

    public void internalBrowserDismissed() {
    }

    @Override
    public void nativeAdCompleted(MiterixNativeAdData nativeAd) {
        if (nativeAd.isVideoAd()) {
            // Clone to new array so we will not get ConcurrentModificationException
            Set<IAnativeAdListener> tmp = new HashSet<>(listeners);
            for (IAnativeAdListener listener : tmp) {
                listener.onVideoAdCompleted(this);
            }
            if (viewController != null && viewController.isFallbackEnabled()) {
                // The completion fallback is loaded directly, without the paused-activity deferral
                // that loadFallback() applies.
                viewController.loadFallbackAd(UrlUtils.resolveFallback(DeviceSupport.getVideoCompletedRefreshInterval()));
            }
        }
    }

    @Override
    public void nativeAdImpression(MiterixNativeAdData nativeAd) {
        // The impressionFired flag limits this to one impression per loaded ad; adLoaded() resets
        // it. A null ad is ignored.
        if (!impressionFired && nativeAd != null) {
            impressionFired = true;
            // Clone to new array so we will not get ConcurrentModificationException
            Set<IAnativeAdListener> tmp = new HashSet<>(listeners);
            for (IAnativeAdListener listener : tmp) {
                listener.onImpression(this);
            }

            // The impression fallback is loaded only for ads with auto play enabled.
            if (viewController != null && viewController.isFallbackEnabled() && nativeAd.isAutoPlayEnabled()) {
                viewController.loadFallbackAd(UrlUtils.resolveFallback(DeviceSupport.getImpressionRefreshInterval()));
            }

            if (nativeAdData != null) {
                // Impression tracking goes through the currently stored ad, not the one passed in.
                nativeAdData.trackImpression();
            }
        }
    }
     // ========== RELATED TO VIDEO AD WITH NATIVE ================

    @Override
    public void onNativeVideoAdStatusChanged(IAVideoAdStateListener.IAVideoAdStatus status) {
        if (destroyed) {
            return;
        }
        if (viewController != null) {
            // Once video playback starts, any in-flight request is cancelled and auto refresh is
            // stopped, so the playing ad stays in place.
            if(status == IAVideoAdStateListener.IAVideoAdStatus.Playing){
                viewController.cancelAdRequest();
                viewController.stopAutoRefresh();
            }
        }
    }

    /**
     * The fallback type is resolved through UrlUtils on both paths, so the stored type and the
     * loaded type match.
     */
    private void loadFallback(int fallbackType) {
        // If activity is paused flag on resume and load ad on resume
        if (viewController != null) {
            // While paused, the fallback is not loaded now. Its resolved type is stored, and
            // onActivityResumed() hands it to resumeAutoRefresh().
            if (activityPaused) {
                refreshOnResume = true;
                resumeFallbackType = UrlUtils.resolveFallback(fallbackType);
                Logger.v("MiterixNativeAd: cannot refresh ad. Activity is paused. Will refresh ad after activity is resumed");
            } else {
                viewController.loadFallbackAd(UrlUtils.resolveFallback(fallbackType));
            }
        }
    }

    // ========== HANDLE LIFE CYCLE INTERFACE ================
    interface ActivityLifecycleListener {
        void onActivityStopped(Activity activity);

        void onActivityStarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void pauseVideo();

        void playVideo();
    }

    IAadViewController getViewController() {
        return viewController;
    }

    /**
     * Additions after destroy are ignored, as are removals.
     */
    void addLifecycleListener(ActivityLifecycleListener listener) {
        if (destroyed) {
            return;
        }
        lifecycleListeners.add(listener);
    }

    void removeLifecycleListener(ActivityLifecycleListener listener) {
        if (destroyed) {
            return;
        }
        lifecycleListeners.remove(listener);
    }

    void addAdStateListener(AdStateListener listener) {
        if (destroyed) return;
        adStateListeners.add(listener);
    }

    void removeAdStateListener(AdStateListener listener) {
        if (destroyed) return;
        adStateListeners.remove(listener);
    }

    // ========== DEVICE CAPABILITIES INTERFACE ================
    @Override
    public void onConfigChanged(IAConfiguration cfg) {
        if (destroyed) {
            return;
        }
        Logger.v("native ad: onConfigChanged");
        // send a request that was made before the config was ready
        if (pendingRequest) {
            // Several requests made before the configuration was ready collapse into this single
            // send. The flag is cleared so later config changes do not resend it.
            sendRequest();
            pendingRequest = false;
        }
    }

    @Override
    public void onDeviceSupportedChanged(boolean supported) {
        // nothing- only support config changes
    }

    // =================== For video callbacks to ads ==================
    @Override
    public void onAdPlayStateChanged(final boolean isPlaying) {
        if (destroyed) {
            return;
        }
        videoPlaying = isPlaying;
        if (listeners != null) {
            // Clone to new array so we will not get ConcurrentModificationException
            Set<IAnativeAdListener> tmp = new HashSet<>(listeners);
            for (IAnativeAdListener listener : tmp) {
                listener.onVideoAdPlayingStateChanged(isPlaying);
            }
        }
    }

    /**
     * Get the ad duration in seconds
     * @return -1 if not available or value in seconds
     */
    public int getVideoDurationInSeconds() {
        int result = -1;
        // Unlike the value cached at load, this reads the player each time and returns -1 when any
        // link in the chain is missing. It truncates the same way, for example 30500 ms gives 30.
        if (nativeAdData != null && nativeAdData.getPlayerController() != null && nativeAdData.getPlayerController().getMediaPlayer() != null) {
            // Get duration in seconds
            result = (nativeAdData.getPlayerController().getMediaPlayer().getDuration() / 1000);
        }
        return result;
    }

    /**
     * Set the video progress tracking for a single ad
     *
     * @param videoProgressListener the listener
     */
    public void setVideoProgressListener(MiterixVideoProgressListener videoProgressListener) {
        this.videoProgressListener = videoProgressListener;
    }


    /**
     * This methods opens the landing page to show the content of the destination url
     */
    public void openLandingPage(){
        if(viewController != null){
            viewController.openLandingPage();
        }
    }
}
