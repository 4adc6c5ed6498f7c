/*
 * Shows a bound native ad by placing the caller's content view inside this layout and letting a
 * NativeAdBinding holder fill and refresh it. bind moves this view's three subscriptions (ad
 * events, activity lifecycle, ad state) from any previous ad to the new one, then creates or
 * reuses the holder. A scroll listener on the ViewTreeObserver drives onScrollChanged. That
 * recomputes visibility, pauses the player of a ready ad that is off screen, forwards the scroll
 * to the holder and may report an impression. Impression preparation runs once per ready ad,
 * guarded by impressionPrepared. unbind, release, destroy and reset tear this state down.
 */
package com.miterix.api.ads.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Hosts the app's content view for one MiterixNativeAd at a time. It subscribes to the ad's
 * events and to activity lifecycle events, and tracks on-screen visibility for impressions and
 * video.
 */
class NativeAdView extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener, IAnativeAdListener, MiterixNativeAd.ActivityLifecycleListener, MiterixNativeAd.AdStateListener {

    NativeAdBinding holder;

    MiterixNativeAd nativeAd;

    MiterixNativeViewConfig videoConfig;

    View contentView;
    private boolean visible = false;
    private ViewTreeObserver visibilityObserver;
    /**
     * True once prepareImpression has run for the current ad. It is cleared when a different ad is
     * bound and on onAdReady, so a newly ready ad is prepared again.
     */
    private boolean impressionPrepared;
    /**
     * Set only in reportImpressionIfShown and never cleared, so that path reports at most once for
     * the lifetime of this view.
     */
    private boolean impressionReported = false;

    Context context;

    NativeAdView(Context context) {
        super(context);
        Logger.debug("IAnativeAdView ctor" + this);
        this.context = context;
    }

    /**
     * Rebinding an equal ad while a holder exists returns early and keeps the current
     * subscriptions. Any other ad replaces them. If view already has a parent, this throws
     * IllegalStateException after the listeners and holder have already switched to the new ad.
     */
    void bind(MiterixNativeAdViewBinder viewBinder, View view, MiterixNativeAd nativeAd, MiterixNativeViewConfig videoViewConfig) throws Exception {
        Logger.verbose(this + " bind called with nativeAd: " + nativeAd);

        if (null == nativeAd) {
            Logger.error("Trying to bind a null native ad object!" + this);
            return;
        }

        // Runs before the same-ad early return, so an in-feed rebind still gets scroll
        // observation.
        if (null != videoViewConfig && videoViewConfig.inFeed){
            registerForVisibilityCheck();
        }

        if(this.nativeAd!=null && this.nativeAd.equals(nativeAd) && holder != null) {
            Logger.verbose(this + " bind called with same native ad obejct! " + this.nativeAd);
            return;
        }

        // Unsubscribing the old ad keeps its events from reaching this view once it shows a
        // different ad.
        if(this.nativeAd!=null) {
            this.nativeAd.removeLifecycleListener(this);
            this.nativeAd.removeAdStateListener(this);
            this.nativeAd.removeListener(this);
        }

        impressionPrepared = false;
        Logger.verbose(this + " binding native ad " + nativeAd);

        this.nativeAd = nativeAd;
        this.nativeAd.addListener(this);
        this.nativeAd.addLifecycleListener(this);
        this.nativeAd.addAdStateListener(this);
        videoConfig = videoViewConfig;

        // A holder is built on the first bind or after unbind or reset. Later binds reuse it and,
        // unlike the new-holder branch, try to prepare the impression right away.
        if (null == holder) {
            Logger.verbose(this + " creating new holder");
            holder = new NativeAdBinding(viewBinder, view, nativeAd, videoViewConfig);
        } else {
            Logger.verbose(this + " updating holder");
            holder.setAd(nativeAd, videoViewConfig);
            prepareImpressionIfReady();
        }

        // The content view is swapped only when a different View is passed. Passing the same view
        // again leaves it attached as it is.
        if (!view.equals(contentView)) {
            if (contentView != null){
                removeView(contentView);
            }

            contentView = view;

            if (contentView.getParent() != null) {
                throw new IllegalStateException("The View must not have Parent");
            }

            addView(contentView);
        }
    }

    private void registerForVisibilityCheck() {
        Logger.verbose(this + " registerForVisibilityCheck called");
        // A ViewTreeObserver dies when the view tree changes. The isAlive check fetches a fresh
        // one instead, and a live registration is not added twice.
        if(visibilityObserver == null || !visibilityObserver.isAlive()){
            visibilityObserver = getViewTreeObserver();
            visibilityObserver.addOnScrollChangedListener(this);
        }
    }

    private void unregisterFromVisibilityCheck() {
        Logger.verbose(this + " unregisterFromVisibilityCheck called");
        if(visibilityObserver != null){
            visibilityObserver.removeOnScrollChangedListener(this);
            visibilityObserver = null;
        }
    }

