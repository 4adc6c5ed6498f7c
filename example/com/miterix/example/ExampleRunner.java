package com.miterix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.AdServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        ViewGroup banner = (ViewGroup) activity.layout.getChildAt(0);
        WebView bannerView = (WebView) banner.getChildAt(0);
        Await.until("the banner", () -> shadowOf(bannerView).getLastLoadDataWithBaseURL() != null);
        System.out.println("banner: " + bannerView.getLayoutParams().width + "x" + bannerView.getLayoutParams().height + " px, html: "
                + shadowOf(bannerView).getLastLoadDataWithBaseURL().data);
    }
}
