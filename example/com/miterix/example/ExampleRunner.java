/*
 * Drives ExampleActivity end to end under Robolectric and prints what each ad produced. Before the
 * activity starts, it registers a browser for the native ad's landing URL and a media entry for
 * the video URL, and records every MediaPlayer created so later steps can reach the SDK's player.
 * The steps run in a fixed order: the two banners, the interstitial screen, the native ad's
 * impression and click, the video's playback and full-screen view, then a second SDK session whose
 * native ad is served through another network. Each step waits on a condition over the views, the
 * activity's public fields or the server's recorded hits before reading results.
 */
package com.miterix.example;

import static org.robolectric.Shadows.shadowOf;
import static testutil.Views.find;
import static testutil.Views.giveSurface;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adserver.AdServer;
import com.miterix.api.ads.R;
import com.miterix.api.ads.sdk.MiterixAdManager;
import com.miterix.api.ads.sdk.MiterixGlobalConfig;
import com.miterix.api.ads.sdk.MiterixNativeAd;
import com.miterix.api.ads.sdk.MiterixNativeAdRequest;
import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import testutil.Await;

/**
 * Plays the host's part for the example: starts the ad-server stand-in, grants the permissions the app asks for,
 * starts {@link ExampleActivity} under Robolectric and prints what each ad delivered.
 * Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        AdServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE);
        // The device's browser, for the native ad's landing page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // The intent must match the one the title click starts: aid=example-app and
        // cid=example-content are the app id and content id that ExampleActivity sends, so the
        // click resolves to this browser entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://wv.adserver.example/landing?aid=example-app&cid=example-content")), browser);
        // The device's media: the video file that the stand-in's VAST names.
        List<MediaPlayer> players = new ArrayList<>();
        // Robolectric's MediaInfo takes a duration and a preparation delay in milliseconds: a 4000
        // ms video that prepares after 100 ms; the full-screen step prints this duration back.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://wv.adserver.example/media/video.mp4"), new ShadowMediaPlayer.MediaInfo(4000, 100));
        // Each player the SDK creates is kept in creation order; players.get(0) below is taken to
        // be the video ad's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        app.windowFocusChanged(true);
        ExampleActivity activity = app.get();

        for (int i = 0; i < 2; i++) {
            // Children 0 and 1 of layout are taken as the banner containers, each with its web
            // view first; the loop runs before any wait on the native ads, since the video's view
            // is later inserted at index 0 and shifts these indexes.
            WebView bannerView = (WebView) ((ViewGroup) activity.layout.getChildAt(i)).getChildAt(0);
            // MiterixAdView passes each received ad's HTML to loadDataWithBaseURL, so a non-null
            // last call means an ad arrived.
            Await.until("the banner", () -> shadowOf(bannerView).getLastLoadDataWithBaseURL() != null);
            // The printed size is the layout params' pixel size, which MiterixAdView updates only
            // when the response carried positive width and height headers.
            System.out.println("banner " + i + ": " + bannerView.getLayoutParams().width + "x" + bannerView.getLayoutParams().height
                    + " px, html: " + shadowOf(bannerView).getLastLoadDataWithBaseURL().data);
        }

        // The host starts the activity that the SDK asked for, then the user leaves it with back.
        Intent requested = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + requested.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(requested.getComponent().getClassName()).asSubclass(Activity.class), requested).setup();
        // The screen's content view is expected to hold the interstitial's web view as its first
        // child.
        WebView interstitialView = (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        Await.until("the interstitial", () -> shadowOf(interstitialView).getLastLoadDataWithBaseURL() != null);
        System.out.println("interstitial: html: " + shadowOf(interstitialView).getLastLoadDataWithBaseURL().data);
        screen.get().onBackPressed();
        // The screen is taken through the rest of its lifecycle so that later steps run with only
        // the example activity alive.
        screen.pause().stop().destroy();

        // The native ad: the SDK's configuration, the bound views, and a click on the ad's title.
        Await.until("the SDK configuration", () -> MiterixAdManager.isInitialized() && activity.binder != null);
        System.out.println("sdk: video supported " + MiterixAdManager.isCurrentDeviceSupportsVideo());
        View bound = activity.binder.getBoundedView();
        // The window shows its new content (Robolectric leaves the window's visibility at GONE).
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        TextView title = bound.findViewById(R.id.native_title);
        // Hits are the URLs the server has recorded; the impression tracker is awaited only after
        // the window has been made visible.
        Await.until("the native impression", () -> AdServer.hits().stream().anyMatch(h -> h.contains("/track/impression")));
        System.out.println("native views: title=\"" + title.getText() + "\" description=\""
                + ((TextView) bound.findViewById(R.id.native_description)).getText() + "\" action=\""
                + ((TextView) bound.findViewById(R.id.native_action)).getText() + "\"");
        title.performClick();
        // The data string printed is the URL of the activity the title click started, to be
        // compared with the landing URL registered above.
        System.out.println("started: " + shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        Await.until("the click tracker", () -> AdServer.hits().stream().anyMatch(h -> h.contains("/track/click")));
        AdServer.hits().stream().filter(h -> h.contains("/track/")).forEach(h -> System.out.println("tracker hit: " + h));

        // The video ad: the device reports the video's size and gives its view a surface.
        Await.until("the video player", () -> !players.isEmpty());
        MediaPlayer videoPlayer = players.get(0);
        Await.during(300);
        ((MediaPlayer.OnVideoSizeChangedListener) videoPlayer).onVideoSizeChanged(videoPlayer, 640, 360);
        Await.until("the video ad", () -> activity.videoBinder != null);
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        giveSurface(activity.videoBinder.getBoundedView());
        Await.during(300);
        // The app plays its video ad.
        activity.videoAd.playVideo();
        Await.until("the end of the video", () -> !AdServer.hits().stream().noneMatch(h -> h.contains("/track/vast/complete")));
        // Only the VAST trackers are printed.
        AdServer.hits().stream().filter(h -> h.contains("/track/vast/")).forEach(h -> System.out.println("video tracker hit: " + h));

        // The user taps the video: the host starts the full-screen activity that the SDK asked for.
        View videoView = find(activity.videoBinder.getBoundedView(), TextureView.class);
        ((View) videoView.getParent()).performClick();
        // The interstitial's intent was already taken, so the next one is the intent the tap asked
        // for.
        Intent fullScreen = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + fullScreen.getComponent().getClassName());
        ActivityController<? extends Activity> full = Robolectric.buildActivity(
                Class.forName(fullScreen.getComponent().getClassName()).asSubclass(Activity.class), fullScreen).setup();
        View fullView = ((ViewGroup) full.get().findViewById(android.R.id.content)).getChildAt(0);
        // The player read here is the in-feed one from players, so its state shows what the
        // full-screen screen continued from, with the duration set by the 4000 ms media info.
        System.out.println("full screen: player state carried over: playing=" + videoPlayer.isPlaying() + " position="
                + videoPlayer.getCurrentPosition() + " ms of " + videoPlayer.getDuration() + " ms");
        printOverlays((ViewGroup) fullView);
        full.pause().stop().destroy();

        // A native ad that the server hands to the facebook network (app id net-facebook on the stand-in).
        MiterixAdManager.destroy();
        // destroy before initialize starts a new SDK session with a different app id; the mediated
        // ad gets no listener, so readiness is polled through isNativeAdReady.
        MiterixAdManager.initialize(activity, new MiterixGlobalConfig().setAppId("net-facebook"));
        MiterixNativeAd mediated = MiterixAdManager.createNativeAd(activity);
        mediated.requestAd(new MiterixNativeAdRequest("example-content"));
        Await.until("the mediated native ad", mediated::isNativeAdReady);
        System.out.println("mediated native: title=\"" + mediated.getNativeAdData().getTitle() + "\" description=\""
                + mediated.getNativeAdData().getDataAssetValue(MiterixNativeDataAssetType.DESCRIPTION) + "\"");
    }



    /** Prints where each control of the full-screen player sits. */
    private static void printOverlays(ViewGroup player) {
        for (int i = 0; i < player.getChildCount(); i++) {
            View child = player.getChildAt(i);
            // Only children with RelativeLayout params that are not GONE are considered.
            if (!(child.getLayoutParams() instanceof RelativeLayout.LayoutParams) || child.getVisibility() == View.GONE) {
                continue;
            }
            // getRules holds one entry per verb, indexed by the verb constant; a non-zero entry
            // means that rule is set.
            int[] rules = ((RelativeLayout.LayoutParams) child.getLayoutParams()).getRules();
            // ALIGN_PARENT_TOP reads as top and ABOVE as bottom; a child with neither gets no
            // vertical place.
            String vertical = rules[RelativeLayout.ALIGN_PARENT_TOP] != 0 ? "top" : rules[RelativeLayout.ABOVE] != 0 ? "bottom" : null;
            String horizontal = rules[RelativeLayout.ALIGN_PARENT_LEFT] != 0 ? "left" : rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0 ? "right" : null;
            // A child prints only with both a vertical and a horizontal place: ALIGN_PARENT_TOP
            // with ALIGN_PARENT_RIGHT prints "at top right", while a child with only centering
            // rules is left out.
            if (vertical != null && horizontal != null) {
                // Buttons extend TextView, so their labels print too.
                System.out.println("full screen overlay: " + child.getClass().getSimpleName()
                        + (child instanceof TextView ? " \"" + ((TextView) child).getText() + "\"" : "") + " at " + vertical + " " + horizontal);
            }
        }
    }
}
