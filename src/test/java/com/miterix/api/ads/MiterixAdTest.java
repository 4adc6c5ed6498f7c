/*
 * Drives MiterixAd.displayAd against a local AdServer under Robolectric and checks three things:
 * the shown view, the events recorded by EventLog, and the ad-request URLs the server logged.
 * setUp starts the server, clears its hit list and grants the network permissions. It then gives
 * each test a fresh activity whose content is a FrameLayout, and the tests expect displayAd to
 * place the ad as that layout's first child. Tests wait on the log or on the hit count through
 * Await with a named condition.
 */
package com.miterix.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import adserver.AdServer;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testutil.Await;

@RunWith(RobolectricTestRunner.class)
public class MiterixAdTest {

    private Activity activity;
    private FrameLayout layout;
    private final EventLog log = new EventLog();

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        // Without this, hits from an earlier test would still be counted by adRequests() and by
        // the registration check.
        AdServer.clearHits();
        // The static flag is set before every display, so each test starts from the same value of
        // it.
        MiterixAdView.isUIDReportStatusFailed = true;
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted here, and refusedRequestsCreateNoAd then denies INTERNET to
        // produce its last refused case.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
    }

    private static List<String> adRequests() {
        // Only ad requests are kept, so the createClient registration POST is left out of the
        // count. Each hit reads as the method, a space, then host and path, which is what the
        // assertions compare.
        return AdServer.hits().stream().filter(h -> h.contains("/simpleM2M/?")).collect(Collectors.toList());
    }

    private MiterixAd displayedAd() {
        return (MiterixAd) layout.getChildAt(0);
    }

    @Test
    public void displayAdShowsTheBannerOfTheRequestedSize() {
        Hashtable<MiterixAd.IaOptionalParams, String> meta = new Hashtable<>();
        meta.put(MiterixAd.IaOptionalParams.Key_RequiredAdWidth, "300");
        meta.put(MiterixAd.IaOptionalParams.Key_RequiredAdHeight, "100");

        // The required size travels in the optional-params table. The server's HTML echoes the
        // size and app id, which is checked below.
        assertTrue(MiterixAd.displayAd(activity, layout, "app-1", MiterixAd.IaAdType.Banner, 0, meta, log));
        Await.until("the ad", () -> log.has("received"));

        MiterixAd ad = displayedAd();
        assertEquals(View.VISIBLE, ad.getVisibility());
        // Robolectric renders no page, so the HTML handed to loadDataWithBaseURL is read instead.
        String html = shadowOf(ad.getAdView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Ad 300x100 for app-1"));
        assertEquals(300, ad.getAdView().getRetrievedAdWidth());
        // The width comes from what the ad view retrieved, while the layout height follows the
        // requested 100.
        assertEquals(100, ad.getLayoutParams().height);
        // Exactly one ad request is made; the registration call is a separate hit, checked on the
        // next line.
        assertEquals(1, adRequests().size());
        assertTrue(AdServer.hits().stream().anyMatch(h -> h.startsWith("POST register.adserver.example/simpleM2M/actions/createClient")));
    }

    @Test
    public void noFillReportsFailureAndKeepsTheAdHiddenWhileADefaultAdIsShownAsSuch() {
        // With this app id the server returns no ad. The view is still added as the first child,
        // but it stays GONE.
        MiterixAd.displayAd(activity, layout, AdServer.NO_FILL_APP_ID, MiterixAd.IaAdType.Banner, 0, log);
        Await.until("the failure", () -> log.has("failed"));

        assertEquals(View.GONE, displayedAd().getVisibility());
        assertFalse(log.has("received"));

        // The first, hidden ad is removed so that displayedAd's getChildAt(0) finds the second
        // one.
        layout.removeAllViews();
        MiterixAd.displayAd(activity, layout, AdServer.DEFAULT_AD_APP_ID, MiterixAd.IaAdType.Banner, 0, log);
        // A default ad fires defaultReceived and never received, yet the next assertion expects it
        // to be visible.
        Await.until("the default ad", () -> log.has("defaultReceived"));
        assertEquals(View.VISIBLE, displayedAd().getVisibility());
        assertFalse(log.has("received"));
    }

    @Test
    public void refusedRequestsCreateNoAd() {
        Hashtable<MiterixAd.IaOptionalParams, String> badWidth = new Hashtable<>();
        badWidth.put(MiterixAd.IaOptionalParams.Key_RequiredAdWidth, "0");
        // Four refused calls: a required width of 0, an empty app id, a null parent, and INTERNET
        // denied. Each must return false.
        assertFalse(MiterixAd.displayAd(activity, layout, "app-1", MiterixAd.IaAdType.Banner, 0, badWidth, log));
        assertFalse(MiterixAd.displayAd(activity, layout, "", MiterixAd.IaAdType.Banner, 0, log));
        assertFalse(MiterixAd.displayAd(activity, null, "app-1", MiterixAd.IaAdType.Banner, 0, log));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        assertFalse(MiterixAd.displayAd(activity, layout, "app-1", MiterixAd.IaAdType.Banner, 0, log));

        // The 300 ms wait gives any request started in the background time to reach the server
        // before the empty checks.
        Await.during(300);
        assertEquals(0, layout.getChildCount());
        assertTrue(adRequests().isEmpty());
    }

    @Test
    public void requestCarriesTheTargetingAndTheTestHost() {
        Hashtable<MiterixAd.IaOptionalParams, String> meta = new Hashtable<>();
        meta.put(MiterixAd.IaOptionalParams.Key_Age, "30");
        meta.put(MiterixAd.IaOptionalParams.Key_Gender, "f");
        meta.put(MiterixAd.IaOptionalParams.Key_Keywords, "cars, boats");
        meta.put(MiterixAd.IaOptionalParams.Key_OptionalAdWidth, "320");
        meta.put(MiterixAd.IaOptionalParams.Key_Distribution_Id, "d 7");
        meta.put(MiterixAd.IaOptionalParams.Key_TestMode, "2");
        MiterixAd.displayAd(activity, layout, "app-2", MiterixAd.IaAdType.Banner, 0, meta, log);
        Await.until("the ad", () -> log.has("received"));
        // Worked trace: the distribution id "d 7" is sent as d7, and the keywords "cars, boats" as
        // cars%2Cboats with the space dropped. Test mode 2 selects host test02 on port 8080, and
        // the optional width appears as ow=320.
        assertEquals("GET test02.adserver.example:8080/simpleM2M/?aid=app-2&did=d7&a=30&g=f&k=cars%2Cboats&ow=320", adRequests().get(0));

        MiterixAd ad = displayedAd();
        ad.setAge(41);
        ad.setGender("m");
        ad.setAdKeywords("tea");
        ad.setRequiredAdWidth(250);
        // The setters only change the stored targeting; a new request is started by calling
        // performHttpRequest directly.
        ad.getAdView().performHttpRequest();
        Await.until("the second request", () -> adRequests().size() == 2);
        // The required width replaces the optional one: rw=250 is sent, and ow is gone.
        assertEquals("GET test02.adserver.example:8080/simpleM2M/?aid=app-2&did=d7&a=41&g=m&k=tea&rw=250", adRequests().get(1));
    }

    @Test
    public void rectangleAlwaysAsksForItsFixedSize() {
        MiterixAd.displayAd(activity, layout, "app-3", MiterixAd.IaAdType.Rectangle, 0, log);
        Await.until("the ad", () -> log.has("received"));
        // A Rectangle is given no size params, yet it sends rw=300&rh=250.
        assertTrue(adRequests().get(0), adRequests().get(0).endsWith("?aid=app-3&rw=300&rh=250"));
    }

    @Test
    public void refreshRepeatsWhileVisibleAndStopsWhenHidden() {
        // Refresh interval 1. The wait until a second ad request arrives shows that the refresh
        // task ran.
        MiterixAd.displayAd(activity, layout, "app-4", MiterixAd.IaAdType.Banner, 1, log);
        Await.until("a refresh", () -> adRequests().size() >= 2);

        MiterixAd ad = displayedAd();
        assertNotNull(ad.getAdView().refreshTask);
        ad.setVisibility(View.GONE);
        // A refresh that had already started still completes.
        Await.during(1200);
        // The count taken after the 1200 ms grace is the baseline. No new hit in the following
        // 2500 ms shows that hiding the view stopped refreshing.
        int count = adRequests().size();
        Await.during(2500);
        assertEquals(count, adRequests().size());
        // The refresh task object still exists but is no longer busy.
        assertFalse(ad.getAdView().refreshTask.getIsBusy());
    }
}
