/*
 * Wraps the platform MediaPlayer so that native start, pause, seek, volume, surface and release
 * calls run in order on a private looper thread, while state, buffering, milestone and progress
 * callbacks are posted to a caller-supplied handler. A load moves through Resetted and Preparing
 * to Prepared, but only once both the prepared callback and a usable video size have arrived, or a
 * 2-second wait ends with a nonzero duration. Size, duration and position getters return cached
 * fields that the worker and a once-a-second progress task refresh. Start, seek, stop, pause, mute
 * and unmute first consult the cached playerState, so that field gates which native calls are
 * issued.
 */
package com.miterix.api.ads.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class IAMediaPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Receives state, buffering and milestone changes; each call arrives through callbackHandler,
     * iterating a snapshot of the registered set.
     */
    interface IAplayerListener {

        void onPlayerStateChanged(IAplayerState newState);

        void onBufferingChanged(boolean buffering);

        void onPlayerPositionChanged(IAplayerPosition position);

    }

    /**
     * Receives the playback position in milliseconds, sampled by the progress task about once a
     * second while playing.
     */
    public interface IAplayerProgressListener {

        void progress(int position);
    }

    /**
     * Milestones advance one step per progress tick in updateProgress: Uninitialized to Started,
     * then FirstQuarter, MidPoint and ThirdPQuarter; Completed comes from onCompletion, and
     * Restarted from a start after completion.
     */
    enum IAplayerPosition {
        Uninitialized,
        Started,
        Restarted, // last completed then play clicked again
        FirstQuarter, // Played more than 25%
        MidPoint, // Played more than 50%
        ThirdPQuarter,// Played more than 75%
        Completed
    }

    /**
     * Used only to reach the audio service when unmuting.
     */
    Context context;

    /**
     * Whether the player was set to mute or not
     */
    boolean muted;

    /**
     * Turned on when progress stalls for stuckThreshold ticks, and turned off once the position
     * moves again or on pause; each change is reported through onBufferingChanged.
     */
    boolean buffering;

    /**
     * Cached lifecycle state, written under the object lock by setPlayerState except in the
     * constructor and onSeekComplete, and read without the lock by every gate check.
     */
    private IAplayerState playerState;
    private IAplayerPosition playerPosition;
    /**
     * When true, onSeekComplete starts playback instead of leaving the player Paused.
     */
    private boolean playAfterSeek;
    /**
     * Position stored by the previous tick that had a nonzero duration; -1 until such a tick runs
     * after a load.
     */
    private int lastPosition;

    private boolean released;
    /**
     * Together with prepared, these are the two conditions checkReadyState waits for before
     * entering Prepared; loadUri clears both.
     */
    private boolean videoSizeReceived;
    private boolean prepared;

    /**
     * Set at the start of each load and only used to log how long prepare, size and load took.
     */
    private long startTime;

    /**
     * Set when setDataSource fails or prepareAsync fails five times in a row; loadUri clears it.
     */
    private Exception error;
    private TextureView textureView;
    private SurfaceTexture surfaceTexture;


    /**
     * Single-thread scheduler running updateProgress; a new one is created for each playback start
     * and is shut down by stopMonitoringProgress.
     */
    private ScheduledThreadPoolExecutor progressExecutor;
    private Runnable progressRunnable;
    /**
     * Refreshes the cached width, height and duration; postToWorker queues it after each task
     * while either dimension is still 0.
     */
    private Runnable videoSizeRunnable;


    /* variables for video size timeout */
    private Runnable videoSizeTimeoutRunnable;
    /**
     * Main-looper handler created the first time the size wait starts; the cancel sites test
     * videoSizeTimeoutRunnable, which is assigned just before this handler is created.
     */
    private Handler timeoutHandler;


    /**
     * Consecutive progress ticks with an unchanged position; reset when the position moves and
     * whenever monitoring starts or stops.
     */
    int stuckCount;
    /**
     * Threshold of how many progress iterations the video got stuck to consider the video as
     * buffering
     */
    int stuckThreshold = 2;
    /**
     * Cached position when the current monitoring run began; playedTwoSeconds is set once playback
     * has advanced 2000 ms beyond it.
     */
    private int playStartPosition;
    private boolean playedTwoSeconds;
    /**
     * Counts prepareAsync failures within one retry chain of loadUri; it returns to 0 when the
     * chain unwinds.
     */
    private int prepareRetries;
    Thread workerThread;
    /**
     * Handler on the worker looper; it is written from the worker thread and polled by the
     * constructor, hence volatile.
     */
    volatile Handler workerHandler;

    /**
     * Every listener callback is posted here, so listeners run on this handler's thread, not on
     * the worker or progress thread.
     */
    Handler callbackHandler;

    /**
     * Both listener sets are HashSets guarded by synchronizing on the set itself; adding the same
     * listener twice keeps one entry.
     */
    private Set<IAplayerListener> stateListeners;

    private Set<IAplayerProgressListener> progressListeners;

    /**
     * Starts in Created with position Uninitialized, registers itself for all native callbacks,
     * and waits until the worker's handler exists so that posts made right after construction
     * reach it. Completion is registered through super because this class's
     * setOnCompletionListener throws.
     */
    IAMediaPlayer(Context context, Handler callbacksHandler) {
        super();

        playerState = IAplayerState.Created;
        playerPosition = IAplayerPosition.Uninitialized;
        muted = false;
        buffering = false;
        playAfterSeek = false;
        released = false;
        prepared = false;
        videoSizeReceived = false;
        lastPosition = -1;
        error = null;
        stuckCount = 0;
        playedTwoSeconds = false;
        prepareRetries = 0;
        progressListeners = new HashSet<IAplayerProgressListener>();
        stateListeners = new HashSet<IAMediaPlayer.IAplayerListener>();

        this.context = context;
        this.callbackHandler = callbacksHandler;

        setOnPreparedListener(this);
        setOnErrorListener(this);
        setOnSeekCompleteListener(this);
        setOnVideoSizeChangedListener(this);
        super.setOnCompletionListener(this);

        startWorkerThread();
    }


    void addStateListener(IAplayerListener listener) {
        synchronized (stateListeners) {
            stateListeners.add(listener);
        }
    }

    void removeStateListener(IAplayerListener listener) {
        synchronized (stateListeners) {
            stateListeners.remove(listener);
        }
    }

    void addProgressListener(IAplayerProgressListener listener) {
        synchronized (progressListeners) {
            progressListeners.add(listener);
        }
    }

    void removeProgressListener(IAplayerProgressListener listener) {
        synchronized (progressListeners) {
            progressListeners.remove(listener);
        }
    }

    /**
     * Completion is consumed internally and turned into the Completed state and position, so
     * outside completion listeners are rejected by throwing; IAplayerListener delivers these
     * events instead.
     */
    @Override
    public final void setOnCompletionListener(OnCompletionListener listener) {
        throw new IllegalAccessError("Please use IAplayerCallbacks to receive completion events");
    }

    /**
     * Only logs; no display is passed to the native player, since output goes only through
     * setTextureView.
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        Logger.debug(getLogPrefix() + " " + "setDisplay is not supported for this media player! only Texture view is supported");
    }

    /**
     * Only logs; surfaces reach the native player only through setTextureView and applySurface,
     * which track and release them.
     */
    @Override
    public void setSurface(Surface surface) {
        Logger.debug(getLogPrefix() + " " + "setSurface is not supported for this media player! use setTextureView instead");
    }

    /**
     * The Surface last handed to the native player, released when it is replaced or the player is released.
     */
    private Surface appliedSurface;

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Returns early for the same view, or for a new view whose SurfaceTexture is already held.
     * Otherwise it wraps the texture in a new Surface on the calling thread, and the worker swaps
     * it in through applySurface. A view without a texture yet queues a null surface, which clears
     * the output. Passing null only forgets the view; the old texture is kept, and releasePlayer
     * will then release it.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setTextureView(TextureView tv) {
        if ((textureView != null) && textureView.equals(tv)) {
            return;
        }
        textureView = tv;

        if (null != tv) {
            SurfaceTexture externalSurfaceTexture = tv.getSurfaceTexture();
            if ((surfaceTexture != null) && (surfaceTexture.equals(externalSurfaceTexture))) {
                return;
            }
            surfaceTexture = externalSurfaceTexture;
            final Surface surfaceToApply = (surfaceTexture != null) ? new Surface(surfaceTexture) : null;
            postToWorker(new Runnable() {
                @Override
                public void run() {
                    applySurface(surfaceToApply);
                }
            });
        }
    }

    IAplayerState getPlayerState() {
        return playerState;
    }

    boolean hasSurfaceTexture() {
        return (null != surfaceTexture);
    }

    Exception getError() {
        return error;
    }

    /**
     * Check if this call is safe to perform on the mplayer resource
     */
    boolean isPlayable() {
        // Playable means every state except the six listed here, for example Prepared, Playing,
        // Paused, Seeking and Completed.
        return !((playerState == IAplayerState.Uninitialized) || (playerState == IAplayerState.Error)
                || (playerState == IAplayerState.Created) || (playerState == IAplayerState.Preparing)
                || (playerState == IAplayerState.Caching) || (playerState == IAplayerState.Resetted));
    }

    @Override
    public boolean isPlaying() {
        // The cached state is checked first, so the native isPlaying is not queried before prepare
        // or after an error or reset.
        return isPlayable() && (playerState != IAplayerState.Paused) && super.isPlaying();
    }

    public boolean isMuted() {
        return muted;
    }

    private int duration = 0;

    @Override
    public int getDuration() {
        // Cached value: 0 until updateVideoDimensions runs in a playable state, and reset to 0 by
        // loadUri.
        return duration;
    }

    private int currentPosition = 0;

    @Override
    public int getCurrentPosition() {
        // Cached value, written by the progress task and set to the duration on completion; it is
        // not read from the native player here.
        return currentPosition;
    }


    private int videoWidth = 0;

    @Override
    public int getVideoWidth() {
        // Cached like the duration: 0 until the size is copied from the native player after
        // preparation.
        return videoWidth;
    }

    private int videoHeight = 0;

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Set by updateProgress after 2000 ms of playback since monitoring last started; cleared by
     * loadUri.
     */
    public boolean hasPlayedTwoSeconds() {
        return playedTwoSeconds;
    }

    /**
     * Runs on the calling thread. It clears all per-load state, stops playback, cancels a pending
     * size timeout and resets the native player synchronously, then sets the source and starts
     * async preparation; onPrepared and onVideoSizeChanged do the rest.
     */
    void loadUri(String uri) {

        final Logger.Trace t = new Logger.Trace(getLogPrefix(), "loadUri");

        videoSizeReceived = false;
        prepared = false;
        error = null;
        playerPosition = IAplayerPosition.Uninitialized;
        lastPosition = -1;
        playedTwoSeconds = false;
        playStartPosition = 0;
        currentPosition = 0;
        duration = 0;
        videoHeight = 0;
        videoWidth = 0;

        if (isPlaying()) {
            Logger.debug(getLogPrefix() + " " + "loadUri stopping play before refresh");
            stop();
        }

        startTime = System.currentTimeMillis();
        // A video-size timeout of the previous load must not fire during this one.
        if (videoSizeTimeoutRunnable != null) {
            timeoutHandler.removeCallbacks(videoSizeTimeoutRunnable);
        }

        // Must come before setDataSource, which the native player accepts only in its idle state;
        // resetPlayer skips the native reset when the state is already Resetted.
        resetPlayer();

        Logger.debug(getLogPrefix() + " " + "calling setDataSource with " + uri);
        try {
            setDataSource(uri);
        } catch (Exception e) {
            Logger.error(getLogPrefix() + " " + "error setting data source " + uri);
            Logger.error(getLogPrefix() + " " + "exception message: " + e.getMessage());
            // The state stays as resetPlayer left it, so isPlayable is false and callers can read
            // the failure through getError.
            error = e;
            return;
        }

        Logger.debug(getLogPrefix() + " " + "setDataSource succeeded, calling prepareAsync");
        setPlayerState(IAplayerState.Preparing);
        try {
            prepareAsync();
        } catch (IllegalStateException e) {
            // retry loading, giving up and keeping the error after 5 failed attempts
            Logger.error(getLogPrefix() + " " + "prepareAsync failed with illegal state exception: " + e.getMessage());
            // Each retry is a recursive loadUri with a fresh reset, and the fifth consecutive
            // failure stores the error. Example: four failures then a success leave error null,
            // while five failures keep the fifth exception. Each level sets the counter back to 0
            // as it unwinds.
            prepareRetries++;
            if (prepareRetries < 5) {
                loadUri(uri);
            }
            if (prepareRetries == 5) {
                error = e;
            }
            prepareRetries = 0;
        }
        t.end();
    }

    @Override
    public void release() {
        // Only the first call posts. The worker releases the native player and then quits its own
        // looper, after which the worker thread ends and later posts are dropped.
        if (!released) {
            postToWorker(new Runnable() {
                @Override
                public void run() {
                    releasePlayer();
                    Looper.myLooper().quit();
                }
            });
        }
        released = true;
        Logger.debug(getLogPrefix() + " " + "release called");
    }

    @Override
    public void reset() {
        Logger.debug(getLogPrefix() + " " + "reset called");
        // Cancels a pending size timeout so it cannot move the player to Error or Prepared after
        // this reset.
        if (videoSizeTimeoutRunnable != null) {
            timeoutHandler.removeCallbacks(videoSizeTimeoutRunnable);
        }
        postToWorker(new Runnable() {
            @Override
            public void run() {
                resetPlayer();
            }
        });
    }

    @Override
    public void start() {
        Logger.debug(getLogPrefix() + " " + "Start called");
        // Without a surface texture there is nowhere to draw, so start waits until setTextureView
        // supplies one.
        if (!isPlayable() || !hasSurfaceTexture()) {
            Logger.debug(getLogPrefix() + " " + "MediaPlayer: Start called when player is not ready! - state = " + playerState);
            return; // not ready to play
        }

        // Checked here and again in startPlayback, because a seek can begin between this check and
        // the worker task.
        if (playerState == IAplayerState.Seeking) {
            // Still seeking - mark playAfterSeek so playback starts once the seek completes
            playAfterSeek = true;
            return;
        }

        if (isPlaying()) {
            Logger.debug(getLogPrefix() + " " + "MediaPlayer: Start called when player is already playing. do nothing");
            return;
        }

        postToWorker(new Runnable() {
            @Override
            public void run() {
                startPlayback();
            }
        });
    }

    /**
     * Enters Seeking at once, before the worker performs the native seekTo, so a second call sees
     * Seeking and can only raise playAfterSeek; such a call never lowers a true flag.
     */
    public void seek(final int position, boolean playAfterSeek) throws IllegalStateException {
        Logger.debug(getLogPrefix() + " " + "seek to called with = " + position + " playAfterSeek = " + playAfterSeek);
        if (!isPlayable()) {
            Logger.debug(getLogPrefix() + " " + "seek called when player is not ready!");
            // not ready to play
            return;
        }

        if (playerState == IAplayerState.Seeking) {
            Logger.debug(getLogPrefix() + " " + "seek called when player is already seeking!");
            if (playAfterSeek) {
                this.playAfterSeek = playAfterSeek;
            }
            return;
        }
        setPlayerState(IAplayerState.Seeking);

        this.playAfterSeek = playAfterSeek;

        postToWorker(new Runnable() {
            @Override
            public void run() {
                seekToPosition(position);
            }
        });
    }

    @Override
    public void stop() {
        final Logger.Trace t = new Logger.Trace(getLogPrefix(), "stop");
        // Only the native player is stopped; playerState is left unchanged.
        if (isPlayable()) {
            super.stop();
        }
        Logger.debug(getLogPrefix() + " " + "stop called");
        t.end();
    }

    @Override
    public void pause() {
        // Pausing is accepted only in the playable states not listed here, such as Playing or
        // Seeking. The state and buffering flag change at once, and the native pause follows on
        // the worker.
        if (!isPlayable() || playerState == IAplayerState.Completed || (playerState == IAplayerState.Paused || playerState == IAplayerState.Prepared ||
                playerState == IAplayerState.Error)) {
            Logger.debug(getLogPrefix() + " " + "paused called when player is in state: " +
                    playerState + " ignoring");
            return;
        }

        setPlayerState(IAplayerState.Paused);

        setBuffering(false);

        if (isPlayable()) {
            postToWorker(new Runnable() {
                @Override
                public void run() {
                    pausePlayback();
                }
            });
        } else {
            Logger.debug(getLogPrefix() + " " + "paused called when player is not ready!");
        }
        Logger.debug(getLogPrefix() + " " + "pause");
    }

    /**
     * The flag is kept even when the player is not playable; checkReadyState and onSeekComplete
     * apply it again once the player can take a volume change.
     */
    void mute() {
        muted = true;
        if (isPlayable()) {
            Logger.debug(getLogPrefix() + "ready and mute" + " " + "and delayed action");
            postToWorker(new Runnable() {
                @Override
                public void run() {
                    applyMute();
                }
            });
        } else {
            Logger.debug(getLogPrefix() + " " + "mute called when player is not ready!");
        }
        Logger.debug(getLogPrefix() + " " + "mute");
    }

    /**
     * Volume is restored on the worker from the device music-stream level; when the player is not
     * playable, only the flag changes.
     */
    void unmute() {
        Logger.debug(getLogPrefix() + " " + "unmute");
        muted = false;

        if (isPlayable()) {
            postToWorker(new Runnable() {
                @Override
                public void run() {
                    applyUnmute();
                }
            });
        } else {
            Logger.debug(getLogPrefix() + " " + "unmute called when player is not ready!");
        }
    }

    /**
     * Marks one half of the readiness pair; it is ignored after an error and on repeat calls, so
     * checkReadyState runs once per prepare.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.debug(getLogPrefix() + " " + "onPrepared " + this + " gotPrepared = " + prepared);
        Logger.debug(getLogPrefix() + "Media prepare time took " + (System.currentTimeMillis() - startTime) + " msec");

        if (playerState == IAplayerState.Error) {
            Logger.warn(getLogPrefix() + " " + "onPrepared: previous error encountered. Aborting");
            return;
        }

        if (!prepared) {
            prepared = true;
            checkReadyState();
        } else {
            Logger.debug(getLogPrefix() + " " + "onPrepared called again??? We are already prepared");
        }
    }

    /**
     * Monitoring stops first so that no late tick reports a position after Completed; the cached
     * position is set to the cached duration.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stopMonitoringProgress();
        currentPosition = getDuration();
        setPlayerState(IAplayerState.Completed);
        updatePlayerPosition(IAplayerPosition.Completed);
    }

    @Override
    public boolean onError(MediaPlayer mp, int code, int code2) {
        Logger.warn(getLogPrefix() + " " + "onError code = " + code + " code2 = " + code2);

        // The reset runs on the calling thread before entering Error; because resetPlayer first
        // sets Resetted, listeners see Resetted followed by Error.
        resetPlayer(); // Clear mediaPlayer data source
        setPlayerState(IAplayerState.Error);

        // Once there is an error, clear the textureview (and it's surface texture)
        surfaceTexture = null;
        textureView = null;
        return true; // return true to prevent onCompletion to be called
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.debug(getLogPrefix() + " " + "onSeekComplete called current position = " +
                super.getCurrentPosition());

        // Seek completions that arrive outside Seeking, for example after an error or a reset, are
        // ignored.
        if (playerState != IAplayerState.Seeking) {
            Logger.debug(getLogPrefix() + " " + "onSeekComplete called when Story is not seeking");
            return;
        }

        // Re-apply the mute state after seeking
        if (muted) mute();

        // The state is assigned directly without notifying listeners, so start's gates accept the
        // call; if start succeeds, listeners see Seeking go straight to Playing.
        if (playAfterSeek) {
            Logger.debug(getLogPrefix() + " " + "onSeekComplete playAfterSeek = true");
            // Set player state back to paused, so that start() can start the play
            playerState = IAplayerState.Paused;
            start();
        } else {
            Logger.debug(getLogPrefix() + " " + "onSeekComplete playAfterSeek = false");
            setPlayerState(IAplayerState.Paused);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Logger.debug(getLogPrefix() + " " + "onVideoSizeChanged " + width + ", " + height);
        // Only the first size report of each load counts; loadUri clears the flag.
        if (videoSizeReceived) {
            return;
        }
        if (videoSizeTimeoutRunnable != null) {
            timeoutHandler.removeCallbacks(videoSizeTimeoutRunnable);
            Logger.debug(getLogPrefix() + " " + "onVideoSizeChanged cancelling prepared runnable");
        }

        videoSizeReceived = true;

        // A zero dimension is treated as unplayable, and the error path resets the player.
        if ((width == 0) || (height == 0)) {
            Logger.warn(getLogPrefix() + " " + "onVideoSizeChanged - Invalid video size!");
            onError(this, 0, 0);
        } else {
            Logger.debug(getLogPrefix() + "Media got video size time took " +
                    (System.currentTimeMillis() - startTime) + " msec");
            checkReadyState();
        }
    }

    /**
     * Runs on the progress executor's thread about once a second. It reads the native position,
     * sets the two-second flag, posts the position to progress listeners, tracks stalls for
     * buffering, and then advances at most one milestone per tick. Example with duration 10000:
     * positions above 2500, 5000 and 7500 give FirstQuarter, MidPoint and ThirdPQuarter on
     * successive qualifying ticks.
     */
    private void updateProgress() {
        Logger.debug(getLogPrefix() + " " + "run started");
        if (!isPlaying()) {
            Logger.debug(getLogPrefix() + " " + "run - player is not playing. player state = " + playerState);
            return;
        }

        // Cached duration; while it is still 0 the milestone steps below are skipped.
        final int duration = getDuration();

        currentPosition = IAMediaPlayer.super.getCurrentPosition();

        Logger.debug(getLogPrefix() + " " + "run: updating progress " + currentPosition);
        // Check for the played for 2 sec state
        if (!playedTwoSeconds) {
            Logger.debug(getLogPrefix() + "run: 2 seconds passed? played for " +
                    (currentPosition - playStartPosition) + " since last play started");
            if (currentPosition - playStartPosition >= 2000) {
                Logger.debug(getLogPrefix() + "run: setting played 2 seconds flag");
                playedTwoSeconds = true;
            }
        }

        // The runnable reads the field when it runs on the callback thread, so listeners get the
        // cached position as it is at that moment.
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (progressListeners) {
                    // Create a new list to avoid concurrent modifications from callbacks
                    List<IAplayerProgressListener> l = new ArrayList<IAplayerProgressListener>(progressListeners);
                    for (IAplayerProgressListener listener : l) {
                        listener.progress(currentPosition);
                    }
                }
            }
        });

        // Example with stuckThreshold 2: three ticks at 3000 give stuckCount 1 and then 2, so
        // buffering turns on at the third tick, and the next tick with a new position turns it
        // off.
        if (currentPosition == lastPosition) {
            Logger.debug(getLogPrefix() + "Video is stuck! Progress doesn't change");
            stuckCount++;
            if (stuckCount == stuckThreshold) {
                // Progress has not moved for a while - assume the player is buffering. The next
                // progress update where the position moves forward clears the buffering state
                setBuffering(true);
            }
        } else {
            stuckCount = 0;
            if (buffering) {
                Logger.debug(getLogPrefix() + "Video progress was stuck! but now it goes forward. Remove buffering state");
                setBuffering(false);
            }
        }

        // With duration 0, lastPosition is not updated, so stall detection keeps comparing against
        // the older value.
        if (duration == 0) {
            Logger.debug(getLogPrefix() + "run - video duration is 0. Do not check progress");
            return;
        }

        lastPosition = currentPosition;

        switch (playerPosition) {
            case Uninitialized:
                // Started is reported only on a tick where the position moved, so a player that
                // never advances does not count as started.
                if (stuckCount == 0) {
                    updatePlayerPosition(IAplayerPosition.Started);
                }
                break;

            case Started:
                if (currentPosition > duration / 4) {
                    updatePlayerPosition(IAplayerPosition.FirstQuarter);
                }
                break;

            case FirstQuarter:
                if (currentPosition > duration / 2) {
                    updatePlayerPosition(IAplayerPosition.MidPoint);
                }
                break;

            case MidPoint:
                // The division happens before the multiplication, so the threshold is rounded
                // down: duration 10002 gives 2500*3 = 7500.
                if (currentPosition > (duration / 4) * 3) {
                    updatePlayerPosition(IAplayerPosition.ThirdPQuarter);
                }
                break;
        }
    }

    /**
     * Only real changes are reported, and the runnable captures the new value.
     */
    private void setBuffering(final boolean buffering) {
        if (this.buffering == buffering) {
            return;
        }
        this.buffering = buffering;
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (stateListeners) {
                    // Create a new list to avoid concurrent modifications from callbacks
                    List<IAplayerListener> l = new ArrayList<IAplayerListener>(stateListeners);
                    for (IAplayerListener listener : l) {
                        listener.onBufferingChanged(buffering);
                    }
                }
            }
        });
    }

    /**
     * The worker prepares a looper on its own thread, publishes its Handler and loops until
     * release quits it, then clears workerThread. The caller spins with Thread.yield until the
     * handler is visible or the thread has died.
     */
    private void startWorkerThread() {
        workerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Logger.debug(getLogPrefix() + "Worker thread started running");
                Looper.prepare();
                IAMediaPlayer.this.workerHandler = new Handler();
                Looper.loop();
                IAMediaPlayer.this.workerThread = null;
                Logger.debug(getLogPrefix() + "Worker thread aborted");
            }
        });
        workerThread.setName("MP-Worker");
        videoSizeRunnable = new Runnable() {
            @Override
            public void run() {
                updateVideoDimensions();
            }
        };
        workerThread.start();
        // Tasks posted before the worker's handler exists would fail, so the handler is awaited.
        while (workerHandler == null && workerThread.isAlive()) {
            Thread.yield();
        }
    }

    /**
     * Drops the task once the worker has ended. While either cached dimension is 0, a size refresh
     * is queued behind every task, so sizes fill in once the player becomes playable.
     */
    private void postToWorker(Runnable runnable) {
        if (workerThread != null && workerThread.isAlive() && !workerThread.isInterrupted()) {
            workerHandler.post(runnable);
            if (videoWidth == 0 || videoHeight == 0) {
                workerHandler.post(videoSizeRunnable);
            }
        }
    }

    /**
     * Reads native values only in a playable state; otherwise the cache keeps its previous values.
     */
    private void updateVideoDimensions() {
        if (isPlayable()) {
            videoWidth = super.getVideoWidth();
            videoHeight = super.getVideoHeight();
            duration = super.getDuration();
        }
    }

    /**
     * Runs on the worker. The texture is released here only when no view holds it, and the native
     * player is released before the Surface it draws into.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void releasePlayer() {
        final Logger.Trace t = new Logger.Trace(getLogPrefix(), "release");
        workerHandler.removeCallbacks(null);
        if (null == textureView && null != surfaceTexture) {
            Logger.debug("Texture view manager: current texture view is null. Releasing surface");
            surfaceTexture.release();
        }
        super.release();
        if (appliedSurface != null) appliedSurface.release();
        stopMonitoringProgress();
        t.end();
    }

    /**
     * Called on the calling thread from loadUri and onError, and on the worker from reset. A
     * repeated reset is skipped by checking the state, and native reset exceptions are swallowed,
     * so the state still reads Resetted.
     */
    protected void resetPlayer() {
        final Logger.Trace t = new Logger.Trace(getLogPrefix(), "reset");
        if (playerState == IAplayerState.Resetted) {
            Logger.debug(getLogPrefix() + " " + "reset called, but player is already resetted. Do nothing");
            return;
        }
        stopMonitoringProgress();
        setPlayerState(IAplayerState.Resetted);
        try {
            super.reset();
        } catch (Exception e) {
            // failures on reset are ignored
        }
        t.end();
    }

    /****** IAMp calls ******/

    private void startPlayback() {
        // Runs on the worker and checks the state again, since it may have changed after start
        // queued this task. Only Paused, Prepared or Completed start the native player, and
        // Completed also reports Restarted before monitoring begins.
        final Logger.Trace t = new Logger.Trace(getLogPrefix(), "start");

        IAplayerState state = playerState;

        if ((state == IAplayerState.Paused) || (state == IAplayerState.Prepared) ||
                (state == IAplayerState.Completed)) {
            super.start();
            setPlayerState(IAplayerState.Playing);

            Logger.debug(getLogPrefix() + " last player position " + playerPosition);
            if (playerPosition.equals(IAplayerPosition.Completed)) {
                updatePlayerPosition(IAplayerPosition.Restarted);
            } else {
                Logger.debug(getLogPrefix() + " last player position is not completed");
            }

            monitorProgress();
        } else {
            Logger.debug(getLogPrefix() + " " + "Start called in wrong state! " + state);

            if (playerState == IAplayerState.Seeking) {
                // For some reason we got seeking start, but did not get on seek complete
                // mark play on seek complete just in case
                playAfterSeek = true;
            }
        }
        t.end();
    }

    private void pausePlayback() {
        final Logger.Trace t = new Logger.Trace(getLogPrefix(), "delayed pause");

        // Monitoring stops before the native pause, so no later tick runs against a paused player.
        stopMonitoringProgress();
        // Because of the Async calls involved the player state may already be paused while the
        // underlying player is not playing, so only pause when it is actually playing

        if (super.isPlaying()) {
            super.pause();
        } else {
            Logger.debug(getLogPrefix() + " " + "paused called cannot set to pause, canceled");
        }
        t.end();
    }

    private void seekToPosition(int position) {
        final Logger.Trace t = new Logger.Trace(getLogPrefix(), "seekTo");
        // The result arrives in onSeekComplete, which leaves the Seeking state.
        super.seekTo(position);
        t.end();
    }

    private void applyMute() {
        final Logger.Trace t = new Logger.Trace(getLogPrefix(), "mute");
        // Sets volume 0 on both channels; the caller sets the muted flag itself.
        setVolume(0, 0);
        t.end();
    }

    private void applyUnmute() {
        final Logger.Trace t = new Logger.Trace(getLogPrefix(), "unmute");

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Example: stream level 5 of 15 gives 0.333; level 0 gives 0, which is raised to 0.1
        // below.
        float targetVolume = (float) currentVolume / (float) maxVolume;

        Logger.debug(getLogPrefix() + " " + "unmute maxVolume = " + maxVolume + " currentVolume = " + currentVolume + " targetVolume = " + targetVolume);

        // Make sure the volume is never 0 when unmuting
        if (targetVolume == 0.0f) {
            targetVolume = 0.1f;
        }

        setVolume(targetVolume, targetVolume);
        t.end();
    }

    /**
     * Check if we are in prepared state (we got both video size and prepared)
     */
    private void checkReadyState() {
        // Called from onPrepared, onVideoSizeChanged and the timeout; Prepared is entered only
        // when both flags hold. If the player is prepared but has no size, a 2000 ms timeout on
        // the main looper either fails on a zero native duration or treats the size as received
        // and calls this method again.
        if (prepared) {
            if (videoSizeReceived) {
                Logger.debug(getLogPrefix() + "Media load time took " +
                        (System.currentTimeMillis() - startTime) + " msec");
                setPlayerState(IAplayerState.Prepared);
                // The size and duration can be read now, so the cache is filled before the
                // listeners hear of Prepared.
                updateVideoDimensions();
                // The state is now playable, so mute posts the volume change to the worker.
                if (muted) mute();
            } else {
                Logger.debug(getLogPrefix() + "Got prepared only, waiting for video size");
                if (videoSizeTimeoutRunnable == null) {
                    videoSizeTimeoutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug(getLogPrefix() + "Cannot wait for video size anymore");
                            if (IAMediaPlayer.super.getDuration() == 0) {
                                Logger.debug(getLogPrefix() + "Cannot wait for video size anymore. duration is 0 - aborting");
                                onError(IAMediaPlayer.this, 0, 0);
                            } else {
                                Logger.debug(getLogPrefix() + "Cannot wait for video size anymore. moving into ready");
                                videoSizeReceived = true;
                                checkReadyState();
                            }
                        }
                    };
                }
                if (timeoutHandler == null) {
                    timeoutHandler = new Handler(Looper.getMainLooper());
                }
                // Each wait posts the same runnable again; loadUri, reset and onVideoSizeChanged
                // remove it.
                timeoutHandler.postDelayed(videoSizeTimeoutRunnable, 2000);
            }
        }
    }

    /**
     * The object lock serializes state writes that come from different threads.
     */
    private void setPlayerState(IAplayerState newState) {
        Logger.debug(getLogPrefix() + " " + "updatePlayerState - " + newState);
        synchronized (this) {
            updatePlayerState(newState);
        }
    }

    /**
     * Unchanged states are not reported. Each runnable carries its own newState, so listeners get
     * every transition in posting order even if playerState has moved on.
     */
    protected void updatePlayerState(final IAplayerState newState) {
        if (playerState == newState) {
            Logger.debug(getLogPrefix() + " " + "updatePlayerState - state didn't change!");
            return;
        }

        Logger.debug(getLogPrefix() + " " + "updatePlayerState - changing from " + playerState);
        playerState = newState;

        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (stateListeners) {
                    // Create a new list to avoid concurrent modifications from callbacks
                    List<IAplayerListener> l = new ArrayList<IAplayerListener>(stateListeners);
                    for (IAplayerListener listener : l) {
                        listener.onPlayerStateChanged(newState);
                    }
                }
            }
        });
    }

    /**
     * Follows the same change-only rule as the state; positions go out through
     * onPlayerPositionChanged on the callback handler.
     */
    private void updatePlayerPosition(IAplayerPosition newPosition) {
        Logger.debug(getLogPrefix() + " " + "updatePlayerPosition - " + newPosition);
        if (playerPosition == newPosition) {
            return;
        }

        Logger.debug(getLogPrefix() + " " + "updatePlayerPosition - changing from " + playerPosition);
        playerPosition = newPosition;
        final IAplayerPosition position = newPosition;

        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (stateListeners) {
                    // Create a new list to avoid concurrent modifications from callbacks
                    List<IAplayerListener> l = new ArrayList<IAMediaPlayer.IAplayerListener>(stateListeners);
                    for (IAplayerListener listener : l) {
                        listener.onPlayerPositionChanged(position);
                    }
                }
            }
        });
    }

    /**
     * Runs on the worker. If the native call throws, the new Surface is not recorded and
     * appliedSurface keeps the previous one; otherwise the previous one is released only after the
     * switch.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void applySurface(Surface surface) {
        final Logger.Trace t = new Logger.Trace(getLogPrefix(), "setSurface");
        Logger.debug(getLogPrefix() + " " + "setSurface called with " + surface);
        try {
            super.setSurface(surface);
        } catch (Exception e) {
            // defensive as we dont expect this to ever happen, but if it does we don't want this to crash
            Logger.debug(getLogPrefix() + " " + "super.setSurface threw exception!");
            return;
        }
        // The surface it replaces is no longer drawn to, so its buffers are released.
        if (appliedSurface != null) appliedSurface.release();
        appliedSurface = surface;

        if (null == surface) {
            Logger.debug(getLogPrefix() + " " + "setSurface with null! current surface cleared");
        } else {
            Logger.debug(getLogPrefix() + " " + "setSurface - replacing surface!");
        }
        t.end();
    }

    /**
     * Start the monitoring of the progress of the videos to get notifications before the video
     * is starting to complete
     */

    private void createProgressRunnable() {
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };
    }

    /**
     * Replaces any running scheduler; the first tick comes 500 ms after start, then every 1000 ms.
     * The start position comes from the cached position, which updateProgress and onCompletion
     * maintain.
     */
    private void monitorProgress() {

        Logger.debug(getLogPrefix() + " " + "monitorProgress called");
        stopMonitoringProgress();
        stuckCount = 0;
        playStartPosition = getCurrentPosition();

        createProgressRunnable();
        progressExecutor = new ScheduledThreadPoolExecutor(1);
        progressExecutor.scheduleAtFixedRate(progressRunnable, 500, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdown stops further periodic runs, though a tick already running may still finish.
     */
    private void stopMonitoringProgress() {
        Logger.debug(getLogPrefix() + " " + "stopMonitoringProgress called");
        if (progressExecutor != null) {
            Logger.debug(getLogPrefix() + " " + "stopMonitoringProgress shutting down executor");
            progressExecutor.shutdown();
            progressExecutor = null;
        }
        stuckCount = 0;
    }

    /**
     * Includes the current thread id and name, so the log shows which thread wrote each line.
     */
    private String getLogPrefix() {
        return "mp(" + this + "): T:" + Thread.currentThread().getId() + "-" + Thread.currentThread().getName() + ": ";
    }
}
