/*
 * Robolectric tests of the rich-media bridges. setUp starts a local ad server and displays a 320
 * by 50 banner for the rich-media app id. It then waits for the received event and takes the MRAID
 * bridge that the web view exposes. Each test calls bridge methods through js, and checks the
 * results in the last javascript: URL the shadow web view loaded, in the activities that were
 * started, and in layout params and the event log.
 */
package com.miterix.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import adserver.AdServer;
import org.json.JSONObject;
import java.util.Hashtable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import testutil.Await;
import testutil.Views;

/** The ad's JavaScript calls the bridges on a thread of their own, as the web view's bridge thread does. */
@RunWith(RobolectricTestRunner.class)
public class MiterixAdRichMediaTest {

    private Activity activity;
    private MiterixAd ad;
    private MiterixAdView adView;
    private IaJavascriptBridge mraid;
    private final EventLog log = new EventLog();

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        // Grants these permissions before the ad is displayed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        Hashtable<MiterixAd.IaOptionalParams, String> meta = new Hashtable<>();
        meta.put(MiterixAd.IaOptionalParams.Key_RequiredAdWidth, "320");
        meta.put(MiterixAd.IaOptionalParams.Key_RequiredAdHeight, "50");
        MiterixAd.displayAd(activity, layout, AdServer.RICH_MEDIA_APP_ID, MiterixAd.IaAdType.Banner, 0, meta, log);
        Await.until("the ad", () -> log.has("received"));
        ad = (MiterixAd) layout.getChildAt(0);
        adView = ad.getAdView();
        // The loaded HTML must hold the MRAID script, or the bridge calls below have nothing to
        // report to.
        assertTrue(shadowOf(adView).getLastLoadDataWithBaseURL().data.contains("window.mraid"));
        mraid = (IaJavascriptBridge) shadowOf(adView).getJavascriptInterface("MiterixMraidBridge");
    }

    private static void js(Runnable call) throws InterruptedException {
        Thread bridgeThread = new Thread(call);
        bridgeThread.start();
        bridgeThread.join();
        // The call is joined before the main looper is idled, so that all the UI work the bridge
        // posts is queued by then and runs before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position that the ad was last told, in dp. */
    private JSONObject toldPosition() throws Exception {
        // Only works right after a call that ends in setCurrentPosition; if any other URL loaded
        // last, the prefix check fails.
        String url = shadowOf(adView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:window.mraid.setCurrentPosition("));
        // Takes the JSON between the first "(" and the closing ")", for example the object in
        // setCurrentPosition({...}).
        return new JSONObject(url.substring(url.indexOf('(') + 1, url.length() - 1));
    }

    private int dp(int pixels) {
        // For example, at density 2, 250 px gives 125 dp.
        return Math.round(pixels / activity.getResources().getDisplayMetrics().density);
    }

    @Test
    public void expandFillsTheWindowWithACloseButtonAndCloseRestores() throws Exception {
        // With an empty URL the current ad itself is expanded: the ad view moves into the decor
        // view at full window height, and a Close button is added.
        js(() -> mraid.mraidExpand("", "{}", false, false));
        assertTrue(log.has("expand"));
        View window = activity.getWindow().getDecorView();
        assertEquals(window, adView.getParent());
        assertEquals(window.getHeight(), adView.getMeasuredHeight());
        assertEquals(dp(window.getHeight()), toldPosition().getInt("height"));
        Button close = Views.find(window, Button.class);
        assertEquals("Close", close.getText().toString());

        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.has("expandClosed"));
        // Closing puts the ad view back into the ad at 320 by 50 and removes the button.
        assertEquals(ad, adView.getParent());
        assertEquals(320, adView.getLayoutParams().width);
        assertEquals(50, ad.getLayoutParams().height);
        assertEquals(null, Views.find(window, Button.class));
    }

    @Test
    public void expandedPageGivesWayToTheAdOnClose() throws Exception {
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(adView).getLastLoadDataWithBaseURL();
        js(() -> mraid.expand("http://landing.adserver.example/expanded", true));
        // Expanding with a URL leaves the ad's loaded data untouched, the very same object.
        assertSame(shown, shadowOf(adView).getLastLoadDataWithBaseURL());
        js(() -> mraid.close());
        ShadowWebView.LoadDataWithBaseURL shownAgain = shadowOf(adView).getLastLoadDataWithBaseURL();
        // After close the ad's data is loaded again: the result is a new object that holds the
        // same data.
        assertNotSame(shown, shownAgain);
        assertEquals(shown.data, shownAgain.data);
    }

    @Test
    public void resizeWithinTheMaximumAndBeyondIt() throws Exception {
        // A width of 100000 px is over the maximum, so no resize happens. Each bridge reports the
        // error in its own JavaScript namespace.
        js(() -> mraid.resize(100000, 100));
        assertFalse(log.has("resize"));
        assertEquals("javascript:window.mraid.fireErrorEvent(\"Maximum size exceeded\",\"resize\")", shadowOf(adView).getLastLoadedUrl());
        IaORMMAJavascriptBridge ormma = (IaORMMAJavascriptBridge) shadowOf(adView).getJavascriptInterface("MiterixOrmmaBridge");
        js(() -> ormma.resize(100000, 100));
        assertEquals("javascript:window.ormma.fireErrorEvent(\"Maximum size exceeded\",\"resize\")", shadowOf(adView).getLastLoadedUrl());

        js(() -> mraid.setResizeProperties("{\"width\":250,\"height\":120}"));
        js(() -> mraid.resize());
        assertTrue(log.has("resize"));
        // Layout params are in pixels (250 by 120), while the ad is told the same size in dp.
        assertEquals(250, adView.getLayoutParams().width);
        assertEquals(120, ad.getLayoutParams().height);
        assertEquals(dp(250), toldPosition().getInt("width"));
        assertEquals(dp(120), toldPosition().getInt("height"));

        js(() -> mraid.close());
        assertTrue(log.has("resizeClosed"));
        assertEquals(50, adView.getLayoutParams().height);
        assertEquals(dp(50), toldPosition().getInt("height"));
    }

    @Test
    public void refreshWaitsUntilTheAdIsBackInItsDefaultState() throws Exception {
        long start = adRequests();
        ad.setRefreshInterval(1);
        adView.performHttpRequest();
        // Waits for at least two requests, the direct one and at least one refresh, so that
        // refreshing is known to run before the expand.
        Await.until("a refresh", () -> adRequests() >= start + 2);
        js(() -> mraid.expand("", false));
        // The first wait lets any request already under way finish. The count taken after it must
        // then stay the same for two seconds while the ad is expanded.
        Await.during(1200);
        long held = adRequests();
        Await.during(2000);
        assertEquals(held, adRequests());
        assertEquals(activity.getWindow().getDecorView(), adView.getParent());

        js(() -> mraid.close());
        // Refreshing must start again after close.
        Await.until("the refresh after close", () -> adRequests() > held);
        ad.setVisibility(View.GONE);
    }

    private static long adRequests() {
        // Counts the server hits that carry this app id in the request path.
        return AdServer.hits().stream().filter(h -> h.contains("/simpleM2M/?aid=" + AdServer.RICH_MEDIA_APP_ID)).count();
    }

    @Test
    public void openStartsTheBrowserAndReportsTheClick() throws Exception {
        js(() -> mraid.open("http://landing.adserver.example/page"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://landing.adserver.example/page", started.getDataString());
        assertTrue(log.has("clicked"));
    }

    @Test
    public void hideAndShowTheAd() throws Exception {
        // The ORMMA bridge hides and shows the ad view by switching it between GONE and VISIBLE.
        IaORMMAJavascriptBridge ormma = (IaORMMAJavascriptBridge) shadowOf(adView).getJavascriptInterface("MiterixOrmmaBridge");
        js(() -> ormma.hide());
        assertEquals(View.GONE, adView.getVisibility());
        js(() -> ormma.show());
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    @Test
    public void featuresAreHandedToAndroidAndBadRequestsGetAnError() throws Exception {
        js(() -> mraid.playVideo("http://cdn.adserver.example/v.mp4"));
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("video/*", video.getType());

        // Both times use a -08:00 offset; the start has no seconds, and the end has them. They are
        // 90 minutes apart, so the extras differ by 5400000 ms.
        js(() -> mraid.createCalendarEvent("{\"summary\":\"Sale\",\"start\":\"2011-03-24T09:00-08:00\",\"end\":\"2011-03-24T10:30:00-08:00\"}"));
        Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Sale", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1300986000000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1300991400000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // An event with no start is refused. The next two calls give broken JSON and a string that
        // is not JSON, and each is refused with an error named for its method.
        js(() -> mraid.createCalendarEvent("{\"summary\":\"no start\"}"));
        assertEquals("javascript:window.mraid.fireErrorEvent(\"Invalid calendar event\",\"createCalendarEvent\")", shadowOf(adView).getLastLoadedUrl());
        js(() -> mraid.setResizeProperties("{width"));
        assertEquals("javascript:window.mraid.fireErrorEvent(\"Invalid resize properties\",\"setResizeProperties\")", shadowOf(adView).getLastLoadedUrl());
        js(() -> mraid.setOrientationProperties("landscape"));
        assertEquals("javascript:window.mraid.fireErrorEvent(\"Invalid orientation properties\",\"setOrientationProperties\")", shadowOf(adView).getLastLoadedUrl());

        js(() -> mraid.storePicture("http://cdn.adserver.example/p.png"));
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The picture becomes the first request of the download manager, with the URL unchanged.
        assertEquals("http://cdn.adserver.example/p.png", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void orientationAppliesWhileExpanded() throws Exception {
        js(() -> mraid.setOrientationProperties("{\"allowOrientationChange\":false,\"forceOrientation\":\"landscape\"}"));
        // The orientation properties are only stored while the ad is in its default state; the
        // activity's orientation does not change.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // The forced orientation applies on expand. With true as the second argument, no Close
        // button is added.
        js(() -> mraid.expand("", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(null, Views.find(activity.getWindow().getDecorView(), Button.class));
        js(() -> mraid.close());
        // Closing puts the requested orientation back to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
