package com.miterix.api.ads.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the video of one ad: picks the VAST media file this device plays best, drives {@link IAMediaPlayer} with
 * it, turns the player's states into ad events for its listeners and fires the VAST trackers.
 */
class IAmediaPlayerController implements IAMediaPlayer.IAplayerListener {

    /**
     * The player's failures. The first three are passing troubles; without a media file the ad cannot play.
     */
    enum IAPlayerError {
        ERROR_BUFFER_TIMEOUT("buffering took too long"),
        ERROR_PRE_BUFFER_TIMEOUT("the video did not prepare in time"),
        ERROR_FAILED_PLAYING_MEDIA_FILE("the media file failed to play"),
        ERROR_NO_MEDIA_FILE("no media file this device can play");

        private final String description;

        IAPlayerError(String description) {
            this.description = description;
        }

        String getDescription() {
            return description;
        }
    }

    interface Listener {
        void onPlayerControllerEvent(IAplayerControllerEvent event);

        void onPlayerControllerError(IAPlayerError error);
    }

    private final Context context;
    /**
     * A copy-on-write set: a listener can remove itself during fireEvent or fireError without
     * breaking the loop, and adding the same listener twice keeps one entry.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    private IAVideoAdStateListener adStateListener;
    private IAMediaPlayer mediaPlayer;
    private VastAdData vast;
    /**
     * Ad_Ready fires only for the first Prepared state of this controller, even if the player
     * prepares again.
     */
    private boolean adReady;
    /**
     * Stays true once set, so shouldReportPlayedTwoSeconds turns false for good.
     */
    private boolean playedTwoSecondsReported;
    /** The frame shown as the video's poster; a full-screen view saves its last frame for the inline one. */
    Bitmap lastFrame;
    private Bitmap savedFrame;
    /** What a video view keeps of its state while the video plays elsewhere. */
    private Object pausedData;
    private Object moatTracker;

    /**
     * The ad spot config is not kept.
     */
    IAmediaPlayerController(Context context, AdSpotConfig adSpot) {
        this.context = context;
    }

    /**
     * Starts preparing the best media file of the VAST; listeners hear Ad_Ready once it can play, or the error.
     */
    void loadVideo(VastAdData vast) {
        this.vast = vast;
        // Null when there is no VAST or no file passes the filters below.
        IAvastMediaFile file = pickMediaFile(vast);
        if (file == null) {
            fireError(IAPlayerError.ERROR_NO_MEDIA_FILE);
            return;
        }
        Logger.debug("player controller: loading " + file.getUrl());
        // The player gets a handler of the main looper, whatever thread loadVideo runs on.
        mediaPlayer = new IAMediaPlayer(context, new Handler(Looper.getMainLooper()));
        // Registered before loadUri, so states the player reports while loading reach this
        // controller.
        mediaPlayer.addStateListener(this);
        mediaPlayer.loadUri(file.getUrl());
        // A failure the player records during loadUri itself is reported the same way as having no
        // playable file.
        if (mediaPlayer.getError() != null) {
            fireError(IAPlayerError.ERROR_NO_MEDIA_FILE);
        }
    }

    /**
     * A file of a known video type, not an interactive (VPAID) one, within the bitrate this network allows; the
     * best type first, then the highest bitrate.
     */
    private IAvastMediaFile pickMediaFile(VastAdData vast) {
        if (vast == null) {
            return null;
        }
        // The bitrate cap depends on whether a network is connected at this moment.
        int maxBitrate = IAAndroidConfig.isNetworkConnected(context) ? DeviceSupport.getConnectedMaxBitrate() : DeviceSupport.getDefaultMaxBitrate();
        List<IAvastMediaFile> playable = new ArrayList<IAvastMediaFile>();
        for (IAvastMediaFile file : vast.getMediaFiles()) {
            // A file passes only with a URL, a media type rank above 0, no API framework and a
            // bitrate at or under the cap.
            if (!UrlUtils.isEmpty(file.getUrl()) && file.getMediaTypeRank() > 0 && UrlUtils.isEmpty(file.getApiFramework())
                && file.getBitrate() <= maxBitrate) {
                playable.add(file);
            }
        }
        // Sorts in descending order. Ranks 2 and 1 put rank 2 first whatever the bitrates; with
        // equal ranks, 1200 comes before 800.
        Collections.sort(playable, new Comparator<IAvastMediaFile>() {
            @Override
            public int compare(IAvastMediaFile a, IAvastMediaFile b) {
                int rank = b.getMediaTypeRank().compareTo(a.getMediaTypeRank());
                return rank != 0 ? rank : b.getBitrate().compareTo(a.getBitrate());
            }
        });
        return playable.isEmpty() ? null : playable.get(0);
    }

    IAMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    void setAdStateListener(IAVideoAdStateListener listener) {
        adStateListener = listener;
    }

    private void fireEvent(IAplayerControllerEvent event) {
        for (Listener listener : listeners) {
            listener.onPlayerControllerEvent(event);
        }
    }

    private void fireError(IAPlayerError error) {
        Logger.debug("player controller: " + error.getDescription());
        for (Listener listener : listeners) {
            listener.onPlayerControllerError(error);
        }
    }

    /**
     * Plays from where the video stands; from its end, it plays again from the start.
     */
    void resume() {
        // Does nothing before a successful loadVideo, after release, or while the player is not
        // playable.
        if (mediaPlayer == null || !mediaPlayer.isPlayable()) {
            return;
        }
        // A completed video is restarted by a seek, not by start.
        if (mediaPlayer.getPlayerState() == IAplayerState.Completed) {
            mediaPlayer.seek(1, true);
        } else {
            mediaPlayer.start();
        }
    }

    void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    void release() {
        // Listeners go first, so nothing hears the player's teardown.
        listeners.clear();
        adStateListener = null;
        if (mediaPlayer != null) {
            // Unhooked before release, so state changes during release do not reach this
            // controller. Afterwards the player methods here do nothing, since the player is null.
            mediaPlayer.removeStateListener(this);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Fires the VAST trackers of the events, by their codes in {@link VastAdData#EVENTS}.
     */
    void trackEvents(int... eventCodes) {
        if (vast == null) {
            return;
        }
        // The URLs of all the codes go out in one request, and no request is sent when there are
        // none. A code given twice adds its URLs twice.
        List<String> urls = new ArrayList<String>();
        for (int code : eventCodes) {
            urls.addAll(vast.getTrackers(code));
        }
        if (!urls.isEmpty()) {
            new TrackingRequest(true).send(urls);
        }
    }

    void mute() {
        if (mediaPlayer != null) {
            mediaPlayer.mute();
        }
    }

    void unmute() {
        if (mediaPlayer != null) {
            mediaPlayer.unmute();
        }
    }

    boolean isMuted() {
        return mediaPlayer != null && mediaPlayer.isMuted();
    }

    /**
     * The view's mute button tracks the change itself (applyFlags 7 and 8), so there is no second report.
     */
    boolean canReportMute() {
        return false;
    }

    void reportMute(boolean muted) {
        trackEvents(muted ? VastAdData.EVENT_MUTE : VastAdData.EVENT_UNMUTE);
    }

    /**
     * Stays true until onPlayedTwoSecondsReported is called, so the caller must call it after
     * reporting.
     */
    boolean shouldReportPlayedTwoSeconds() {
        return mediaPlayer != null && mediaPlayer.hasPlayedTwoSeconds() && !playedTwoSecondsReported;
    }

    void onPlayedTwoSecondsReported() {
        playedTwoSecondsReported = true;
    }

    /**
     * Opens the click-through: a web page in the internal browser, another link in its app; the click is tracked.
     *
     * @return false when there is nothing to open
     */
    boolean openClickThrough(String url) {
        // A null or empty URL opens nothing and tracks no click.
        if (UrlUtils.isEmpty(url)) {
            return false;
        }
        // The click is tracked before opening, so it counts even when opening fails.
        trackEvents(VastAdData.EVENT_CLICK);
        if (url.startsWith("http://") || url.startsWith("https://")) {
            MiterixInternalBrowserActivity.open(context, url);
            return true;
        }
        return UrlUtils.openUrl(context, url);
    }

    /**
     * Opens the VAST click-through.
     */
    boolean openClickThrough() {
        // Without a VAST the URL is null, so this returns false.
        return openClickThrough(vast == null ? null : vast.getClickThroughUrl(context));
    }

    /**
     * Playback resumes, so the poster frame of the pause is no longer current.
     */
    void prepareForResume() {
        clearLastFrame();
    }

    /**
     * The Moat tracker of this video, when the app includes the Moat SDK.
     */
    Object getMoatTracker(Context context) {
        // Created on the first call only; later calls ignore their context. A null result is
        // retried on the next call.
        if (moatTracker == null) {
            moatTracker = MoatReflectionProxy.createTracker(context);
        }
        return moatTracker;
    }

    void startMoatTracking(MoatReflectionProxy.ParamsBuilder params, android.view.View view) {
        // Nothing happens until getMoatTracker has created a tracker.
        if (moatTracker != null) {
            MoatReflectionProxy.startTracking(moatTracker, params, view);
        }
    }

    Bitmap getSavedFrame() {
        return savedFrame;
    }

    void setSavedFrame(Bitmap frame) {
        savedFrame = frame;
    }

    void clearLastFrame() {
        lastFrame = null;
    }

    /**
     * The saved frame has been shown, so it is not kept any longer.
     */
    void onSnapshotDisplayed() {
        savedFrame = null;
    }

    Object getPausedData() {
        return pausedData;
    }

    void setPausedData(Object data) {
        pausedData = data;
    }

    @Override
    public void onPlayerStateChanged(IAplayerState newState) {
        if (newState == IAplayerState.Prepared && !adReady) {
            adReady = true;
            fireEvent(IAplayerControllerEvent.Ad_Ready);
        } else if (newState == IAplayerState.Playing) {
            notifyAdState(IAVideoAdStateListener.IAVideoAdStatus.Playing, true);
        } else if (newState == IAplayerState.Paused) {
            notifyAdState(IAVideoAdStateListener.IAVideoAdStatus.Paused, false);
        } else if (newState == IAplayerState.Completed) {
            // The ad state listener hears of completion before the controller's listeners get
            // Ad_Completed.
            notifyAdState(IAVideoAdStateListener.IAVideoAdStatus.Completed, false);
            fireEvent(IAplayerControllerEvent.Ad_Completed);
        } else if (newState == IAplayerState.Error) {
            fireError(IAPlayerError.ERROR_FAILED_PLAYING_MEDIA_FILE);
        }
    }

    /**
     * Both calls are skipped when there is no ad state listener, for example after release.
     */
    private void notifyAdState(IAVideoAdStateListener.IAVideoAdStatus status, boolean playing) {
        if (adStateListener != null) {
            adStateListener.onNativeVideoAdStatusChanged(status);
            adStateListener.onAdPlayStateChanged(playing);
        }
    }

    @Override
    public void onBufferingChanged(boolean buffering) {
    }

    /**
     * The first start is the ad's impression; each milestone fires its trackers.
     */
    @Override
    public void onPlayerPositionChanged(IAMediaPlayer.IAplayerPosition position) {
        switch (position) {
            case Started:
                // The impression and start trackers go out in one request, before listeners hear
                // of the impression.
                trackEvents(VastAdData.EVENT_IMPRESSION, VastAdData.EVENT_START);
                fireEvent(IAplayerControllerEvent.Impression);
                break;
            case FirstQuarter:
                trackEvents(VastAdData.EVENT_FIRST_QUARTILE);
                break;
            case MidPoint:
                trackEvents(VastAdData.EVENT_MIDPOINT);
                break;
            case ThirdPQuarter:
                trackEvents(VastAdData.EVENT_THIRD_QUARTILE);
                break;
            case Completed:
                trackEvents(VastAdData.EVENT_COMPLETE);
                break;
            // Any other position fires no trackers.
            default:
                break;
        }
    }
}
