/*
 * Binds a native ad's data to a layout supplied by the publisher. The constructor looks up child
 * views by the IDs in a view binder, where -1 means absent. It then checks that the content host
 * exists, along with any asset views the ad request marks REQUIRED, and fills them. updateViews is
 * the central routine. While the ad is not ready it shows the loading view and hides the rating,
 * action and footer views; once ready it writes each asset into its view, hides views whose asset
 * is empty, and places either a video view or a large image view in the content host. The class
 * also maps views to response assets for click handling and forwards playback calls to the video
 * view.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeImageAssetType;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseAsset;

import java.util.HashMap;
import java.util.Map;

/**
 * Registered as the video view's playback callback in addVideoView, so requestRefresh arrives here
 * from the player.
 */
class NativeAdBinding implements IAnativeVideoView.PlaybackCallback {

    MiterixNativeAd nativeAd;
    MiterixNativeViewConfig videoConfig;
    /**
     * Taken from the binder and passed to whichever video view addVideoView creates.
     */
    MiterixPlayerTimePosition timePosition;
    /**
     * Created only for video ads and removed when a non-video ad is bound, so it is null
     * otherwise.
     */
    IAnativeVideoView videoView;
    TextView titleView;
    IAnativeImageView largeImageView;
    TextView footerView;
    ViewGroup contentHost;
    ImageView iconView;
    TextView descriptionView;
    TextView socialContextView;
    RatingBar ratingBar;
    TextView actionButton;
    View loadingView;
    Context context;
    View rootView;
    View clickView;
    /**
     * Set by the first full population; after that an animated updateViews fades instead of
     * writing the views directly.
     */
    boolean adShown = false;
    /**
     * Rebuilt on each getClickableAssets call. Values are null for views that are clickable
     * without a backing asset: the action button fallback, the footer and the rating bar.
     */
    private Map<View, OpenRtbNativeResponseAsset> clickableAssets;
    /**
     * Set only by clearImages; a fade callback that is still pending checks it and skips its
     * refill.
     */
    private boolean released;

    /**
     * Throws if rootView lacks the content host or a required asset view. The context comes from
     * rootView, and a null videoConfig is replaced by defaults.
     */
    NativeAdBinding(MiterixNativeAdViewBinder binder, View rootView, MiterixNativeAd nativeAd, MiterixNativeViewConfig videoConfig) throws Exception {
        this.nativeAd = nativeAd;
        this.timePosition = binder.timePosition;
        this.videoConfig = videoConfig;
        this.context = rootView.getContext();
        if (this.videoConfig == null) {
            this.videoConfig = new MiterixNativeViewConfig();
        }
        this.rootView = rootView;
        // Binding must come first, because checkRequiredViews and updateViews read the fields that
        // bindViews sets.
        bindViews(binder);
        checkRequiredViews();
        updateViews(false);
    }

