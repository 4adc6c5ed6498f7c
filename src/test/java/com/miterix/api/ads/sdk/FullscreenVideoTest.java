/*
 * Loads a native video ad in setUp and binds it inline, then opens it full screen by tapping it
 * and checks the MiterixInterstitialAdActivity the SDK asks for. ShadowMediaPlayer is given media
 * info for the video URL and a create listener that collects every player. That lets setUp push
 * the first player through a size change and wait until the inline view holds it paused and ready.
 * openFullScreen plays the host's part: it builds the requested activity and gives it window focus
 * and a surface in either order. player() always reads the player through the ad data, so tests
 * see the instance currently in use.
 */
package com.miterix.api.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Views.find;
import static testutil.Views.giveSurface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import adserver.AdServer;
import java.util.ArrayList;
import java.util.List;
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

/** Tapping an inline video ad opens it full screen, on the same player, as the app's video config says. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoTest {

    private Activity activity;
    private MiterixNativeAd ad;
    private final NativeEvents events = new NativeEvents();
    private final List<MediaPlayer> players = new ArrayList<>();
    private IAnativeVideoView inline;

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        AdServer.clearHits();
        // The media info is a 20000 ms duration with a 100 ms preparation delay for this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://wv.adserver.example/media/video.mp4"), new ShadowMediaPlayer.MediaInfo(20000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        controller.windowFocusChanged(true);
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        MiterixAdManager.initialize(activity, new MiterixGlobalConfig().setAppId("app-f"));
        ad = MiterixAdManager.createNativeAd(activity);
        ad.addListener(events);
        ad.requestAd(new MiterixNativeAdRequest("video"));
        // After the player reaches Preparing, the 200 ms wait outlasts the 100 ms preparation
        // delay. Then a 640x360 size is delivered by calling the player's own callback directly.
        Await.until("the player", () -> !players.isEmpty() && ((IAMediaPlayer) players.get(0)).getPlayerState() == IAplayerState.Preparing);
        Await.during(200);
        ((IAMediaPlayer) players.get(0)).onVideoSizeChanged(players.get(0), 640, 360);
        Await.until("the ad", () -> events.has("ready"));

        LinearLayout container = new LinearLayout(activity);
        RelativeLayout host = new RelativeLayout(activity);
        host.setId(View.generateViewId());
        // The host gets a fixed 300x200 size so the inline video view is laid out with room.
        container.addView(host, new LinearLayout.LayoutParams(300, 200));
        MiterixNativeAdViewBinder binder = new MiterixNativeAdViewBinder.Builder(activity, container).setContentHostViewId(host.getId()).build();
        binder.bind(ad, new MiterixNativeViewConfig().setInFeed(false));
        activity.setContentView(binder.getBoundedView());
        inline = find(binder.getBoundedView(), IAnativeVideoView.class);
        giveSurface(inline);
        // Paused marks the inline video as prepared on its surface and waiting.
        Await.until("the inline video ready", () -> player().getPlayerState() == IAplayerState.Paused);
    }

    @After
    public void tearDown() {
        MiterixAdManager.destroy();
    }

    private IAMediaPlayer player() {
        return ad.getNativeAdData().getPlayerController().getMediaPlayer();
    }



    /**
     * The tap on the inline video, and the host starting the activity that the SDK asked for: its window gets the
     * focus and its video the surface, in either order.
     */
    private ActivityController<MiterixInterstitialAdActivity> openFullScreen(boolean surfaceFirst) {
        inline.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MiterixInterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MiterixInterstitialAdActivity> screen = Robolectric.buildActivity(MiterixInterstitialAdActivity.class, intent).setup();
        // Focus and surface are given in the order the flag picks, so both arrivals are covered.
        if (surfaceFirst) {
            giveSurface(screen.get().videoView);
        }
        screen.windowFocusChanged(true);
        if (!surfaceFirst) {
            giveSurface(screen.get().videoView);
        }
        return screen;
    }

    private static long hits(String part) {
        return AdServer.hits().stream().filter(h -> h.contains(part)).count();
    }

    /**
     * getRule returns 0 for an unset rule, so the tests only check that the value is nonzero.
     */
    private static int rule(View view, int verb) {
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRule(verb);
    }

    @Test
    public void fullScreenPlaysOnTheSamePlayerWithTheOverlaysTheConfigPlaces() {
        MiterixFullscreenVideoConfig config = new MiterixFullscreenVideoConfig().setActivityOrientationMode(MiterixActivityOrientationMode.LANDSCAPE);
        config.setRequestedOverlays(MiterixVideoPlayerOverlay.Skip_Close_Overlay, MiterixVideoPlayerOverlay.Mute_Button,
                MiterixVideoPlayerOverlay.Action_Button, MiterixVideoPlayerOverlay.Remaining_Time_Countdown);
        // The config is set before the tap, so the opened activity is built with it.
        MiterixAdManager.setVideoParams(config);
        IAMediaPlayer inlinePlayer = player();

        ActivityController<MiterixInterstitialAdActivity> screen = openFullScreen(false);
        InterstitialVideoView video = screen.get().videoView;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.get().getRequestedOrientation());
        // Placement under this config: close button and action button to the left, mute button and
        // countdown to the right.
        assertTrue(rule(video.closeButton, RelativeLayout.ALIGN_PARENT_LEFT) != 0);
        assertTrue(rule(video.muteButton, RelativeLayout.ALIGN_PARENT_RIGHT) != 0);
        assertTrue(rule(video.timeRemainingView, RelativeLayout.ALIGN_PARENT_RIGHT) != 0);
        assertTrue(rule(video.visitUsButton, RelativeLayout.ALIGN_PARENT_LEFT) != 0);
        assertEquals("Visit Us", video.visitUsButton.getText().toString());
        assertEquals(View.VISIBLE, video.visitUsButton.getVisibility());

        Await.until("the full-screen video playing", () -> inlinePlayer.isPlaying());
        // The full-screen view's controller holds the same player instance as the inline view.
        assertEquals(inlinePlayer, video.playerController.getMediaPlayer());
    }

    @Test
    public void eachMuteTapIsTrackedOnce() {
        ActivityController<MiterixInterstitialAdActivity> screen = openFullScreen(true);
        InterstitialVideoView video = screen.get().videoView;
        assertNotNull(video.muteButton);
        // The inline ad started muted, as its view config says.
        assertTrue(player().isMuted());
        video.muteButton.performClick();
        assertTrue(!player().isMuted());
        // Each wait is for a hit path that contains the tracker name.
        Await.until("the unmute tracker", () -> hits("/track/vast/unmute") > 0);
        video.muteButton.performClick();
        assertTrue(player().isMuted());
        Await.until("the mute tracker", () -> hits("/track/vast/mute?") > 0);
        // The extra 300 ms gives any duplicate tracker time to arrive before the counts of exactly
        // one are checked.
        Await.during(300);
        assertEquals(1, hits("/track/vast/unmute"));
        assertEquals(1, hits("/track/vast/mute?"));
        // Toggling mute twice leaves the video playing.
        assertTrue(player().isPlaying());
    }

    @Test
    public void closeReturnsToTheInlineViewWhichResumes() {
        ActivityController<MiterixInterstitialAdActivity> screen = openFullScreen(true);
        screen.get().videoView.closeButton.performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        // The manager's resume hook is called by hand, as the host app would on resume; the inline
        // player is then expected to play again.
        MiterixAdManager.activityResumed();
        Await.until("the inline video playing again", () -> player().isPlaying());
        assertTrue(ad.isVideoAdPlaying());
    }
}