    void update() {
        Logger.verbose(this + " update called");
        if (null != holder){
            // Passes false, whereas onAdReady passes true.
            holder.updateViews(false);
            prepareImpressionIfReady();
        }else{
            Logger.error("Holder is null! did bind throw an exception?");
        }
    }

    private void prepareImpressionIfReady(){
        // The impressionPrepared guard makes this run once per readiness. The trailing
        // onScrollChanged checks visibility and impressions immediately instead of waiting for the
        // next scroll.
        if (null != nativeAd && nativeAd.isNativeAdReady() && !impressionPrepared){
            nativeAd.prepareImpression(this, holder.getClickableAssets());
            impressionPrepared = true;
            onScrollChanged();
        }
    }



    @Override
    public void onAdReady(MiterixNativeAd adData) {
        // Cleared before the holder refresh so the freshly ready ad gets its own prepareImpression
        // call.
        impressionPrepared = false;
        checkVisibility();
        if (null != holder){
            holder.updateViews(true);
            prepareImpressionIfReady();
        }else{
            Logger.error("Holder is null! did bind throw an exception?");
        }

    }

    @Override
    public void onAdFailed(MiterixErrorCode reason) {
    }

    @Override
    public void onImpression(MiterixNativeAd adData) {
    }

    @Override
    public void onClicked(MiterixNativeAd adData) {
    }

    @Override
    public void onVideoAdCompleted(MiterixNativeAd adData) {
    }

    @Override
    public void onVideoAdPlayingStateChanged(boolean isPlaying) {
    }

