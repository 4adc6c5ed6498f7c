/*
 * Hosts a video ad: a texture-view surface with stacked overlays for resume, buffering and a
 * frozen snapshot frame, plus an optional error message and call-to-action button. Media player
 * and controller callbacks may arrive off the UI thread, so most are posted to the view before
 * they toggle overlays or reach the single Listener kept in a ListenerHolder. Surface callbacks
 * drive binding: surfaceCreated sets surfaceReady and calls attachSurface. surfaceDestroyed,
 * detaching from the window and release all unbind through detachSurface. setupViews must run
 * before the overlay setters, icon methods or attachSurface, and createErrorOverlay must run
 * before any state change reaches setErrorVisible.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;

class VideoAdView extends RelativeLayout implements View.OnClickListener, IAMediaPlayer.IAplayerListener, IAMediaPlayer.IAplayerProgressListener, IAmediaPlayerController.Listener, IAsurfaceManagerBase.SurfaceManagerListener, MiterixInternalBrowserActivity.InternalBrowserListener {
    LinearLayout snapshotLayout;
    OverlayButton ctaButton;
    OverlayButton progressReporter;
    /**
     * Read and cleared by the next resumeVideo call; while it is set, that call may start playback
     * only if canResume agrees.
     */
    protected boolean pendingResume = false;
    protected LinearLayout playOverlay;
    protected LinearLayout progressOverlay;
    protected LinearLayout errorOverlay;
    protected boolean suspended;
    /**
     * Last state handled by handlePlayerState, used to ignore repeated notifications of the same
     * state.
     */
    protected IAplayerState playerState;
    protected AdSpotConfig ad;
    protected IAmediaPlayerController playerController;
    protected IAsurfaceManagerBase surfaceManager;
    /**
     * Passed unchanged to the progress reporter with each position update.
     */
    protected String analyticsTag = null;
    /**
     * Makes release run its teardown only once.
     */
    private boolean released;
    private ImageView overlayIcon;
    /**
     * Set and cleared by the surface callbacks; attachSurface binds the player only while it is
     * true.
     */
    private boolean surfaceReady;
    private boolean autoResume = true;
    private boolean interactive = true;
    /**
     * Ensures onReady fires at most once per view, since it is never reset.
     */
    private boolean readyNotified = false;
    /**
     * Filled by createCtaButton and passed to the controller by handleClick.
     */
    private String clickUrl;
    private Context context;
    private ImageView snapshotView;
    /**
     * Becomes null on release, after which setListener does nothing and getListener returns null.
     */
    private VideoAdView.ListenerHolder listeners;

    /**
     * Leaves context, ad, controller and listeners unset, so listener access returns null.
     */
    VideoAdView(Context context, AttributeSet attrs) {
        super(context, (AttributeSet) null);
    }

    VideoAdView(Context context, AdSpotConfig ad, IAmediaPlayerController playerController, boolean autoResume, boolean interactive) {
        super(context);
        this.context = context;
        this.ad = ad;
        this.playerController = playerController;
        this.autoResume = autoResume;
        this.interactive = interactive;
        this.listeners = new VideoAdView.ListenerHolder();
        this.setBackgroundColor(-16777216);
    }

    final void setListener(VideoAdView.Listener aListener) {
        if (this.listeners != null) {
            this.listeners.listener = aListener;
        }

    }

    final VideoAdView.Listener getListener() {
        return this.listeners == null ? null : this.listeners.listener;
    }

    boolean canStart() {
        return true;
    }

    /**
     * Builds the view stack in add order: surface, play overlay, progress overlay, snapshot layer.
     * Views added later draw on top, so the error overlay and CTA button added afterwards cover
     * these.
     */
    protected boolean setupViews() {
        Logger.debug(this.logPrefix() + "init called");
        this.setLayoutParams(new LayoutParams(-1, -1));
        Logger.debug(this.logPrefix() + "creating 4.0 texture view surface");
        this.surfaceManager = new TextureViewSurfaceManager(this.context);

        // The listener is assigned before attachTo so that surface lifecycle callbacks reach this
        // view.
        this.surfaceManager.listener = this;
        this.surfaceManager.attachTo(this);
        this.playOverlay = new LinearLayout(this.getContext());
        this.playOverlay.setBackgroundColor(-2009910477);
        this.playOverlay.setGravity(17);
        // Overlays start hidden and are shown by the visibility setters.
        this.playOverlay.setVisibility(View.GONE);
        int overlayIconSize = UrlUtils.dpToPx(this.getContext(), 70);
        this.overlayIcon = new ImageView(this.getContext());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(overlayIconSize, overlayIconSize, 1.0F);
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        this.playOverlay.addView(this.overlayIcon, iconParams);
        this.addView(this.playOverlay, new LayoutParams(-1, -1));
        // Tapping the play overlay resumes playback through resumeFromOverlay.
        this.playOverlay.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                VideoAdView.this.resumeFromOverlay();
            }
        });
        this.progressOverlay = new LinearLayout(this.getContext());
        this.progressOverlay.setBackgroundColor(-2009910477);
        this.progressOverlay.setGravity(17);
        this.progressOverlay.setVisibility(View.GONE);
        ProgressBar progressBar = new ProgressBar(this.getContext(), null, 16842874);
        this.progressOverlay.addView(progressBar, new LinearLayout.LayoutParams(-2, -2));
        this.addView(this.progressOverlay, new LayoutParams(-1, -1));
        // This empty listener makes the overlay clickable, so taps while buffering are consumed
        // instead of reaching views underneath.
        this.progressOverlay.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
            }
        });
        this.snapshotLayout = new LinearLayout(this.getContext());
        this.addView(this.snapshotLayout);
        this.snapshotLayout.setLayoutParams(new LayoutParams(-1, -1));
        this.snapshotLayout.setBackgroundColor(-16777216);
        this.snapshotLayout.setGravity(17);
        this.snapshotLayout.setVisibility(View.GONE);
        this.snapshotView = new ImageView(this.getContext());
        LayoutParams lp = new LayoutParams(-2, -2);
        lp.addRule(13);
        this.snapshotLayout.addView(this.snapshotView, lp);
        this.snapshotView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The snapshot tap uses the controller's no-argument click-through, unlike the CTA, which
        // passes clickUrl.
        this.snapshotLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if(VideoAdView.this.playerController != null) {
                    VideoAdView.this.playerController.openClickThrough();
                }

                if(VideoAdView.this.getListener() != null) {
                    VideoAdView.this.getListener().onClicked();
                }
            }
        });
        // Registered through a static setter, so the browser's callbacks go to whichever view
        // registered last.
        MiterixInternalBrowserActivity.setInternalBrowserListener(this);
        return true;
    }

    /**
     * Added after setupViews' views, so when visible it covers the surface and the other overlays.
     * Taps go to the onErrorClick hook, which does nothing in this class.
     */
    protected final void createErrorOverlay() {
        this.errorOverlay = new LinearLayout(this.getContext());
        this.errorOverlay.setBackgroundColor(-16777216);
        this.errorOverlay.setGravity(17);
        this.errorOverlay.setVisibility(View.GONE);
        TextView message = new TextView(this.getContext());
        message.setTextColor(-1);
        message.setTextSize(16.0F);
        message.setGravity(17);
        message.setText("Connection was lost\ncannot play video");
        this.errorOverlay.addView(message, new LinearLayout.LayoutParams(-2, -2));
        this.addView(this.errorOverlay, new LayoutParams(-1, -1));
        this.errorOverlay.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                VideoAdView.this.onErrorClick();
            }
        });
    }

    protected void onErrorClick() {
    }

    /**
     * Passing true makes a Completed or Prepared video seek with the flag set. The overlay is
     * hidden even if resumeVideo fails.
     */
    protected void resumeFromOverlay() {
        this.resumeVideo(true);
        this.setPlayOverlayVisible(false);
    }

    /**
     * The position argument is ignored, and the current position is read back from the player.
     */
    public final void progress(int position) {
        this.reportPosition();
    }

    void populate() {
        Logger.debug(this.logPrefix() + "populate called");
        if (this.playerController != null) {
            final IAMediaPlayer mediaPlayer = this.playerController.getMediaPlayer();
            if (mediaPlayer != null && this.surfaceManager != null) {
                this.reportPosition();
            }
        }
    }

    /**
     * Computes whole seconds left and posts the update onto the progress reporter. For example, a
     * duration of 30500 and a position of 12000 give 18500 ms, reported as 30 s total and 18 s
     * remaining. A negative remainder, or a stopped player sitting exactly at the duration, is
     * forced to 0.
     */
    private void reportPosition() {
        if(this.playerController != null) {
            IAMediaPlayer mediaPlayer = this.playerController.getMediaPlayer();
            if(mediaPlayer != null && mediaPlayer.isPlayable()) {
                final int duration = mediaPlayer.getDuration();
                int current = mediaPlayer.getCurrentPosition();
                int remaining = duration - current;
                if(remaining < 0 || !mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() == duration) {
                    remaining = 0;
                }

                final int remainingSeconds = remaining / 1000;
                if(this.progressReporter != null) {
                    this.progressReporter.post(new Runnable() {
                        public final void run() {
                            VideoAdView.this.reportPlaybackPosition(duration / 1000, remainingSeconds, VideoAdView.this.analyticsTag);
                        }
                    });
                }

            }
        }
    }

    /**
     * In this class the duration argument is not used; only the remaining seconds and tag reach
     * the reporter.
     */
    protected void reportPlaybackPosition(int duration, final int remainingSeconds, String analyticsTag) {
        if(progressReporter != null) {
            progressReporter.update(remainingSeconds, analyticsTag);
        }

    }

    /**
     * Posting moves state handling onto the view's UI thread, whichever thread the player reports
     * from.
     */
    public final void onPlayerStateChanged(final IAplayerState state) {
        this.post(new Runnable() {
            public final void run() {
                VideoAdView.this.handlePlayerState(state);
            }
        });
    }

    /**
     * Repeated states are dropped. Prepared hides the error, reports the position and fires
     * onReady only the first time. Playing hides the error and play overlays, and Error shows the
     * error and hides the play overlay. Completed goes to onPlaybackCompleted. Any state that
     * changed, including ones with no case here, ends in onStateChanged.
     */
    protected final void handlePlayerState(IAplayerState state) {
        Logger.verbose(this.logPrefix() + "storyPlayerStateChanged: called with " + state);
        if(this.playerState == state) {
            Logger.verbose(this.logPrefix() + "storyPlayerStateChanged: state didn\'t change");
        } else {
            this.playerState = state;
            Logger.debug(this.logPrefix() + "playerStateChanged = " + state);
            if(state == IAplayerState.Prepared) {
                this.setErrorVisible(false);
                this.reportPosition();
                if(!this.readyNotified) {
                    this.readyNotified = true;
                    if(this.getListener() != null) {
                        this.getListener().onReady(this);
                    }
                }
            } else if(state == IAplayerState.Completed) {
                this.onPlaybackCompleted();
            } else if(state == IAplayerState.Playing) {
                this.setErrorVisible(false);
                this.setPlayOverlayVisible(false);
            } else if(state == IAplayerState.Error) {
                this.setErrorVisible(true);
                this.setPlayOverlayVisible(false);
            }

            this.onStateChanged();
        }
    }

    protected void onPlaybackCompleted() {
    }

    /**
     * Returns true only when a saved frame was shown. In that case the frame fades in over 500 ms
     * and stays visible because of fill-after, and the controller is told. A missing frame hides
     * the snapshot layer, and a missing ad, unsupported device or null controller returns false
     * without touching it.
     */
    protected final boolean showSnapshot() {
        if(this.ad == null) {
            return false;
        } else if(!DeviceSupport.isSnapshotSupported()) {
            return false;
        } else {
            IAmediaPlayerController pc = this.playerController;
            if(pc == null) {
                return false;
            } else {
                Bitmap bitmap = pc.getSavedFrame();
                if(bitmap != null) {
                    this.snapshotView.setImageBitmap(bitmap);
                    Animation anim = AnimationUtils.loadAnimation(this.getContext(), 17432576);
                    anim.setDuration(500L);
                    anim.setFillAfter(true);
                    this.snapshotLayout.setVisibility(View.VISIBLE);
                    this.snapshotLayout.startAnimation(anim);
                    this.playerController.onSnapshotDisplayed();
                    return true;
                }

                this.snapshotLayout.setVisibility(View.GONE);
                return false;
            }
        }
    }

    public final void onPlayerPositionChanged(IAMediaPlayer.IAplayerPosition ps) {
    }

    /**
     * Registers this view with the controller and player even when the surface is not ready;
     * binding happens only once surfaceReady is true. surfaceManager must already exist from
     * setupViews.
     */
    protected final void attachSurface() {
        Logger.debug(this.logPrefix() + "attach surface called ");
        if(this.playerController != null) {
            this.playerController.addListener(this);
            IAMediaPlayer mediaPlayer = this.playerController.getMediaPlayer();
            if(mediaPlayer != null) {
                if(this.surfaceReady) {
                    this.surfaceManager.bindPlayer(mediaPlayer);
                } else {
                    Logger.debug(this.logPrefix() + "attach surface called but surface was not yet created");
                }

                mediaPlayer.addProgressListener(this);
                mediaPlayer.addStateListener(this);
            }

            this.surfaceManager.setVisibilityFlag(View.VISIBLE);
        }

    }

    /**
     * The pending flag is captured and cleared before any early return, so it affects only this
     * one call. A Completed or Prepared player is seeked to position 1 instead of started.
     * Otherwise start runs unless a pending resume is vetoed by canResume. For example, with the
     * flag set and canResume false, the method falls through and returns false. A null player or
     * an unplayable one also returns false.
     */
    protected boolean resumeVideo(boolean seekToCurrent) {
        Logger.debug(this.logPrefix() + "resumeVideo called");
        boolean hasPending = this.pendingResume;
        this.pendingResume = false;
        if(this.playerController == null) {
            return false;
        } else {
            IAMediaPlayer mediaPlayer = this.playerController.getMediaPlayer();
            if(mediaPlayer != null) {
                if(!mediaPlayer.isPlayable()) {
                    Logger.debug(this.logPrefix() + "try to resume video when video is not ready ");
                    return false;
                }

                IAplayerState state = mediaPlayer.getPlayerState();
                if(state == IAplayerState.Completed || state == IAplayerState.Prepared) {
                    mediaPlayer.seek(1, seekToCurrent || this.canAutoResume());
                    Logger.debug(this.logPrefix() + "resumeVideo seeking to start");
                    return true;
                }

                if(!hasPending || this.canResume()) {
                    mediaPlayer.start();
                    Logger.debug(this.logPrefix() + "resumeVideo calling start");
                    return true;
                }
            }

            Logger.debug(this.logPrefix() + "resumeVideo - could not resume video!");
            return false;
        }
    }

    protected boolean canResume() {
        return true;
    }

    protected final void resetPausedPosition() {
        Logger.debug(this.logPrefix() + "resetPausedVideoPosition");
    }

    protected final void savePosition(int pos) {
        Logger.debug(this.logPrefix() + "Saving current video position = " + pos);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Leaving the window unbinds the surface and removes this view's player and controller
     * listeners.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.detachSurface();
    }

    /**
     * overlayIcon exists only after setupViews, as it does for showPlayIcon.
     */
    final void showReplayIcon() {
        this.overlayIcon.setImageDrawable(IAdrawable.REPLAY.getDrawable(this.getContext(), -1));
    }

    final void showPlayIcon() {
        this.overlayIcon.setImageDrawable(IAdrawable.PLAY.getDrawable(this.getContext(), -1));
    }

    /**
     * Builds the button at most once. For native ads the URL comes from the native data, and any
     * non-null value counts. For other ads the response is cast to AdResponse, and a non-empty
     * click-through URL is required. Without a URL no button is added.
     */
    final void createCtaButton() {
        if (this.ctaButton == null) {
            boolean ctaFound = false;
            NativeAdResponse adResponse = null;
            MiterixNativeAdData nativeAd = null;
            if(this.ad.getAdType() == InternalAdType.Native) {
                adResponse = (NativeAdResponse)this.ad.getAdResponse();
                if(adResponse != null) {
                    nativeAd = new MiterixNativeAdData("miterix", adResponse);
                    this.clickUrl = nativeAd.getCallToActionUrl(this.context);
                    if(this.clickUrl != null) {
                        ctaFound = true;
                    }
                }
            } else {
                AdResponse videoResponse = (AdResponse)this.ad.getAdResponse();
                if(videoResponse.clickThrough != null) {
                    this.clickUrl = videoResponse.clickThrough.getUrl();
                    if(!TextUtils.isEmpty(this.clickUrl)) {
                        ctaFound = true;
                    }
                }
            }

            if (ctaFound) {
                String ctaText = null;
                // adResponse is non-null only on the native path, where nativeAd was also built.
                // The label falls back to "Visit Us" when no CTA text asset exists.
                if (adResponse != null) {
                    ctaText = nativeAd.getDataAssetValue(MiterixNativeDataAssetType.CTA_TEXT);
                }

                this.ctaButton = new OverlayButton(this.context, -1, 0, 15, true);
                this.ctaButton.setText(ctaText != null ? ctaText : "Visit Us");
                this.addView(this.ctaButton);
                RelativeLayout.LayoutParams ctaLp = new RelativeLayout.LayoutParams(-2, -2);
                // Rules 11 and 10 pin the button to the parent's right and top edges, with a 15 dp
                // top margin.
                ctaLp.addRule(11);
                ctaLp.addRule(10);
                ctaLp.rightMargin = 0;
                ctaLp.topMargin = UrlUtils.dpToPx(this.getContext(), 15);
                this.ctaButton.setLayoutParams(ctaLp);
                this.ctaButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        VideoAdView.this.handleClick();
                    }
                });
            }

        }
    }

    /**
     * The controller opens clickUrl first, then the listener is told of the click.
     */
    protected final void handleClick() {
        if (this.playerController != null) {
            this.playerController.openClickThrough(this.clickUrl);
        }

        if (this.getListener() != null) {
            this.getListener().onClicked();
        }

    }

    /**
     * With no controller or player this returns true, so a missing player counts as completed.
     */
    final boolean isCompleted() {
        if (this.playerController != null) {
            IAMediaPlayer mediaPlayer = this.playerController.getMediaPlayer();
            if (mediaPlayer != null) {
                return mediaPlayer.getPlayerState() == IAplayerState.Completed;
            }
        }

        return true;
    }

    void pausePlayback() {
        if (this.playerController != null && this.playerController.getMediaPlayer() != null) {
            IAMediaPlayer mediaPlayer = this.playerController.getMediaPlayer();
            mediaPlayer.pause();
        }

    }

    final boolean isPlayerActive() {
        boolean retStatus = false;
        if (this.playerController != null && this.playerController.getMediaPlayer() != null) {
            retStatus = this.playerController.getMediaPlayer().isPlaying();
        }

        return retStatus;
    }

    /**
     * A move to the background is reported to the listener as the ad opening an external app.
     */
    public void onApplicationInBackground() {
        if(this.getListener() != null) {
            this.getListener().onAdWillOpenExternalApp();
        }

    }

    public void onInternalBrowserDismissed() {
        if (this.getListener() != null) {
            this.getListener().onInternalBrowserDismissed();
        }

    }

    /**
     * These setters dereference overlays built by setupViews, and the error overlay by
     * createErrorOverlay.
     */
    protected final void setPlayOverlayVisible(boolean visible) {
        this.playOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected final void setProgressVisible(boolean visible) {
        this.progressOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setErrorVisible(boolean visible) {
        this.errorOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected final void hideCta(boolean hide) {
        if(this.ctaButton != null) {
            this.ctaButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        }

    }

    public void onPlayerControllerEvent(IAplayerControllerEvent event) {
    }

    /**
     * The listener is notified at once on the caller's thread, while the overlay changes are
     * posted. The error argument is not inspected, and the code is always SDK_INTERNAL_ERROR.
     */
    public void onPlayerControllerError(IAmediaPlayerController.IAPlayerError error) {
        if(this.getListener() != null) {
            this.getListener().onFailure(this, MiterixErrorCode.SDK_INTERNAL_ERROR);
        }

        this.post(new Runnable() {
            public final void run() {
                VideoAdView.this.setErrorVisible(true);
                VideoAdView.this.setProgressVisible(false);
                VideoAdView.this.setPlayOverlayVisible(false);
            }
        });
    }

    /**
     * The surface is handed the player and hidden only when the surface manager reports ready. The
     * player and controller listeners are removed regardless.
     */
    void detachSurface() {
        Logger.debug(this.logPrefix() + "detachSurface");
        if(this.playerController != null) {
            this.playerController.removeListener(this);
            IAMediaPlayer mediaPlayer = this.playerController.getMediaPlayer();
            if(mediaPlayer != null) {
                if(this.isSurfaceReady()) {
                    this.surfaceManager.setMediaPlayer(mediaPlayer);
                    this.surfaceManager.setVisibilityFlag(View.GONE);
                }

                mediaPlayer.removeProgressListener(this);
                mediaPlayer.removeStateListener(this);
            }
        }

    }

    /**
     * After the first call the listener is dropped, so later callbacks reach no listener. Repeat
     * calls only set released again.
     */
    final void release() {
        if(!this.released) {
            this.detachSurface();
            this.setListener(null);
            this.listeners = null;
        }

        this.released = true;
    }

    /**
     * Auto-resume needs both the constructor flag and device support.
     */
    protected boolean canAutoResume() {
        return !this.autoResume ? false : DeviceSupport.isAutoResumeEnabled();
    }

    protected final boolean isInteractive() {
        return this.interactive;
    }

    /**
     * The flag must be set before attachSurface, which binds the player only when it is true.
     */
    public void surfaceCreated() {
        this.surfaceReady = true;
        this.attachSurface();
    }

    public void surfaceChanged() {
    }

    /**
     * The flag is cleared first. detachSurface checks the surface manager's own readiness, not
     * this flag.
     */
    public void surfaceDestroyed() {
        this.surfaceReady = false;
        this.detachSurface();
    }

    void suspend() {
        this.suspended = true;
    }

    void resume() {
        this.suspended = false;
    }

    void onStateChanged() {
    }

    public void onClick(View view) {
    }

    /**
     * Buffering changes are posted, then shown or hidden through the spinner overlay.
     */
    public void onBufferingChanged(final boolean visible) {
        this.post(new Runnable() {
            public final void run() {
                VideoAdView.this.setProgressVisible(visible);
            }
        });
    }

    /**
     * Asks the surface manager directly, independent of the surfaceReady field.
     */
    protected final boolean isSurfaceReady() {
        return this.surfaceManager != null && this.surfaceManager.isReady();
    }

    /**
     * Includes the thread id and name so logs show which thread each callback ran on.
     */
    protected final String logPrefix() {
        return "vv(" + this + ")" + ": T:" + Thread.currentThread().getId() + "-" + Thread.currentThread().getName() + " ";
    }

    /**
     * Receives ad events. onReady fires at most once per view, and onFailure is raised with
     * SDK_INTERNAL_ERROR on controller errors.
     */
    interface Listener {
        void onReady(View videoAdView);

        void onCompleted();

        void onFailure(View videoAdView, MiterixErrorCode miterixErrorCode);

        void onDismissed();

        void onClicked();

        void onAdWillOpenExternalApp();

        void onInternalBrowserDismissed();
    }

    /**
     * The indirection lets release drop the listener by nulling the holder reference.
     */
    static final class ListenerHolder {
        private Listener listener;
    }
}