    /**
     * Each ID of -1 leaves its field null. A found view of another type fails its cast with
     * ClassCastException.
     */
    private void bindViews(MiterixNativeAdViewBinder binder) {
        // The content host is bound before the others because addLoadingView, at the end, adds
        // into it.
        if (binder.contentHostViewId != -1) {
            contentHost = (ViewGroup) rootView.findViewById(binder.contentHostViewId);
        }
        if (binder.iconViewId != -1) {
            iconView = (ImageView) rootView.findViewById(binder.iconViewId);
        }
        if (binder.descriptionViewId != -1) {
            descriptionView = (TextView) rootView.findViewById(binder.descriptionViewId);
        }
        if (binder.socialContextViewId != -1) {
            socialContextView = (TextView) rootView.findViewById(binder.socialContextViewId);
        }
        if (binder.ratingViewId != -1) {
            ratingBar = (RatingBar) rootView.findViewById(binder.ratingViewId);
        }
        if (binder.actionButtonViewId != -1) {
            actionButton = (TextView) rootView.findViewById(binder.actionButtonViewId);
        }
        if (binder.titleViewId != -1) {
            titleView = (TextView) rootView.findViewById(binder.titleViewId);
        }
        if (binder.actionMenuViewId != -1) {
            // The click listener routes to onAdClicked, which does nothing in this class.
            clickView = rootView.findViewById(binder.actionMenuViewId);
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdClicked();
                }
            });
        }
        if (binder.servedByStoryViewId != -1) {
            footerView = (TextView) rootView.findViewById(binder.servedByStoryViewId);
        }
        // Without a placeholder ID, a LoadingView is created inside the content host; if no host
        // was found, loadingView stays null.
        if (binder.contentPlaceHolderId != -1) {
            loadingView = rootView.findViewById(binder.contentPlaceHolderId);
        } else {
            //设置查看loading
            addLoadingView();
        }
    }

    /**
     * The content host is always required. Title, icon, description and action views are required
     * only when the request marks that asset REQUIRED, and with a null request none of them is
     * checked.
     */
    private void checkRequiredViews() throws Exception {
        if (contentHost == null) {
            throwMissingView("content host");
        }

        MiterixNativeAdRequest request = nativeAd.getAdRequest();
        if (request != null) {
            if (MiterixNativeAdRequest.NativeAssetMode.REQUIRED.equals(request.getTitleAssetMode())) {
                if (titleView == null) {
                    throwMissingView("title");
                }
            }

            if (MiterixNativeAdRequest.NativeAssetMode.REQUIRED.equals(request.getIconAssetMode())) {
                if (iconView == null) {
                    throwMissingView("icon");
                }
            }

            if (MiterixNativeAdRequest.NativeAssetMode.REQUIRED.equals(request.getDescriptionAssetMode())) {
                if (descriptionView == null) {
                    throwMissingView("description");
                }
            }

            if (MiterixNativeAdRequest.NativeAssetMode.REQUIRED.equals(request.getActionAssetMode())) {
                if (actionButton == null) {
                    throwMissingView("action button");
                }
            }
        }
    }

    /**
     * Logs the missing name before throwing a plain Exception, which propagates out of the
     * constructor.
     */
    private void throwMissingView(String viewName) throws Exception {
        Logger.error("Missing required UI element '" + viewName + "'");
        throw new Exception("Missing required view: " + viewName);
    }

    private void addLoadingView() {
        if (contentHost != null) {
            loadingView = new LoadingView(context);
            contentHost.addView(loadingView);
        }
    }

    /**
     * Adds the image view with RelativeLayout parameters that match the host's size in both
     * directions.
     */
    private void addLargeImageView() {
        if (contentHost != null) {
            largeImageView = new IAnativeImageView(context, nativeAd);
            contentHost.addView(largeImageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The session comes from the ad's view controller when one exists; otherwise it is a new
     * Native-type AdSpotConfig built from the ad request. inFeed picks ListVideoView over the
     * plain video view, and both receive the autoplay and start-muted settings.
     */
    private void addVideoView() {
        if (contentHost == null) {
            return;
        }

        AdSpotConfig sessionContext = null;
        IAadViewController viewController = nativeAd.getViewController();

        if (viewController != null) {
            sessionContext = viewController.getAdSession();
        } else {
            sessionContext = new AdSpotConfig(InternalAdType.Native, null, null, nativeAd.getAdRequest());
        }

        IAmediaPlayerController controller = nativeAd.getNativeAdData().getPlayerController();
        if (videoConfig.inFeed) {
            videoView = new ListVideoView(context, sessionContext, timePosition, controller, videoConfig.videoAutoPlay, videoConfig.videoStartMuted);
        } else {
            videoView = new IAnativeVideoView(context, sessionContext, controller, timePosition, videoConfig.videoAutoPlay, videoConfig.videoStartMuted);
        }
        videoView.setupViews();
        videoView.setListener(this);

        // The video keeps its own size and is centred in the host.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentHost.addView(videoView, params);
    }

    /**
     * Called from the action menu click listener.
     */
    protected void onAdClicked() {

    }

    /**
     * Clears the icon bitmap, drops view references, and removes the loading, image and video
     * views from the host. The host is nulled last because those removals use it.
     */
    void release() {
        if (iconView != null) {
            iconView.setImageBitmap(null);
            iconView = null;
        }
        titleView = null;
        clickView = null;
        footerView = null;
        if (loadingView != null) {
            contentHost.removeView(loadingView);
            loadingView = null;
        }
        removeLargeImageView();
        removeVideoView();
        contentHost = null;
    }

    /**
     * Rebinds the same views to another ad without animation; a null config falls back to
     * defaults, as in the constructor.
     */
    void setAd(MiterixNativeAd nativeAd, MiterixNativeViewConfig videoConfig) {
        this.nativeAd = nativeAd;
        this.videoConfig = videoConfig != null ? videoConfig : new MiterixNativeViewConfig();
        updateViews(false);
    }

    /**
     * A null ad leaves the views unchanged. With animate true and an ad already shown, only a fade
     * is started and the refill happens inside its callback; otherwise every view is filled
     * immediately.
     */
    void updateViews(boolean animate) {
        if (nativeAd == null) {
            return;
        }

        if (nativeAd.isNativeAdReady()) {
            // show ad state
            if (animate && adShown) {
                runFadeTransition();
            } else {
                adShown = true;
                MiterixNativeAdData data = nativeAd.getNativeAdData();
                if (iconView != null) {
                    // The icon shows only when its image asset has been loaded; otherwise the view
                    // is hidden.
                    MiterixNativeAdData.ImageAsset asset = data.getLoadedImageAsset(MiterixNativeImageAssetType.ICON);
                    if (asset != null) {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageBitmap(asset.getBitmap());
                    } else {
                        iconView.setVisibility(View.GONE);
                    }
                }
                if (titleView != null) {
                    String title = data.getTitle();
                    if (!TextUtils.isEmpty(title)) {
                        titleView.setVisibility(View.VISIBLE);
                        titleView.setText(title);
                    } else {
                        titleView.setVisibility(View.GONE);
                    }
                }
                if (descriptionView != null) {
                    String description = data.getDataAssetValue(MiterixNativeDataAssetType.DESCRIPTION);
                    if (!TextUtils.isEmpty(description)) {
                        descriptionView.setVisibility(View.VISIBLE);
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (actionButton != null) {
                    // The button appears only when a call-to-action URL exists. If the CTA text is
                    // empty, it falls back to the label "Visit Us".
                    if (data.getCallToActionUrl(context) != null) {
                        actionButton.setVisibility(View.VISIBLE);
                        String action = data.getDataAssetValue(MiterixNativeDataAssetType.CTA_TEXT);
                        if (TextUtils.isEmpty(action)) {
                            action = "Visit Us";
                        }
                        actionButton.setText(action);
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }
                }

                // Video and large image are exclusive in the host. Switching ad type destroys the
                // other view, while an existing view of the matching type is reused and
                // repopulated.
                if (data.isVideoAd()) {
                    removeLargeImageView();
                    if (videoView == null) {
                        addVideoView();
                    }
                    if (videoView != null) {
                        videoView.setMediaPlayerController(data.getPlayerController());
                        videoView.populate();
                    }
                } else {
                    removeVideoView();
                    if (largeImageView == null) {
                        // The loading view is hidden here before the image view is added into the
                        // host.
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        addLargeImageView();
                    }
                    if (largeImageView != null) {
                        largeImageView.setNativeAd(nativeAd);
                    }
                }

                // Runs after both branches, but largeImageView is null after a video ad, so this
                // only affects image ads.
                if (largeImageView != null) {
                    MiterixNativeAdData.ImageAsset asset = data.getLoadedImageAsset(MiterixNativeImageAssetType.LARGE_MAIN);
                    if (asset != null) {
                        largeImageView.setVisibility(View.VISIBLE);
                        largeImageView.setImageBitmap(asset.getBitmap());
                        largeImageView.requestLayout();
                    } else {
                        Logger.debug("Large main image asset is not available. Hiding");
                        largeImageView.setVisibility(View.GONE);
                    }
                }

                if (socialContextView != null) {
                    String socialContext = data.getDataAssetValue(MiterixNativeDataAssetType.SOCIAL_CONTEXT);
                    if (!TextUtils.isEmpty(socialContext)) {
                        socialContextView.setVisibility(View.VISIBLE);
                        socialContextView.setText(socialContext);
                    } else {
                        socialContextView.setVisibility(View.GONE);
                    }
                }

                if (ratingBar != null) {
                    // A star count of zero or less hides the bar. For example, 5 stars with a
                    // value of 4.5 shows four and a half of five.
                    int numStars = data.getRatingNumStars();
                    if (numStars > 0) {
                        ratingBar.setNumStars(numStars);
                        ratingBar.setRating(data.getRatingValue());
                        ratingBar.setVisibility(View.VISIBLE);
                    } else {
                        ratingBar.setVisibility(View.GONE);
                    }
                }

                // The footer is hidden in both the loaded and the loading state.
                if (footerView != null) {
                    footerView.setVisibility(View.GONE);
                }
            }
        } else {
            // show loading state
            if (loadingView != null)
                loadingView.setVisibility(View.VISIBLE);
            // While loading, only the rating, action and footer views are hidden; title, icon and
            // the other text views keep whatever they showed before.
            if (ratingBar != null) {
                ratingBar.setVisibility(View.GONE);
            }
            if (actionButton != null) {
                actionButton.setVisibility(View.GONE);
            }
            if (footerView != null) {
                footerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first 500 ms animation runs on rootView, then the callback refills the views and a
     * second 500 ms animation runs. The content therefore changes at the midpoint, unless
     * clearImages set released in the meantime.
     */
    private void runFadeTransition() {
        IAAndroidConfig.fadeIn(rootView, 500, new AnimationCallback() {
            @Override
            public void onAnimationFinished() {
                if (released) {
                    return;
                }
                updateViews(false);
                IAAndroidConfig.fadeOut(rootView, 500, null);
            }
        });

    }

    /**
     * Destroys, detaches and forgets the image view. contentHost must still be set, so release
     * calls this before nulling the host.
     */
    private void removeLargeImageView() {
        if (largeImageView != null) {
            largeImageView.destroy();
            contentHost.removeView(largeImageView);
            largeImageView = null;
        }
    }

    /**
     * Releases, detaches and forgets the video view; like the image removal, it needs contentHost
     * to be set.
     */
    private void removeVideoView() {
        if (videoView != null) {
            videoView.release();
            contentHost.removeView(videoView);
            videoView = null;
        }
    }

    public void pauseVideo() {
        if (videoView != null) {
            videoView.suspend();
        }
    }

    public void resumeVideo() {
        if (videoView != null) {
            videoView.resume();
        }
    }

    public void stopVideo() {
        if (videoView != null) {
            videoView.onStop();
        }
    }

    /**
     * Uses the same resumeVideo(true) call as resumeAd.
     */
    public void replayVideo() {
        if (videoView != null) {
            videoView.resumeVideo(true);
        }
    }

    /**
     * At most one of the two media views exists at a time, so the scroll goes to whichever is
     * present, checking video first.
     */
    public void onScrollChanged() {
        if (videoView != null) {
            videoView.handleScroll();
        } else if (largeImageView != null) {
            largeImageView.onScrollChanged();
        }
    }

   /**
    * Rebuilds the map on every call. The next call clears the map returned now, so a caller that
    * keeps the reference sees it emptied.
    */
   public Map<View, OpenRtbNativeResponseAsset> getClickableAssets() {
        populateClickableAssets();
        return clickableAssets;
    }

  /**
   * With no ad data the previous map is left untouched, so the result is null until a call finds
   * data.
   */
  private void populateClickableAssets() {
        MiterixNativeAdData data = nativeAd.getNativeAdData();
        if (data != null) {
            if (clickableAssets != null) {
                clickableAssets.clear();
            }
            clickableAssets = new HashMap<View, OpenRtbNativeResponseAsset>();

            if (titleView != null) {
                OpenRtbNativeResponseAsset asset = data.getNativeTitleAsset();
                if (asset != null) {
                    clickableAssets.put(titleView, asset);
                }
            }
            // Image views are mapped only when their image has been loaded; the large image maps
            // its inner clickable view.
            bindImageAsset(data, iconView, MiterixNativeImageAssetType.ICON);
            if (largeImageView != null) {
                bindImageAsset(data, largeImageView.getClickableView(), MiterixNativeImageAssetType.LARGE_MAIN);
            }
            bindDataAsset(data, descriptionView, MiterixNativeDataAssetType.DESCRIPTION);
            bindDataAsset(data, socialContextView, MiterixNativeDataAssetType.SOCIAL_CONTEXT);

            // With no CTA data asset, the button is still mapped, with a null asset, when a
            // call-to-action URL exists.
            if (!bindDataAsset(data, actionButton, MiterixNativeDataAssetType.CTA_TEXT)) {
                if (actionButton != null && !TextUtils.isEmpty(data.getCallToActionUrl(context))) {
                    clickableAssets.put(actionButton, null);
                }
            }

            // Footer and rating bar are mapped with no asset whenever they are bound.
            if (footerView != null) {
                clickableAssets.put(footerView, null);
            }
            if (ratingBar != null) {
                clickableAssets.put(ratingBar, null);
            }
        }
    }

    /**
     * Maps targetView to the response asset behind a loaded image; nothing is added when the image
     * has not been loaded.
     */
    private void bindImageAsset(MiterixNativeAdData data, View targetView, MiterixNativeImageAssetType assetType) {
        if (data != null && targetView != null) {
            MiterixNativeAdData.ImageAsset asset = data.getLoadedImageAsset(assetType);
            if (asset != null) {
                putClickableAsset(targetView, asset.getAsset());
            }
        }
    }

    /**
     * Returns whether a data asset was mapped, so the caller can add a fallback entry.
     */
    private boolean bindDataAsset(MiterixNativeAdData data, View targetView, MiterixNativeDataAssetType assetType) {
        if (data != null && targetView != null) {
            OpenRtbNativeResponseAsset asset = data.getNativeDataAsset(assetType);
            if (asset != null) {
                putClickableAsset(targetView, asset);
                return true;
            }
        }
        return false;
    }

    private void putClickableAsset(View v, OpenRtbNativeResponseAsset asset) {
        if (v != null) {
            clickableAssets.put(v, asset);
        }
    }

    /**
     * Playback callback from the video view; it asks the ad to refresh and is ignored when no ad
     * is bound.
     */
    @Override
    public void requestRefresh() {
        if (nativeAd != null) {
            nativeAd.refreshAd();
        }
    }

    /**
     * Unlike pauseVideo, this calls pausePlayback rather than suspend.
     */
    public void pauseAd() {
        if (videoView != null) {
            videoView.pausePlayback();
        }
    }

    public void resumeAd() {
        if (videoView != null) {
            videoView.resumeVideo(true);
        }
    }

    /**
     * Drops both bitmaps and marks the binding released, so a pending fade skips its refill; the
     * views stay attached.
     */
    public void clearImages() {
        if (largeImageView != null) {
            largeImageView.setImageBitmap(null);
        }
        if (iconView != null) {
            iconView.setImageBitmap(null);
        }
        released = true;
    }
}