    private void reportImpressionIfVisible() {
        // Requires isShown (this view and all ancestors visible) and a started video. No flag
        // limits this path, so every scroll or window-visibility change that meets these
        // conditions calls nativeAdImpression.
        if (isShown() && null != nativeAd) {
            MiterixNativeAdData adData = nativeAd.getNativeAdData();
            if (adData != null && adData.isVideoStarted()) {
                nativeAd.nativeAdImpression(adData);
                Logger.debug("IAnativeAdView: potential impression reported " + this);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity){
        Logger.debug("IAnativeAdView: onActivityStopped " + this);
        // Lifecycle events arrive for any activity. Only those whose activity is this view's own
        // context pause the video.
        if (activity.equals(getContext())){
            Logger.debug("IAnativeAdView: onActivityStopped our activity! pause!");
            if (holder != null){
                holder.pauseVideo();
            }

            if (null != videoConfig && videoConfig.inFeed){
                unregisterFromVisibilityCheck();
            }

        } else {
            Logger.debug("IAnativeAdView: onActivityStopped not our activity. do nothing");
        }
    }

    @Override
    public void onActivityStarted(Activity activity){
        Logger.debug("IAnativeAdView: onActivityStarted " + this);
        if (activity.equals(getContext())){
            Logger.debug("IAnativeAdView: onActivityStarted our activity! resume!");
            if (holder != null){
                holder.resumeVideo();
            }
            // Registered even when the video is not in a feed, unlike the unregister on stop, which
            // needs inFeed.
            registerForVisibilityCheck();

        } else {
            Logger.debug("IAnativeAdView: onActivityStarted not our activity. do nothing");
        }
    }

    @Override
    public void onActivityResumed(Activity activity){
        Logger.debug("IAnativeAdView: onActivityResumed " + this);
        if (activity.equals(getContext())){
            Logger.debug("IAnativeAdView: onActivityResumed our activity! resume!");
            if (holder != null){
                holder.resumeVideo();
            }

        } else {
            Logger.debug("IAnativeAdView: onActivityResumed not our activity. do nothing");
        }
    }

    @Override
    public void onActivityPaused(Activity activity){
        if (activity.equals(getContext())){
            Logger.debug("IAnativeAdView: onActivityPaused our activity! pause!");
            if (holder != null){
                holder.pauseVideo();
            }

        } else {
            Logger.debug("IAnativeAdView: onActivityPaused not our activity. do nothing");
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Logger.debug(this + "IAnativeAdView: onAttachedToWindow");
        // Subscriptions are added again on attach. Detach stops only scroll observation, so these
        // ad subscriptions remain while the view is detached.
        if (null != nativeAd){
            nativeAd.addListener(this);
            nativeAd.addLifecycleListener(this); // activity lifecycle
            nativeAd.addAdStateListener(this);
        }
        registerForVisibilityCheck();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.debug(this + ": onDetachedFromWindow");
        unregisterFromVisibilityCheck();
    }


    /**
     * Unlike unbind, this also removes the content view and clears videoConfig, but it leaves the
     * scroll listener registered.
     */
    private void reset() {
        if (null != nativeAd){
            nativeAd.removeListener(this);
            nativeAd.removeLifecycleListener(this);
            nativeAd.removeAdStateListener(this);
            nativeAd = null;
        }
        if (holder != null) {
            holder.release();
            holder.clearImages();
            holder = null;
        }
        removeView(contentView);
        videoConfig = null;
        contentView = null;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The observer may have died since registration, register again after layout
        if (null != videoConfig && videoConfig.inFeed){
            if(visibilityObserver == null || !visibilityObserver.isAlive()){
                registerForVisibilityCheck();
            }
        }

    }

    /**
     * Called by the ViewTreeObserver and also right after an impression is prepared.
     * checkVisibility runs even without a holder, but the holder update and the impression check
     * need one.
     */
    public void onScrollChanged() {
        checkVisibility();
        if (null != holder) {
            holder.onScrollChanged();
            reportImpressionIfVisible();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Logger.debug("IAnativeAdView: onWindowVisibilityChanged");
        // The impression check runs before visibility is recomputed.
        reportImpressionIfVisible();
        checkVisibility();
    }

    @Override
    public void pauseVideo(){
        if (null != holder) {
            holder.pauseAd();
        }
    }

    @Override
    public void playVideo(){
        if (null != holder) {
            holder.resumeAd();
        }
    }

    public void destroy() {
        reset();
    }


    /**
     * Keeps contentView attached and videoConfig set. A later bind with the same view then skips
     * re-adding it but still builds a new holder.
     */
    public void unbind() {
        if (null != nativeAd) {
            nativeAd.removeListener(this);
            nativeAd.removeLifecycleListener(this);
            nativeAd.removeAdStateListener(this);
            nativeAd = null;
        }
        if (holder != null) {
            holder.release();
            holder.clearImages();
            holder = null;
        }

        unregisterFromVisibilityCheck();
    }

    public void pausePlayer(){
        // The only shown caller, checkVisibility, reaches this only after checking that nativeAd
        // is non-null and the ad is ready.
        if (nativeAd.isVideoAd() && null != nativeAd.getNativeAdData().getPlayerController()){
            nativeAd.getNativeAdData().getPlayerController().pause();
        }
    }

    protected void checkVisibility() {
        // Reset first, so visible stays false when there is no parent or no ad.
        visible = false;
        ViewGroup parent = (ViewGroup)getParent();
        if (null != parent && nativeAd != null) {
            Rect parentHitRect = new Rect();
            parent.getHitRect(parentHitRect);
            if(videoConfig != null && videoConfig.inFeed) {
                // In a feed, visible means some part of this view is on screen;
                // otherwise it follows whether the holder's content host is shown.
                visible = getLocalVisibleRect(parentHitRect);
            } else {
                visible = holder != null && holder.contentHost.isShown();
            }
            // Example: an in-feed item scrolled fully off screen makes getLocalVisibleRect return
            // false, so a ready ad's player is paused.
            if (!visible && nativeAd.isNativeAdReady()) {
                pausePlayer();
            }
        }
    }

    /**
     * Like update, but it also attempts the one-time show impression through tryPrepareImpression.
     */
    final void bind() {
        if (holder != null) {
            holder.updateViews(false);
            tryPrepareImpression();
        } else {
            Logger.e("Holder is null! did bind throw an exception?");
        }
    }

    private void tryPrepareImpression() {
        // Same once-per-readiness guard as prepareImpressionIfReady. It adds a show-time
        // impression report before the scroll check.
        if (nativeAd.isNativeAdReady() && !impressionPrepared) {
            nativeAd.prepareImpression(this, holder.getClickableAssets());
            impressionPrepared = true;
            reportImpressionIfShown();
            onScrollChanged();
        }
    }

    private void reportImpressionIfShown() {
        if (!impressionReported && isShown() && nativeAd != null) {
            MiterixNativeAdData data = nativeAd.getNativeAdData();
            // The ad data decides through shouldReportImpressionOnShow whether merely being shown
            // counts as an impression.
            if (data != null && data.shouldReportImpressionOnShow()) {
                nativeAd.nativeAdImpression(data);
                impressionReported = true;
                Logger.d("IAnativeAdView: potential impression reported");
            }
        }
    }

    final void release() {
        // Identical to unbind: the content view stays attached.
        unbind();
    }

    /**
     * These four callbacks act only when the holder has a video view. onPaused and onResumed
     * suspend and resume it, while onVideoPaused and onVideoPlayed pause playback and resume it
     * with true.
     */
    @Override
    public final void onVideoPaused()
    {
        if(holder != null)
        {
            if ( holder.videoView != null )
                holder.videoView.pausePlayback();
        }
    }

    @Override
    public final void onVideoPlayed()
    {
        if(holder != null)
        {
            if ( holder.videoView != null )
                holder.videoView.resumeVideo(true);
        }
    }

    @Override
    public final void onPaused()
    {
        if(holder != null)
        {
            if ( holder.videoView != null )
                holder.videoView.suspend();
        }
    }

    @Override
    public final void onResumed()
    {
        if(holder != null)
        {
            if ( holder.videoView != null )
                holder.videoView.resume();
        }
    }
}
