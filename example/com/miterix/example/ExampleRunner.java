package com.miterix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import adserver.AdServer;
import com.miterix.api.ads.R;
import com.miterix.api.ads.sdk.MiterixAdManager;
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
        // The device's browser, for the native ad's landing page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://wv.adserver.example/landing?aid=example-app&cid=example-content")), browser);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        for (int i = 0; i < 2; i++) {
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

        // The native ad: the SDK's configuration, the bound views, and a click on the ad's title.
        Await.until("the SDK configuration", () -> MiterixAdManager.isInitialized() && activity.binder != null);
        System.out.println("sdk: video supported " + MiterixAdManager.isCurrentDeviceSupportsVideo());
        View bound = activity.binder.getBoundedView();
        // The window shows its new content (Robolectric leaves the window's visibility at GONE).
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        TextView title = bound.findViewById(R.id.native_title);
        Await.until("the native impression", () -> AdServer.hits().stream().anyMatch(h -> h.contains("/track/impression")));
        System.out.println("native views: title=\"" + title.getText() + "\" description=\""
                + ((TextView) bound.findViewById(R.id.native_description)).getText() + "\" action=\""
                + ((TextView) bound.findViewById(R.id.native_action)).getText() + "\"");
        title.performClick();
        System.out.println("started: " + shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        Await.until("the click tracker", () -> AdServer.hits().stream().anyMatch(h -> h.contains("/track/click")));
        AdServer.hits().stream().filter(h -> h.contains("/track/")).forEach(h -> System.out.println("tracker hit: " + h));
    }
}
