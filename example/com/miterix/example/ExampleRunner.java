package com.miterix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.AdServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        for (int i = 0; i < activity.layout.getChildCount(); i++) {
            WebView bannerView = (WebView) ((ViewGroup) activity.layout.getChildAt(i)).getChildAt(0);
            Await.until("the banner", () -> shadowOf(bannerView).getLastLoadDataWithBaseURL() != null);
            System.out.println("banner " + i + ": " + bannerView.getLayoutParams().width + "x" + bannerView.getLayoutParams().height
                    + " px, html: " + shadowOf(bannerView).getLastLoadDataWithBaseURL().data);
        }

        // The host starts the activity that the SDK asked for, then the user leaves it with back.
        Intent requested = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + requested.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(requested.getComponent().getClassName()).asSubclass(Activity.class), requested).setup();
        WebView interstitialView = (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        Await.until("the interstitial", () -> shadowOf(interstitialView).getLastLoadDataWithBaseURL() != null);
        System.out.println("interstitial: html: " + shadowOf(interstitialView).getLastLoadDataWithBaseURL().data);
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
    }
}
