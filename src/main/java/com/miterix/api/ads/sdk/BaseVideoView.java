/*
 * Provides an abstract RelativeLayout that shows an ad video. It builds a frame for the video
 * surface and stacks overlays over it: a progress bar, a mute button, a remaining-time label,
 * loading, play and error layers, and a call-to-action button. These are tied to a player
 * controller and its media player. Window attach and detach drive the surface. onAttachedToWindow
 * calls attachSurface, which creates the texture view manager and, once a surface exists, binds
 * the player and registers progress and state listeners; detaching pauses and releases it. Player
 * callbacks flow into handlePlayerState and updateProgress, which refresh the overlays and report
 * readiness, completion and the two-second played event. Subclasses supply the button size and
 * Moat settings.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

abstract class BaseVideoView extends RelativeLayout implements View.OnClickListener, IAMediaPlayer.IAplayerProgressListener, IAMediaPlayer.IAplayerListener, IAmediaPlayerController.Listener, IAsurfaceManagerBase.SurfaceManagerListener, MiterixInternalBrowserActivity.InternalBrowserListener {

    /**
     * Ad being shown; it supplies the click-through URL, the played event and the Moat parameters,
     * and showThumbnail and reportPlayed do nothing while it is null.
     */
    protected AdSpotConfig adResponse;
    private Context context;
    private VideoAdView.Listener viewListener;
    protected boolean suspended;
    protected boolean destroyed;
    protected IAplayerState playerState;
    /**
     * Guards notifyReady so the listener's onReady fires at most once for this view, even if the
     * player reaches Prepared again.
     */
    private boolean readyNotified = false;
    /**
     * Starts true, becomes false in onAttachedToWindow and true again in onDetachedFromWindow;
     * canAutoPlay returns it as is.
     */
    private boolean detached = true;
    /**
     * Set when a non-forced resumeVideo finds that canPlayVideo fails; the next resumeVideo reads
     * it into wasPendingResume and clears it before doing anything else.
     */
    protected boolean resumePending = false;

    /**
     * True from surfaceCreated until surfaceDestroyed or releaseTextureView; attachSurface binds
     * the player to the surface only while it is true.
     */
    private boolean surfaceReady;
    protected IAmediaPlayerController playerController;
    /**
     * Value in milliseconds last drawn by the progress animation; it advances in steps of 200.
     */
    private int progressValue;
    /**
     * Milliseconds at which the running progress animation stops; showProgress always sets it 800
     * above the animation's starting value.
     */
    private int progressTarget;
    MiterixBaseVideoViewConfig videoConfig;
    protected TextureViewSurfaceManager textureViewManager;

    protected ImageView playButton;
    ImageView muteButton;

    protected LinearLayout playOverlay;
    protected LinearLayout loadingOverlay;
    protected LinearLayout errorOverlay;
    protected OverlayButton visitUsButton;
    OverlayButton timeRemainingView;
    private ThemedProgressBar progressBar;
    ImageView thumbnailView;
    LinearLayout thumbnailContainer;
    protected ViewGroup videoContainer;
    private String visitUrl;

    /**
     * Built lazily in scheduleSeekTo and reused, so cancelSeekTo and removePendingCallbacks can
     * remove it by identity.
     */
    Runnable seekRunnable;
    private Runnable progressRunnable;


    /**
     * Mute state last drawn on the button; null means nothing has been drawn yet, so the first
     * updateMuteButton always sets an icon.
     */
    Boolean muted = null;

    /**
     * Read by addProgressBar when the bar is built; setProgressVisible also applies it to a bar
     * that already exists.
     */
    private boolean progressVisible = false;


    /**
     * Pixel margin used for the corner controls, converted from the subclass's getButtonSize in
     * dp.
     */
    protected int buttonMargin;
    /**
     * Optional text that formatTime appends after the remaining time.
     */
    protected String overlayText = null;

    /**
     * adResponse must not be null here, because loadVisitUrl calls getAdData on it without a null
     * check. getButtonSize is an abstract call made from the constructor, so an override runs
     * before its subclass's own fields are initialized.
     */
    BaseVideoView(Context context, AdSpotConfig adResponse, IAmediaPlayerController playerController, MiterixBaseVideoViewConfig config) {
        super(context);
        this.context = context;
        this.adResponse = adResponse;
        this.videoConfig = config;
        this.playerController = playerController;
        progressVisible = true;
        this.buttonMargin = UrlUtils.dpToPx(context, getButtonSize());
        loadVisitUrl();
    }


    void setViewListener(VideoAdView.Listener l) {
        viewListener = l;
    }

    VideoAdView.Listener getViewListener() {
        return viewListener;
    }

    /**
     * Safe to call before initView; the flag is stored and picked up when the bar is created.
     */
    void setProgressVisible(boolean val) {
        progressVisible = val;
        if (progressBar != null) progressBar.setVisibility(val ? VISIBLE : INVISIBLE);
    }

    boolean isSeekable() {
        return true;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Returns true before the first attach and after any detach, and false while attached to a
     * window.
     */
    protected boolean canAutoPlay() {
        return detached;
    }

    /**
     * Clears all children first, so calling it again rebuilds the view instead of duplicating it.
     * In a RelativeLayout later children draw on top. This order puts the video frame at the
     * bottom, the overlays above it, and the error layer, added last, over everything.
     */
    protected boolean initView() {
        Logger.debug(getLogTag() + "init called");
        removeAllViews();
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addVideoContainer();
        addOverlays();
        addControls();
        return true;
    }

    /**
     * The frame wraps its content and is centered; createTextureView attaches the video surface
     * inside it.
     */
    protected void addVideoContainer() {
        videoContainer = new FrameLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(videoContainer, params);
    }

    protected void addOverlays() {
        addProgressBar();
        addMuteButton();
        addTimeRemainingView();
        addLoadingOverlay();
        addPlayOverlay();
    }

    protected void addControls() {
        addVisitUsButton();
        addErrorOverlay();
    }

    /**
     * Builds the texture view manager only once. A newly created manager has no surface yet, so
     * surfaceReady is reset to false.
     */
    protected void createTextureView() {
        if (textureViewManager == null) {
            Logger.debug(getLogTag() + "creating 4.0 texture view surface");
            textureViewManager = new TextureViewSurfaceManager(context);
            textureViewManager.setMediaPlayer(playerController.getMediaPlayer());
            surfaceReady = false;
        }
        // The listener is set on every call, so a reused manager also reports surface events to
        // this view.
        textureViewManager.listener = this;
        // If the manager already holds a ready surface when it is attached, the path continues at
        // once through surfaceCreated instead of waiting for a callback.
        if (textureViewManager.attachTo(videoContainer)) {
            if (textureViewManager.isReady()) {
                surfaceCreated();    // the surface already exists, so its creation callback was missed
            }
        }
    }

    void addMuteButton() {
        // A null position from the config skips the button entirely, so muteButton stays null;
        // updateMuteButton and setControlsVisible both allow for that.
        MiterixPlayerTimePosition pos = videoConfig.getOverlayPosition(MiterixVideoPlayerOverlay.Mute_Button);
        if (pos == null) {
            Logger.verbose(getLogTag() + "addMuteButton - mute position is null. ignoring");

            return;
        }
        Logger.verbose(getLogTag() + "addMuteButton: Adding mute button in: " + pos);
        muteButton = new ImageView(getContext());
        // createLayoutParams sets the corner rules, and the fixed 30dp square below then replaces
        // its wrap-content size.
        LayoutParams muteButtonParam = createLayoutParams(pos, buttonMargin, buttonMargin);
        int muteButtonSize = UrlUtils.dpToPx(getContext(), 30);
        int p = UrlUtils.dpToPx(getContext(), 5);
        muteButtonParam.width = muteButtonSize;
        muteButtonParam.height = muteButtonSize;
        addView(muteButton, muteButtonParam);
        muteButton.setPadding(p, p, p, p);
        updateMuteButton();
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isMuted also counts a music stream volume of 0 as muted. For example, with the
                // volume at 0 and the controller unmuted, a click takes this branch and unmutes
                // the controller. The icon still shows muted, because the volume is still 0.
                if (BaseVideoView.this.isMuted()) {
                    unmute();
                    // Event codes 8 here and 7 in the other branch are handed to the controller's
                    // trackEvents through applyFlags.
                    applyFlags(8);
                    setMute(false);


                } else {
                    mute();
                    applyFlags(7);
                    setMute(true);
                }


                // Redraws the icon from the new state; updateMuteButton only changes the drawable
                // when the state differs from the one last drawn.
                updateMuteButton();
            }
        });
    }

    /**
     * The play button must exist before setPlayIcon, which sets its drawable, so addPlayButton
     * runs first.
     */
    protected void addPlayOverlay() {
        playOverlay = new LinearLayout(getContext());
        playOverlay.setBackgroundColor(0x88333333);
        playOverlay.setGravity(Gravity.CENTER);
        addPlayButton(playOverlay);
        setPlayIcon();
        RelativeLayout.LayoutParams playOverlayLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        playOverlayLayoutParam.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        // The overlay starts hidden; handlePlayerState and onPlayClicked later toggle it, and a
        // tap anywhere on it calls onPlayClicked.
        setPlayOverlayVisible(false);
        addView(playOverlay, playOverlayLayoutParam);
        playOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClicked();
            }
        });
    }

    private void addLoadingOverlay() {
        loadingOverlay = new LinearLayout(getContext());
        loadingOverlay.setBackgroundColor(0x88333333);
        loadingOverlay.setGravity(Gravity.CENTER);
        loadingOverlay.setVisibility(GONE);
        // This spinner is a local view shown while buffering, separate from the progressBar field
        // at the bottom edge.
        ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);

        loadingOverlay.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams loadingOverlayLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingOverlayLayoutParam.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(loadingOverlay, loadingOverlayLayoutParam);
        // Giving the overlay a click listener makes it clickable, so taps made while loading stop
        // here and never reach the views underneath.
        loadingOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // swallow
            }
        });
    }

    protected void addErrorOverlay() {
        errorOverlay = new LinearLayout(getContext());
        // Opaque and full size, so when shown it fully covers the video and the controls added
        // before it.
        errorOverlay.setBackgroundColor(0xff000000);
        errorOverlay.setGravity(Gravity.CENTER);
        errorOverlay.setVisibility(GONE);
        TextView message = new TextView(getContext());
        message.setTextColor(0xffffffff);
        message.setTextSize(16);
        message.setGravity(Gravity.CENTER);
        message.setText("Connection was lost\ncannot play video");
        errorOverlay.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(errorOverlay, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onErrorClicked();
            }
        });
    }

    private void addProgressBar() {
        UrlUtils.dpToPx(getContext(), 10);
        // The bar's colors come from the view config.
        progressBar = new ThemedProgressBar(getContext(), null, 16973855, videoConfig.getProgressBarBackgroundColor(), videoConfig.getProgressBarSecondaryColor());
        progressBar.setProgress(0);
        // This id is the anchor that createLayoutParams uses with ABOVE, so bottom-corner controls
        // sit just over this bar.
        progressBar.setId(12121);
        // Full width and 2dp tall, pinned to the bottom edge.
        LayoutParams prParams = new LayoutParams(LayoutParams.MATCH_PARENT, UrlUtils.dpToPx(getContext(), 2));
        prParams.addRule(ALIGN_PARENT_BOTTOM);
        prParams.setMargins(0, 0, 0, 0);

        if (!progressVisible) progressBar.setVisibility(View.GONE);
        addView(progressBar, prParams);
    }

    /**
     * Does nothing in this class; it is the hook that taps on the error overlay reach.
     */
    protected void onErrorClicked() {
    }

    protected void onPlayClicked() {
        // Resets the animation state so showProgress animates forward from the start. Otherwise a
        // large leftover progressValue would make the restart look like a backward move and snap
        // the bar into place.
        progressValue = progressTarget = 0;
        // force is true, so canPlayVideo is not consulted before the player is started or seeked.
        resumeVideo(true);
        setPlayOverlayVisible(false);

    }

    @Override
    public void progress(int length) {
        updateProgress();
    }

    void populate() {
        Logger.debug(getLogTag() + "populate called");
        updateProgress();
    }

    /**
     * Does nothing without a controller. The mute icon is refreshed on every call, even when the
     * player is not yet playable.
     */
    void updateProgress() {
        Logger.debug(getLogTag() + "updateProgress called");
        if (playerController == null) return;
        updateMuteButton();
        IAMediaPlayer player = playerController.getMediaPlayer();
        if (player != null) {
            if (player.isPlayable()) {
                int duration = player.getDuration();
                // Integer division truncates to whole seconds. For example, a duration of 15000 ms
                // at position 4300 gives 10700 / 1000 = 10, so showProgress receives 15 and 10.
                int remaining = (duration - player.getCurrentPosition()) / 1000;
                // A negative result, or a stopped player sitting exactly at the end, is shown as 0
                // remaining.
                if (remaining < 0 || (!player.isPlaying() && (player.getCurrentPosition() == duration)))
                    remaining = 0;
                showProgress(duration / 1000, remaining, overlayText);
                // Asked on each update, so the played event is sent as soon as the controller
                // reports the two-second mark is due.
                if (playerController.shouldReportPlayedTwoSeconds()) {
                    Logger.debug("video view update progress - reporting played for 2 seconds");
                    ClickTracker.onVideoPlayed();
                    reportPlayed();
                }

            }
            // Hides the loading layer whenever the player is not buffering, even if it is not yet
            // playable.
            if (player != null && !player.buffering) setLoadingVisible(false);
        }
    }

    /**
     * Any running animation is cancelled first, so at most one progressRunnable is ever posted.
     */
    protected void showProgress(int durationSeconds, int timeRemaining, String overlayText) {
        if (timeRemainingView != null) timeRemainingView.setText(formatTime(timeRemaining, overlayText));

        if (progressRunnable != null) {
            removeCallbacks(progressRunnable);
            progressRunnable = null;
        }

        // The bar works in milliseconds, but it receives whole seconds, so the range is a multiple
        // of 1000.
        int maxValue = durationSeconds * 1000;
        progressBar.setMax(maxValue);
        // Target is elapsed time plus one second, and the start value is elapsed time plus 200 ms.
        // With a duration of 15 and 10 remaining, maxValue is 15000, the target is 6000 and the
        // start value is 5200.
        progressTarget = maxValue - timeRemaining * 1000 + 1000;
        int val = maxValue - timeRemaining * 1000 + 200;
        // With 0 remaining the target is maxValue + 1000, which is out of range, so the bar is not
        // updated at the end. A paused player also leaves the bar where it is.
        if (progressTarget > 0 && progressTarget <= maxValue) {
            if (playerController != null && playerController.getMediaPlayer().getPlayerState() == IAplayerState.Paused) return;
            // When the new start value is behind the last drawn value, the bar jumps to the target
            // and progressValue keeps its larger value. Later updates then keep jumping until the
            // elapsed time passes that value.
            if (val < progressValue && progressValue > 0) {
                // Moved the progress bar backwards - just show it in place
                progressBar.setProgress(progressTarget);
            } else {
                progressValue = val;
                startProgressAnimation();
            }
        }
    }

    /**
     * Formats whole seconds as minutes and two-digit seconds. For example, 75 gives "1:15" and 5
     * gives "0:05", and a non-empty overlayText x turns 75 into "1:15  x".
     */
    static String formatTime(int timeRemaining, String overlayText) {
        int minutes = timeRemaining / 60;
        StringBuilder result = new StringBuilder();
        result.append(minutes).append(':');
        int seconds = timeRemaining % 60;
        if (seconds < 10) result.append('0');
        result.append(seconds);
        if (!TextUtils.isEmpty(overlayText)) result.append("  ").append(overlayText);
        return result.toString();
    }

    /**
     * Draws the start value at once, then adds 200 every 200 ms until the value equals the target.
     * With a start of 5200 and a target of 6000 it steps 5400, 5600, 5800 and 6000, then stops.
     * The exact equality check depends on showProgress keeping the gap at 800.
     */
    private void startProgressAnimation() {
        progressBar.setProgress(progressValue);
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                progressValue += 200;
                progressBar.setProgress(progressValue);
                // Reaching the target clears the field; otherwise the runnable posts itself again
                // through the same field.
                if (progressValue == progressTarget) progressRunnable = null;
                else postDelayed(progressRunnable, 200);
            }
        };
        postDelayed(progressRunnable, 200);
    }

    @Override
    public void onPlayerStateChanged(final IAplayerState playerState) {
        handlePlayerState(playerState);
    }

    /**
     * A repeated state returns early, so onStateUpdated runs only when the state really changes.
     */
    protected void handlePlayerState(IAplayerState playerState) {
        Logger.debug(getLogTag() + "storyPlayerStateChanged: called with " + playerState);
        if (this.playerState == playerState) {
            Logger.debug(getLogTag() + "storyPlayerStateChanged: state didn't change");
            return;
        }
        this.playerState = playerState;

        Logger.debug(getLogTag() + "playerStateChanged = " + playerState);

        // Prepared clears any error, draws the initial progress and sends onReady once.
        if (playerState == IAplayerState.Prepared) {
            setErrorVisible(false);
            updateProgress();
            notifyReady();

        } else if (playerState == IAplayerState.Completed) {
            handleCompletion();
        } else if (playerState == IAplayerState.Playing) {
            setErrorVisible(false);
            updateProgress();
            updateMuteButton();
        } else if (playerState == IAplayerState.Error) {
            setErrorVisible(true);
            setPlayOverlayVisible(false);
        }
        onStateUpdated();
    }

    /**
     * Does nothing in this class; handlePlayerState calls it after it has handled each state
     * change.
     */
    void onStateUpdated() {

    }

    /**
     * Skipped once destroyed, so the listener is not told about a completion that arrives after
     * destroy.
     */
    protected void handleCompletion() {
        if (destroyed) {
            Logger.verbose("onVideoCompleted called when already destroyed");
            return;
        }
        if (getViewListener() != null) getViewListener().onCompleted();

    }


    protected boolean showThumbnail() {
        // Returns false unless the ad, a thumbnail container, device snapshot support and a
        // controller are all present.
        if (adResponse == null || thumbnailContainer == null || !DeviceSupport.isSnapshotSupported() || playerController == null) {
            return false;
        }
        Bitmap b = playerController.getSavedFrame();
        if (b != null) {
            thumbnailView.setImageBitmap(b);
            // The saved frame fades in over 500 ms. fillAfter keeps the end state after the
            // animation, and the controller is then told the snapshot was displayed.
            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            fadeIn.setDuration(500);
            fadeIn.setFillAfter(true);

            thumbnailContainer.setVisibility(VISIBLE);
            thumbnailContainer.startAnimation(fadeIn);
            playerController.onSnapshotDisplayed();
            return true;
        }
        return false;
    }

    private void notifyReady() {
        if (!readyNotified) { // Only notify once
            readyNotified = true;
            if (getViewListener() != null) getViewListener().onReady(this);
        }
    }

    @Override
    public void onPlayerPositionChanged(IAMediaPlayer.IAplayerPosition position) {
    }

    /**
     * Called on window attach and from surfaceCreated. It stops early without a media player or
     * when the surface is already bound.
     */
    protected void attachSurface() {
        Logger.debug(getLogTag() + "attach surface called");
        if (false == hasMediaPlayer()) {
            return;
        }
        if (isSurfaceAttached()) {
            Logger.debug(getLogTag() + "is already attached, do nothing");
            return;
        }

        // A manager with a ready surface can call surfaceCreated from inside createTextureView,
        // which enters this method again before the outer call carries on.
        if (textureViewManager == null) createTextureView();
        if (playerController != null) {
            playerController.addListener(this);
            IAMediaPlayer mp = playerController.getMediaPlayer();
            if (mp != null) {
                // In the Error state it returns before binding and before adding the progress and
                // state listeners.
                if (mp.getPlayerState() == IAplayerState.Error) {
                    Logger.debug("Base Video View: attach surface called when player is in error state. do nothing");
                    return;
                }
                // The surface may already exist from an earlier attach; if the manager reports it
                // ready, it is adopted through surfaceCreated.
                if (!surfaceReady) {
                    Logger.debug(getLogTag() + "attach surface - Trying to reuse an existing surface");
                    if (textureViewManager.isReady()) {
                        Logger.debug(getLogTag() + "attach surface - Existing surface found!");
                        surfaceCreated();
                    }
                }
                // Binds the player to a visible texture view, starts Moat tracking if the subclass
                // enables it, and marks the surface attached.
                if (surfaceReady) {
                    Logger.debug(getLogTag() + "yes! attaching surface");
                    if (textureViewManager != null) {
                        textureViewManager.setVisibilityFlag(View.VISIBLE);
                        textureViewManager.bindPlayer(mp);
                    }
                    if (isMoatEnabled()) {
                        initMoatTracking();
                    }
                    surfaceDetached = false;
                }
                else {
                    // No surface yet; binding waits until the surface is created, when
                    // surfaceCreated calls this method again.
                    Logger.debug(getLogTag() + "attach surface called but surface was not yet created");
                }
                // The listeners are added whether or not the surface was bound, so progress and
                // state updates still arrive while the view waits for a surface.
                mp.addProgressListener(this);
                mp.addStateListener(this);
            }
        }
    }

    /**
     * Starts true, becomes false only after the player is bound to a surface, and becomes true
     * again in detachSurface when a bound surface is detached.
     */
    private boolean surfaceDetached = true;

    /**
     * All three checks must hold, so a released manager, a missing surface or an unbound surface
     * each count as not attached.
     */
    protected boolean isSurfaceAttached() {
        return textureViewManager != null && textureViewManager.isReady() && !surfaceDetached;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Logger.warn(getLogTag() + "onWindowFocusChanged called with = " + hasWindowFocus);
        // Regaining focus resumes without force, and only when playback is not completed and a
        // surface is ready.
        if (hasWindowFocus) {
            if (!isCompleted() && textureViewManager != null && textureViewManager.isReady()) resumeVideo(false);
        }
        else {
            // Losing focus calls pauseVideo(true), which pauses the player only while the surface
            // is attached.
            pauseVideo(true);
        }
    }

    protected boolean resumeVideo(boolean force) {
        Logger.debug(getLogTag() + "resumeVideo called");
        // The flag from the previous call is captured before it is cleared, so it can steer the
        // choice below.
        boolean wasPendingResume = resumePending;
        resumePending = false;
        if (playerController == null) return false;
        IAMediaPlayer mp = playerController.getMediaPlayer();
        if (mp != null) {
            if (!mp.isPlayable()) {
                Logger.debug(getLogTag() + "try to resume video when video is not ready ");
                return false;
            }
            // When not forced and playback is not allowed, it marks the resume as pending but does
            // not return; the checks below still run and may seek without playing.
            if (!force && !canPlayVideo()) {
                resumePending = true;
                Logger.debug(getLogTag() + "resume video can not continue, because play conditions are not met");
            }
            if (!isSurfaceAttached()) {
                Logger.debug(getLogTag() + "resume video - view is not attached yet. do nothing");
                return false;
            }
            // isAutoPlayEnabled is true in this class, so the pending branch below is reached only
            // when an override returns false.
            boolean wasPlaying = isAutoPlayEnabled();
            playerController.prepareForResume();
            IAplayerState playerState = mp.getPlayerState();
            // Prepared seeks to 1 ms. It plays only if no resume is pending and either force is
            // set or the device allows auto-resume.
            if (playerState == IAplayerState.Prepared) {
                if (resumePending) {
                    mp.seek(1, false);
                } else {
                    mp.seek(1, force || canAutoPlayDevice());
                }
                Logger.debug(getLogTag() + "resumeVideo seeking to start");
                return true;
            } else if (playerState == IAplayerState.Completed) {
                mp.seek(1, true);
                Logger.debug(getLogTag() + "resumeVideo seeking to start after complete");
            } else if (playerState == IAplayerState.Seeking) {
                mp.seek(1, true);
                return true;
            } else if (wasPendingResume && wasPlaying == false) {
                Logger.debug(getLogTag() + "was pending resume, but should not resume after pause!");
                // Can not play, or can't because of auto settings
                // make sure the player is ready but not playing
                Logger.debug(getLogTag() + "resumeVideo - not resuming - just seeking without play to position " + mp.getCurrentPosition());
                updateProgress();
                scheduleSeekTo(300);
            } else if (canPlayVideo()) {
                mp.start();
                updateProgress();
                Logger.debug(getLogTag() + "resumeVideo calling start");
                return true;
            } else {
                // Can not play, or can't because of auto settings
                // make sure the player is ready but not playing
                Logger.debug(getLogTag() + "resumeVideo cannot play video. Seeking without play to position " + mp.getCurrentPosition());
                updateProgress();
                // The seek without play runs 300 ms later through seekRunnable; pauseVideo and
                // onDetachedFromWindow cancel it.
                scheduleSeekTo(300);
            }
        }
        Logger.debug(getLogTag() + "resumeVideo - could not resume video!");
        return false;
    }

    /**
     * Playback needs a controller, window focus, a playable media player and an attached surface.
     * A controller without a media player also yields false.
     */
    protected boolean canPlayVideo() {
        boolean canPlay = false;
        if (playerController != null && hasWindowFocus()) {
            IAMediaPlayer mediaPlayer = playerController.getMediaPlayer();
            if (mediaPlayer != null) {
                if (!mediaPlayer.isPlayable()) {
                    Logger.debug(getLogTag() + "canPlayVideo: media player is not ready");
                    return false;
                }
                if (!isSurfaceAttached()) {
                    Logger.debug(getLogTag() + "canPlayVideo: view is not attached");
                    return false;
                }
                canPlay = true;
            }
        }
        return canPlay;
    }

    protected boolean isAutoPlayEnabled() {
        return true;
    }

    /**
     * The pause is checked before releaseTextureView, because releasing clears the manager and
     * isSurfaceAttached would then return false.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.debug(getLogTag() + "onDetachedFromWindow");
        if (isSurfaceAttached() && playerController != null) {
            Logger.debug(getLogTag() + "onDetachedFromWindow - player is attached. pausing video");

            playerController.pause();
        }
        releaseTextureView();
        cancelSeekTo();
        detached = true;
    }

    /**
     * A destroyed view ignores attach, so a reused view never rebinds a player that is gone.
     * detached is cleared before attachSurface runs.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (destroyed) {
            Logger.verbose("onAttachedToWindow called when already destroyed");
            return;
        }
        detached = false;
        Logger.debug(getLogTag() + "onAttachedToWindow");
        attachSurface();
    }

    /**
     * Play button, 60dp square, centered in its parent with weight 1.
     */
    void addPlayButton(ViewGroup parent) {
        int size = UrlUtils.dpToPx(getContext(), 60);
        playButton = new ImageView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size, 1.0f);
        params.gravity = Gravity.CENTER;
        parent.addView(playButton, params);
    }

    /**
     * Both icons are tinted with the theme color, and both require playButton to exist first.
     */
    void setReplayIcon() {
        playButton.setImageDrawable(IAdrawable.REPLAY.getDrawable(getContext(), videoConfig.getThemeColor()));
    }

    void setPlayIcon() {
        playButton.setImageDrawable(IAdrawable.PLAY.getDrawable(getContext(), videoConfig.getThemeColor()));
    }

    /**
     * Size in dp that the constructor converts to pixels as buttonMargin.
     */
    abstract int getButtonSize();

    /**
     * The overlay setters below dereference their overlays directly, so they need initView to have
     * run first.
     */
    protected void setPlayOverlayVisible(boolean visible) {

        playOverlay.setVisibility(visible ? VISIBLE : GONE);
    }

    protected void setLoadingVisible(boolean visible) {
        loadingOverlay.setVisibility(visible ? VISIBLE : GONE);
    }

    protected void setErrorVisible(boolean visible) {
        errorOverlay.setVisibility(visible ? VISIBLE : GONE);
    }

    void addTimeRemainingView() {
        // A null position skips the label; showProgress checks timeRemainingView for null before
        // setting text.
        MiterixPlayerTimePosition ipos = videoConfig.getOverlayPosition(MiterixVideoPlayerOverlay.Remaining_Time_Countdown);
        if (ipos == null) {
            Logger.verbose(getLogTag() + "addTimeRemainingButton - time position is null. ignoring");

            return;
        }
        Logger.verbose(getLogTag() + "addTimeRemainingButton: Adding time remaining button in: " + ipos);
        timeRemainingView = new OverlayButton(getContext(), videoConfig.getThemeColor(), videoConfig.getBackgroundThemeColor(), 12, false);
        LayoutParams muteButtonParam = createLayoutParams(ipos, buttonMargin, buttonMargin);
        // The label is fixed at 40 by 25 dp; showProgress sets its text through formatTime.
        muteButtonParam.width = UrlUtils.dpToPx(getContext(), 40);
        muteButtonParam.height = UrlUtils.dpToPx(getContext(), 25);
        if (muteButtonParam != null) addView(timeRemainingView, muteButtonParam);
    }

    /**
     * margin1 is the side margin and margin2 the top or bottom margin. Bottom corners sit above
     * the progress bar through id 12121 instead of the parent's bottom edge. Any other position,
     * including null, gets no rules, so RelativeLayout places it top-left.
     */
    protected LayoutParams createLayoutParams(MiterixPlayerTimePosition ipos, int margin1, int margin2) {
        RelativeLayout.LayoutParams timeRemainingParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (ipos == MiterixPlayerTimePosition.Bottom_Left) {
            timeRemainingParams.addRule(ALIGN_PARENT_LEFT);
            timeRemainingParams.addRule(ABOVE, 12121);
            timeRemainingParams.leftMargin = margin1;
            timeRemainingParams.bottomMargin = margin2;
        } else if (ipos == MiterixPlayerTimePosition.Top_Left) {
            timeRemainingParams.addRule(ALIGN_PARENT_LEFT);
            timeRemainingParams.addRule(ALIGN_PARENT_TOP);
            timeRemainingParams.leftMargin = margin1;
            timeRemainingParams.topMargin = margin2;
        } else if (ipos == MiterixPlayerTimePosition.Top_Right) {
            timeRemainingParams.addRule(ALIGN_PARENT_RIGHT);
            timeRemainingParams.addRule(ALIGN_PARENT_TOP);
            timeRemainingParams.rightMargin = margin1;
            timeRemainingParams.topMargin = margin2;
        } else if (ipos == MiterixPlayerTimePosition.Bottom_Right) {
            timeRemainingParams.addRule(ALIGN_PARENT_RIGHT);
            timeRemainingParams.addRule(ABOVE, 12121);
            timeRemainingParams.rightMargin = margin1;
            timeRemainingParams.bottomMargin = margin2;
        }
        return timeRemainingParams;
    }

    /**
     * Returns false when there is no controller or media player.
     */
    protected boolean isPlaying() {
        if (playerController != null && playerController.getMediaPlayer() != null) {
            return playerController.getMediaPlayer().isPlaying();
        } else {
            return false;
        }
    }

    protected boolean hasPlayer() {
        if (playerController != null && playerController.getMediaPlayer() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the two-seconds-played event for this ad, then tells the controller the report was
     * made.
     */
    protected void reportPlayed() {
        if (adResponse != null) {
            new ErrorReporter.ErrorEventBuilder(getContext(), IAReportEvent.VAST_EVENT_PLAYED_FOR_2_SECONDS, adResponse, adResponse.getAdData()).send();
            if (playerController != null) playerController.onPlayedTwoSecondsReported();
        }
    }

    /**
     * Starts tracking only when there is an ad, a controller that returns a Moat tracker, and a
     * non-null builder from getMoatParams.
     */
    protected void initMoatTracking() {
        if (adResponse != null && playerController != null && playerController.getMoatTracker(getContext()) != null) {
            MoatReflectionProxy.ParamsBuilder builder = getMoatParams();
            if(builder!=null) {
                playerController.startMoatTracking(builder, this);
            }
        }
    }

    /**
     * Reports the change only when the controller says mute can be reported.
     */
    void setMute(boolean mute) {
        if (playerController != null && playerController.canReportMute()) {
            playerController.reportMute(mute);
        }
    }

    void suspend() {
        suspended = true;
    }

    void unsuspend() {
        suspended = false;
    }

    /**
     * Does nothing after destroy. It unregisters this view from the controller and the player. If
     * the surface was bound, it pauses first and marks it detached, but the surface itself is
     * kept; releaseTextureView frees it.
     */
    void detachSurface() {
        if (destroyed) {
            Logger.verbose("detachSurface called when already destroyed");
            return;
        }
        Logger.debug(getLogTag() + "detachSurface");
        if (playerController != null) {
            playerController.removeListener(this);

            IAMediaPlayer mp = playerController.getMediaPlayer();
            if (mp != null) {
                if (isSurfaceAttached()) {
                    pauseVideo(true);
                    surfaceDetached = true;

                }
                mp.removeProgressListener(this);
                mp.removeStateListener(this);

            }
        }
    }

    /**
     * The teardown runs only once, but callbacks are removed and the controller cleared on every
     * call. After this, attach, completion and detachSurface calls all return early.
     */
    void destroy() {
        Logger.debug(getLogTag() + "destroy");
        if (!destroyed) {
            // The texture view is released before the pause, and releasing already pauses through
            // detachSurface while the surface is still attached.
            if (isSurfaceAttached()) {
                releaseTextureView();
                playerController.pause();
            }
            detachSurface();
            setViewListener(null);

        }
        removePendingCallbacks();
        playerController = null;
        destroyed = true;
    }


    /**
     * Returns true when there is no controller or player, so focus changes and surfaceCreated do
     * not try to resume a missing player.
     */
    boolean isCompleted() {
        if (playerController != null) {
            IAMediaPlayer mp = playerController.getMediaPlayer();
            if (mp != null) {
                return mp.getPlayerState() == IAplayerState.Completed;
            }
        }
        return true;
    }

    /**
     * With useMPPause true the player is paused only while the surface is attached; with false it
     * is paused regardless. Any scheduled seek is cancelled in both cases.
     */
    protected void pauseVideo(boolean useMPPause) {
        if (playerController != null) {
            IAMediaPlayer mp = playerController.getMediaPlayer();
            if (!useMPPause || isSurfaceAttached()) {
                if (mp != null && mp.isPlaying()) mp.pause();
            }
        }
        cancelSeekTo();
    }

    void mute() {
        if (playerController != null) playerController.mute();
    }

    void unmute() {
        if (playerController != null) playerController.unmute();
    }

    /**
     * Counts as muted when the controller is muted or the music stream volume is 0. Without a
     * controller it returns false.
     */
    boolean isMuted() {
        return playerController != null && (playerController.isMuted() || getVolume() == 0f);
    }

    /**
     * Returns the music stream's volume index as a float; callers only compare it with 0.
     */
    protected float getVolume() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    protected void removePendingCallbacks() {
        removeCallbacks(seekRunnable);
        removeCallbacks(progressRunnable);
    }

    protected boolean canAutoPlayDevice() {
        return DeviceSupport.isAutoResumeEnabled();
    }

    /**
     * The same runnable is reused for every schedule, so cancelSeekTo can remove whichever post is
     * waiting.
     */
    protected void scheduleSeekTo(int seekTime) {
        Logger.debug(getLogTag() + "postSeekToRunnable called with delay: " + seekTime);
        if (seekRunnable == null) {
            seekRunnable = new Runnable() {
                @Override
                public void run() {
                    seekWithoutPlay();
                }
            };
        }
        postDelayed(seekRunnable, seekTime);

    }

    protected void cancelSeekTo() {
        Logger.debug(getLogTag() + "cancelSeekToRunnable");
        if (seekRunnable != null) {
            removeCallbacks(seekRunnable);
        }
    }

    /**
     * Seeks to the current position without playing. A player that started playing in the meantime
     * is left alone.
     */
    private void seekWithoutPlay() {
        if (playerController != null) {
            IAMediaPlayer mp = playerController.getMediaPlayer();
            if (mp != null && mp.isPlayable()) {
                if (!mp.isPlaying()) {
                    Logger.debug(getLogTag() + "postSeekToRunnable seeking without play to position: " + mp.getCurrentPosition());
                    mp.seek(mp.getCurrentPosition(), false);
                }
            }
        }
    }

    /**
     * Passes the given event codes to the controller's trackEvents; without a controller they are
     * dropped.
     */
    protected void applyFlags(int... flags) {
        if (playerController != null) {
            playerController.trackEvents(flags);
        }
    }

    protected boolean hasMediaPlayer() {
        return (playerController != null && playerController.getMediaPlayer() != null);
    }

    // ************
    // TEXTURE VIEW
    // ************

    protected void captureFrame() {
        // Stores the current video frame in the controller, where showThumbnail later reads it
        // with getSavedFrame.
        if (textureViewManager != null && playerController != null) {

            Bitmap frame = textureViewManager.captureFrame();
            if (frame != null) playerController.setSavedFrame(frame);
        }
    }

    @Override
    public void surfaceCreated() {
        // The flag must be set before attachSurface, because that method binds the player only
        // when surfaceReady is true.
        surfaceReady = true;
        attachSurface();
        // The window may have got its focus first, when there was no surface to play on.
        if (hasWindowFocus() && !isCompleted()) resumeVideo(false);
    }

    @Override
    public void surfaceChanged() {

    }

    @Override
    public void surfaceDestroyed() {
        // Only a surface that was ready is cleared; the next attachSurface then waits for a new
        // surface.
        if (surfaceReady) {
            surfaceReady = false;
            post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Prefixes log lines with this view's identity and the current thread's id and name.
     */
    protected String getLogTag() {
        return "vv(" + this + "): T:" + Thread.currentThread().getId() + "-" + Thread.currentThread().getName() + " ";
    }

    /**
     * Detaches while the manager is still set, so isSurfaceAttached can still see the bound
     * surface and pause it. The field is cleared before release, so the next createTextureView
     * builds a fresh manager.
     */
    protected void releaseTextureView() {
        Logger.debug(getLogTag() + "destroySurfaceViewManager called");
        if (textureViewManager != null) {
            detachSurface();
            TextureViewSurfaceManager tmp = textureViewManager;
            textureViewManager = null;
            tmp.release();
            surfaceReady = false;

        }
    }

    /**
     * Hides or shows the remaining-time label and the mute button; either may be null when its
     * position is not configured.
     */
    protected void setControlsVisible(boolean visible) {
        if (timeRemainingView != null) timeRemainingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (muteButton != null) muteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Redraws only when the computed state differs from the one last drawn, so repeated calls from
     * updateProgress and state changes do not reload the drawable.
     */
    protected void updateMuteButton() {
        if (muteButton != null) {
            boolean isMuted = isMuted();
            if (muted == null || muted != isMuted) {
                muted = isMuted;
                IAdrawable icon;
                if (muted) {
                    muteButton.setSelected(true);
                    icon = IAdrawable.MUTE;
                } else {
                    muteButton.setSelected(false);
                    icon = IAdrawable.UNMUTE;
                }
                Drawable drawable = icon.getDrawable(context, videoConfig.getThemeColor());
                muteButton.setImageDrawable(drawable);

            }


        }

    }

    /**
     * Ad data that is not VAST is logged and leaves visitUrl null, and an empty click-through URL
     * is normalized to null.
     */
    private void loadVisitUrl() {
        VastAdData vidData = null;
        try {
            vidData = (VastAdData) adResponse.getAdData();
        } catch (ClassCastException e) {
            Logger.warn("video view received non vast data???");
        }
        if (vidData == null) return;
        visitUrl = vidData.getClickThroughUrl(getContext());
        if (TextUtils.isEmpty(visitUrl)) {
            visitUrl = null;
        }
    }

    /**
     * Returns early if the button already exists. It is built only when the config gives a
     * position, the ad data is VAST, and the click-through URL is not empty.
     */
    void addVisitUsButton() {
        if (visitUsButton != null) return;
        MiterixPlayerTimePosition acPosition = videoConfig.getOverlayPosition(MiterixVideoPlayerOverlay.Action_Button);
        if (acPosition == null) {
            Logger.verbose(getLogTag() + "addVisitUsButton - call to action position is null! ignoring");
            return;
        }
        Logger.verbose(getLogTag() + "addVisitUsButton: Adding call to action button in: " + acPosition);

        VastAdData vidData = null;
        try {
            vidData = (VastAdData) adResponse.getAdData();
        } catch (ClassCastException e) {
            Logger.warn("video view received non vast data???");
            return;
        }
        if (vidData == null) return;
        visitUrl = vidData.getClickThroughUrl(getContext());
        if (TextUtils.isEmpty(visitUrl)) {
            return;
        }

        String btnText = vidData.getCallToActionText();

        // The side margin is 0 here, unlike the mute button and the time label, so the button sits
        // flush with the left or right edge.
        visitUsButton = new OverlayButton(context, videoConfig.getThemeColor(), videoConfig.getBackgroundThemeColor(), 15, true);
        LayoutParams muteButtonParam = createLayoutParams(acPosition, 0, buttonMargin);
        addView(visitUsButton, muteButtonParam);

        // Falls back to "Visit Us" when the ad has no call-to-action text. The button starts
        // hidden until setVisitUsVisible shows it.
        visitUsButton.setText(btnText!=null ? btnText : "Visit Us");
        visitUsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onVisitUsClicked();
            }
        });
        setVisitUsVisible(false);
    }

    protected void setVisitUsVisible(boolean v) {
        if (visitUsButton != null) {
            visitUsButton.setVisibility(v ? VISIBLE : GONE);
        }
    }

    /**
     * The controller opens visitUrl. The listener hears onClicked only when the open succeeds, and
     * the result is returned to the caller.
     */
    protected boolean onVisitUsClicked() {
        Logger.debug(getLogTag() + "onVisitUsClicked");
        if (playerController != null) {
            boolean clicked = playerController.openClickThrough(visitUrl);
            if (clicked && getViewListener()!=null) {
                getViewListener().onClicked();
            }
            return clicked;
        }
        return false;
    }

    protected abstract boolean isMoatEnabled();
    /**
     * Builds Moat parameters from the context, getMoatAdId, the ad response and the given VAST
     * data through IAMoatHelper.
     */
    protected MoatReflectionProxy.ParamsBuilder createMoatParams(VastAdData vast){
        return IAMoatHelper.createMoatParams(getContext(), "YOUR_MOAT_PARTNER_CODE", getMoatAdId(), adResponse, vast);
    }
    protected abstract String getMoatAdId();
    protected abstract MoatReflectionProxy.ParamsBuilder getMoatParams();


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In inside-overlay mode with a controller, the view measures itself exactly to the scaled
        // video size, so the overlays line up with the video. Without a manager it takes the full
        // given width and height exactly.
        if (videoConfig.isOverlayModeInside() && playerController != null) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            Point dim = textureViewManager != null ? textureViewManager.computeScaledSize(w, h) : new Point(w, h);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(dim.x, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(dim.y, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onInternalBrowserDismissed() {
        if (getViewListener() != null) {
            getViewListener().onInternalBrowserDismissed();
        }
    }

    @Override
    public void onApplicationInBackground() {
        if (getViewListener() != null) {
            getViewListener().onAdWillOpenExternalApp();
        }
    }

    @Override
    public void onPlayerControllerEvent(IAplayerControllerEvent info) {
    }

    @Override
    public void onPlayerControllerError(IAmediaPlayerController.IAPlayerError error) {
        if (getViewListener() != null) getViewListener().onFailure(this, MiterixErrorCode.SDK_INTERNAL_ERROR);
        setErrorVisible(true);
        setLoadingVisible(false);
        setPlayOverlayVisible(false);
    }

    @Override
    public void onBufferingChanged(boolean buffering) {
        setLoadingVisible(buffering);
    }
}
