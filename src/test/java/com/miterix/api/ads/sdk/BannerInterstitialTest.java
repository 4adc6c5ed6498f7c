package com.miterix.api.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowAlertDialog;
import testutil.Await;

/**
 * Banners and interstitials through the controller, against the stand-in. Robolectric renders no page, so the test
 * tells each web view that its page has finished, as the device's web view would.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerInterstitialTest {

    private Activity activity;
    private final List<IAmraidWebView> webViews = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        AdServer.clearHits();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        IAmraidWebViewFactory.setInstance(new IAmraidWebViewFactory() {
            @Override
            protected IAmraidWebView createInstanceInternally(Context context, AdSpotConfig spot, IAmraidWebView.ExpandMode expandMode,
                    IAmraidWebView.NativeCloseButtonMode closeButtonMode, IAmraidWebView.MraidPlacementType placementType) {
                // The real view is still built through super; the subclass only records it.
                IAmraidWebView view = super.createInstanceInternally(context, spot, expandMode, closeButtonMode, placementType);
                webViews.add(view);
                return view;
            }
        });
    }

    @After
    public void tearDown() {
        IAmraidWebViewFactory.setInstance(new IAmraidWebViewFactory());
        MiterixAdManager.destroy();
        // 30000 is put back because loadTimesOutWhenThePageDoesNotFinish lowers the timeout to
        // 300.
        IAdefines.readTimeoutMs = 30000;
    }

    /**
     * Static and package-private so FacebookMediationTest reuses it. The app id given to
     * initialize decides what the server returns, and requestAd must accept the request for the
     * test to go on.
     */
    static IAadViewController request(Activity activity, String appId, InternalAdType type) {
        MiterixAdManager.initialize(activity, new MiterixGlobalConfig().setAppId(appId));
        IAadViewController controller = new IAadViewController(activity, null);
        controller.setAdType(type);
        controller.setContentId("spot-1");
        assertTrue(controller.requestAd());
        return controller;
    }

    private IAmraidWebView pageFinished() {
        // Waits for HTML to be loaded as well as for the view to exist, so the finish event
        // follows the load.
        Await.until("the ad's web view", () -> !webViews.isEmpty() && shadowOf(webViews.get(0)).getLastLoadDataWithBaseURL() != null);
        IAmraidWebView view = webViews.get(0);
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://wv.adserver.example/simpleM2M/");
        return view;
    }

    private static void call(IAmraidWebView view, String mraidUrl) {
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, mraidUrl);
    }

    @Test
    public void bannerLoadsIntoAnMraidWebViewAndItsCallsReachTheController() {
        IAadViewController controller = request(activity, "app-k", InternalAdType.Banner);
        IAmraidWebView view = pageFinished();
        // The controller exposes the view only after the page has finished, so this wait follows
        // pageFinished.
        Await.until("the banner", () -> controller.getAdView() != null);
        assertEquals(view, controller.getAdView());
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("for app-k"));
        // The logged request carries the app id, the content id spot-1 and t=banner. The whole hit
        // list serves as the failure message.
        assertTrue(AdServer.hits().toString(), AdServer.hits().stream().anyMatch(h -> h.startsWith("GET wv.adserver.example/simpleM2M/?aid=app-k&cid=spot-1&t=banner")));

        call(view, "mraid://resize?w=300&h=250");
        // An unsupported command is answered with script loaded into the view, so the last loaded
        // URL holds the fired error event.
        assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().contains("fireErrorEvent(\"resize is not supported"));

        call(view, "mraid://setOrientationProperties?allowOrientationChange=false&forceOrientation=landscape");
        // forceOrientation=landscape reaches the host activity's requested orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        call(view, "mraid://useCustomClose?shouldUseCustomClose=true");
        assertTrue(view.getMraidWebViewController().customClose);

        // storePicture first shows a confirmation dialog. Clicking its positive button and idling
        // the looper enqueues exactly one DownloadManager request.
        call(view, "mraid://storePicture?uri=" + Uri.encode("http://wv.adserver.example/img/80x80.png"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request download = null;
        // The shadow's request id is not known here, so ids 0 to 9 are probed until one returns a
        // request.
        for (long id = 0; download == null && id < 10; id++) {
            download = shadowOf(downloads).getRequest(id);
        }
        assertEquals("http://wv.adserver.example/img/80x80.png", shadowOf(download).getUri().toString());
        // Without a uri argument, storePicture fires an error event instead of showing a dialog.
        call(view, "mraid://storePicture");
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("fireErrorEvent(\"Image can't be stored"));
    }

    @Test
    public void interstitialLoadsAndShowsInItsActivityUntilClosed() {
        IAadViewController controller = request(activity, "app-k", InternalAdType.Interstitial);
        pageFinished();
        // showInterstitial is polled until it returns true, meaning the loaded interstitial could
        // be shown.
        Await.until("the interstitial", controller::showInterstitial);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MiterixInterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MiterixInterstitialAdActivity> screen = Robolectric.buildActivity(MiterixInterstitialAdActivity.class, intent).setup();
        // The collected web view and the close button share one parent, so the activity hosts the
        // ad's own view.
        assertEquals(webViews.get(0).getParent(), screen.get().closeButton.getParent());

        screen.get().closeButton.performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Once the screen is closed and destroyed, the same controller no longer shows the
        // interstitial.
        assertTrue(!controller.showInterstitial());
    }

    @Test
    public void loadTimesOutWhenThePageDoesNotFinish() {
        // pageFinished is never called in this test, so after 300 ms the load fails with
        // CONNECTION_TIMEOUT and no view is set.
        IAdefines.readTimeoutMs = 300;
        IAadViewController controller = request(activity, "app-k", InternalAdType.Banner);
        Await.until("the timeout", () -> controller.getLastError() != null);
        assertEquals(MiterixErrorCode.CONNECTION_TIMEOUT, controller.getLastError());
        assertNull(controller.getAdView());
    }

    @Test
    public void adapterThatCannotBeLoadedFailsTheLoad() {
        // With this app id the test expects the load to fail with SDK_INTERNAL_ERROR rather than
        // produce a view.
        IAadViewController controller = request(activity, "net-acme", InternalAdType.Banner);
        Await.until("the failure", () -> controller.getLastError() != null);
        assertEquals(MiterixErrorCode.SDK_INTERNAL_ERROR, controller.getLastError());
    }
}
