/*
 * Checks video native ads played through Robolectric's ShadowMediaPlayer. setUp registers MEDIA
 * with a 4000 ms duration and a 100 ms preparation delay, records every created player and builds
 * an activity with window focus before initializing the manager for "app-v". A test calls
 * loadVideoAd, which waits until the first player is preparing, reports a 640 by 360 video size
 * and waits for "ready". The test then binds the ad, hands the video its surface and waits for the
 * player to pause at its start. Play, pause, trackers, list scrolling, click-through and a failed
 * load are then checked through the listener events and AdServer hits.
 */
package com.miterix.api.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Views.find;
import static testutil.Views.giveSurface;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adserver.AdServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import testutil.Await;

/**
 * A video ad plays in the app's views. Robolectric plays the host's media: the media file is registered with its
 * media player shadow, the video size and the texture's surface are handed in as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeVideoTest {

    /**
     * The player's data source must be exactly this URL for the registered media info to apply.
     */
    private static final String MEDIA = "http://wv.adserver.example/media/video.mp4";

    private ActivityController<Activity> controller;
    private Activity activity;
    private MiterixNativeAd ad;
    private final NativeEvents events = new NativeEvents();
    /**
     * Holds players in creation order. The ad's video player is taken as the first one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private RelativeLayout host;

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        AdServer.clearHits();
        // MediaInfo takes the duration, 4000 ms, and the preparation delay, 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA), new ShadowMediaPlayer.MediaInfo(4000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Gives the activity's window focus, as a foreground app has.
        controller.windowFocusChanged(true);
        MiterixAdManager.initialize(activity, new MiterixGlobalConfig().setAppId("app-v"));
        ad = MiterixAdManager.createNativeAd(activity);
        ad.addListener(events);
    }

    @After
    public void tearDown() {
        MiterixAdManager.destroy();
    }

    private void loadVideoAd(String content) {
        ad.requestAd(new MiterixNativeAdRequest(content));
        Await.until("the player", () -> !players.isEmpty() && ((IAMediaPlayer) players.get(0)).getPlayerState() == IAplayerState.Preparing);
        IAMediaPlayer player = (IAMediaPlayer) players.get(0);
        // After 200 ms of preparing, the size is reported as the device would report it.
        Await.during(200);
        player.onVideoSizeChanged(player, 640, 360);
        Await.until("the ad", () -> events.has("ready"));
    }

    /** Binds the ad in the app's layout and gives the video's texture its surface. */
    private View bind(boolean inFeed) throws Exception {
        LinearLayout container = new LinearLayout(activity);
        host = new RelativeLayout(activity);
        host.setId(View.generateViewId());
        container.addView(host, new LinearLayout.LayoutParams(300, 200));
        MiterixNativeAdViewBinder binder = new MiterixNativeAdViewBinder.Builder(activity, container).setContentHostViewId(host.getId()).build();
        // The video starts unmuted, and inFeed chooses between the in-feed and standalone
        // behaviour.
        binder.bind(ad, new MiterixNativeViewConfig().setInFeed(inFeed).setVideoStartMuted(false));
        activity.setContentView(binder.getBoundedView());
        // The bound view is given 100 ms to be attached before its texture receives a surface.
        Await.during(100);
        giveSurface(binder.getBoundedView());
        IAMediaPlayer player = ad.getNativeAdData().getPlayerController().getMediaPlayer();
        // Paused at the start means the player is prepared but not yet playing.
        Await.until("the video ready at its start", () -> player.getPlayerState() == IAplayerState.Paused);
        return binder.getBoundedView();
    }


    private static boolean tracked(String event) {
        return AdServer.hits().stream().anyMatch(h -> h.contains("/track/vast/" + event));
    }

    @Test
    public void videoPlaysToItsEndWithItsTrackers() throws Exception {
        List<String> progress = new ArrayList<>();
        // Each update is stored as "seconds/duration", so with 4000 ms of media the first second
        // reads "1/4".
        ad.setVideoProgressListener((seconds, duration) -> progress.add(seconds + "/" + duration));
        loadVideoAd("video");
        assertTrue(ad.isVideoAd());
        bind(false);
        // Playback is awaited only after the manager is told the activity has resumed.
        MiterixAdManager.activityResumed();

        Await.until("the playing video", () -> events.has("playing"));
        assertTrue(ad.isVideoAdPlaying());
        Await.until("the first second", () -> progress.contains("1/4"));
        // The app drops its listener while the video plays on.
        ad.setVideoProgressListener(null);
        // With the progress listener set to null the video must still run to its end and report
        // completion.
        Await.until("the end of the video", () -> events.has("completed"));
        assertFalse(ad.isVideoAdPlaying());
        // Every VAST tracker must be hit in the end. Each is awaited in turn, not checked for
        // order.
        for (String event : new String[] {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            String name = event;
            Await.until("the " + event + " tracker", () -> tracked(name));
        }
        assertTrue(events.has("impression"));
        assertTrue(progress.toString(), progress.contains("1/4"));
    }

    @Test
    public void videoBecomesReadyWithoutItsSizeAndIgnoresAPauseWhilePreparing() {
        ad.requestAd(new MiterixNativeAdRequest("video"));
        Await.until("the player", () -> !players.isEmpty() && ((IAMediaPlayer) players.get(0)).getPlayerState() == IAplayerState.Preparing);
        IAMediaPlayer player = (IAMediaPlayer) players.get(0);
        // A pause while preparing is ignored, and the state stays Preparing.
        player.pause();
        assertEquals(IAplayerState.Preparing, player.getPlayerState());
        // The media never reports its video size: the player goes on after its wait, with the media's duration.
        Await.until("the ad", () -> events.has("ready") || events.has("failed"));
        assertTrue(events.events.toString(), events.has("ready"));
        // The duration comes from the registered media info, 4000 ms.
        assertEquals(4000, player.getDuration());
    }

    @Test
    public void pauseAndResumeThroughTheAd() throws Exception {
        loadVideoAd("video");
        bind(false);
        MiterixAdManager.activityResumed();
        Await.until("the playing video", ad::isVideoAdPlaying);

        // Pausing and resuming are driven through the ad itself, not the player.
        ad.pauseVideo();
        Await.until("the pause", () -> !ad.isVideoAdPlaying());
        ad.playVideo();
        Await.until("the video playing again", ad::isVideoAdPlaying);
    }

    @Test
    public void listVideoPlaysWhenScrolledInAndPausesWhenScrolledAway() throws Exception {
        loadVideoAd("video");
        LinearLayout container = new LinearLayout(activity);
        host = new RelativeLayout(activity);
        host.setId(View.generateViewId());
        container.addView(host, new LinearLayout.LayoutParams(300, 200));
        MiterixNativeAdViewBinder binder = new MiterixNativeAdViewBinder.Builder(activity, container).setContentHostViewId(host.getId()).build();
        // In-feed binding here, with the bound view shown as the first row of a ListView instead
        // of as the content view.
        binder.bind(ad, new MiterixNativeViewConfig().setInFeed(true));
        NativeAdView bound = (NativeAdView) binder.getBoundedView();
        ListView list = new ListView(activity);
        list.setAdapter(new BaseAdapter() {
            // Five rows. Every row after the first is a 200 pixel high TextView, so the list can
            // scroll the ad away.
            @Override public int getCount() { return 5; }
            @Override public Object getItem(int position) { return position; }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                if (position == 0) {
                    return bound;
                }
                TextView row = new TextView(activity);
                row.setMinHeight(200);
                return row;
            }
        });
        activity.setContentView(list);
        Await.during(100);
        giveSurface(bound);

        IAMediaPlayer player = ad.getNativeAdData().getPlayerController().getMediaPlayer();
        Await.until("the video ready at its start", () -> player.getPlayerState() == IAplayerState.Paused);
        // Scheduler threads alive before playback, to tell which threads the play and pause leave
        // behind.
        Set<Thread> timers = scheduledThreads();
        // Reporting a scroll while the ad row is on screen starts playback.
        bound.onScrollChanged();
        Await.until("the video playing in the list", ad::isVideoAdPlaying);
        // Scrolling 180 pixels of the 200 pixel ad row leaves 20 pixels in view, and the next
        // scroll report pauses the video and sends the pause tracker.
        list.scrollListBy(180);
        Await.during(50);
        bound.onScrollChanged();
        Await.until("the pause", () -> !ad.isVideoAdPlaying());
        Await.until("the pause tracker", () -> tracked("pause"));
        // The delayed play's thread ends once it has played, like the player's progress timer on pause.
        Await.until("no new timer thread left", () -> timers.containsAll(scheduledThreads()));
    }

    /** The live threads that wait for scheduled tasks. */
    private static Set<Thread> scheduledThreads() {
        // Picks threads with a ScheduledThreadPoolExecutor frame on their stack, which are the
        // executor's worker threads.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> Arrays.stream(thread.getValue())
                .anyMatch(frame -> frame.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor")))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    public void tapsOnTheVideoAndItsActionButtonOpenTheClickThroughInTheInternalBrowser() throws Exception {
        loadVideoAd("video");
        // A tap on the video view opens a full-screen activity. That activity is built from the
        // started intent, and its visit button opens MiterixInternalBrowserActivity with the
        // click-through URL.
        find(bind(false), IAnativeVideoView.class).performClick();
        Intent fullScreen = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(MiterixInterstitialAdActivity.class, fullScreen).setup().get().videoView.visitUsButton.performClick();
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MiterixInternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://wv.adserver.example/landing/video", browser.getStringExtra(MiterixInternalBrowserActivity.EXTRA_URL));
        Await.until("the click tracker", () -> tracked("click"));
    }

    @Test
    public void vastWithoutAPlayableFileFailsTheLoad() {
        // A VAST answer with no playable file fails as SDK_INTERNAL_ERROR, is reported to
        // analytics, and no media player is ever created.
        ad.requestAd(new MiterixNativeAdRequest("no-media"));
        Await.until("the failure", () -> events.has("failed"));
        assertEquals(MiterixErrorCode.SDK_INTERNAL_ERROR, events.error);
        Await.until("the report", () -> AdServer.hits().stream().anyMatch(h -> h.contains("event=VAST_ERROR_NO_MEDIA_FILE")));
        assertTrue(players.isEmpty());
    }
}
