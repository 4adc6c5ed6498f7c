/*
 * Checks MiterixAd.displayInterstitialAd, which asks the given context to start
 * MiterixFullScreenView. Robolectric only records that start. startRequestedScreen therefore reads
 * the recorded intent, checks its target class and builds the activity from it. The ad request and
 * the listener events follow from that built screen. The EventLog's event list is compared in
 * order, so the sequence of received and dismiss matters.
 */
package com.miterix.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import adserver.AdServer;
import java.util.Arrays;
import java.util.Hashtable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import testutil.Await;

@RunWith(RobolectricTestRunner.class)
public class MiterixFullScreenViewTest {

    private Activity activity;
    private final EventLog log = new EventLog();

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        AdServer.clearHits();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ActivityController<MiterixFullScreenView> startRequestedScreen() {
        // getNextStartedActivity consumes the recorded intent, so each call pairs with one
        // displayInterstitialAd call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MiterixFullScreenView.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MiterixFullScreenView.class, intent).setup();
    }

    @Test
    public void interstitialIsShownAndDismissedOnBack() {
        Hashtable<MiterixAd.IaOptionalParams, String> meta = new Hashtable<>();
        meta.put(MiterixAd.IaOptionalParams.Key_Distribution_Id, "d1");
        meta.put(MiterixAd.IaOptionalParams.Key_TestMode, "0");
        // Test mode 0 leads to the test host on port 8080 in the asserted URL, with the
        // distribution id sent as did=d1.
        assertTrue(MiterixAd.displayInterstitialAd(activity, null, "app-i", meta, log));

        ActivityController<MiterixFullScreenView> screen = startRequestedScreen();
        Await.until("the interstitial", () -> log.has("received"));
        assertTrue(AdServer.hits().contains("GET test.adserver.example:8080/simpleM2M/?aid=app-i&did=d1"));
        assertTrue(shadowOf(screen.get().adView).getLastLoadDataWithBaseURL().data.contains("for app-i"));

        // Back finishes the screen. Dismiss is expected once the screen is destroyed, which gives
        // the log order received then dismiss.
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("received", "dismiss"), log.events);
    }

    @Test
    public void theAdsCloseEndsTheInterstitialAndAFailedAdClosesToo() {
        MiterixAd.displayInterstitialAd(activity, null, "app-i", log);
        ActivityController<MiterixFullScreenView> screen = startRequestedScreen();
        Await.until("the interstitial", () -> log.has("received"));
        ((IaJavascriptBridge) shadowOf(screen.get().adView).getJavascriptInterface("MiterixMraidBridge")).close();
        // Calling the bridge's close as page script would posts work to the main looper; idle runs
        // it before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());

        MiterixAd.displayInterstitialAd(activity, null, AdServer.NO_FILL_APP_ID, log);
        ActivityController<MiterixFullScreenView> failed = startRequestedScreen();
        // When the load fails, the screen finishes itself, and destroying it still reports
        // dismiss.
        Await.until("the failure", () -> log.has("failed"));
        assertTrue(failed.get().isFinishing());
        failed.pause().stop().destroy();
        assertTrue(log.has("dismiss"));
    }

    @Test
    public void interstitialStartsFromTheApplicationContextInANewTask() {
        // An application context has no activity task, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK. The start is recorded on the application's shadow, not the
        // activity's.
        assertTrue(MiterixAd.displayInterstitialAd(activity.getApplicationContext(), null, "app-i", log));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MiterixFullScreenView.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void failedStartIsReported() {
        // An app whose manifest does not declare the activity.
        Context withoutScreen = new ContextWrapper(activity) {
            @Override
            public void startActivity(Intent intent) {
                throw new ActivityNotFoundException(intent.toString());
            }
        };
        // The ActivityNotFoundException from startActivity must not escape displayInterstitialAd;
        // the call returns false instead.
        assertFalse(MiterixAd.displayInterstitialAd(withoutScreen, null, "app-i", log));
    }
}
