/*
 * Checks how a loaded native ad is bound into an app's own views through
 * MiterixNativeAdViewBinder. Each test starts AdServer, clears its recorded hits and builds an
 * activity holding a vertical LinearLayout of title, icon, description, action button and content
 * host. It then initializes the manager for app "app-b" and creates one ad that reports to a
 * NativeEvents recorder. loadAndBind requests, waits for "ready", binds and shows the bound view.
 * tearDown destroys the manager so the next test's initialize starts over.
 */
package com.miterix.api.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adserver.AdServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testutil.Await;

@RunWith(RobolectricTestRunner.class)
public class NativeAdBindingTest {

    private Activity activity;
    private MiterixNativeAd ad;
    /**
     * JUnit builds a new test instance for each test, so every test starts with an empty event
     * list.
     */
    private final NativeEvents events = new NativeEvents();
    private LinearLayout container;
    private TextView title;
    private ImageView icon;
    private TextView description;
    private Button action;
    private RelativeLayout host;

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        // Clearing leaves only this test's requests in the counts of tracker hits asserted below.
        AdServer.clearHits();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device's browser opens the ad's landing page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // The registered URI must match, character for character, the landing URL that the click
        // test expects as the started intent's data.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://wv.adserver.example/landing?aid=app-b&cid=content-b")), browser);
        // The manager must be initialized before createNativeAd, and "app-b" comes back in the
        // ad's title and landing URL.
        MiterixAdManager.initialize(activity, new MiterixGlobalConfig().setAppId("app-b"));
        ad = MiterixAdManager.createNativeAd(activity);
        ad.addListener(events);

        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        // The order of the add calls fixes the vertical order, and the content host comes last.
        title = add(new TextView(activity));
        icon = add(new ImageView(activity));
        description = add(new TextView(activity));
        action = add(new Button(activity));
        host = add(new RelativeLayout(activity));
    }

    /**
     * A freshly generated id lets the builder find the view inside container by id, and the fixed
     * 300 by 80 size gives the laid-out views a nonzero width.
     */
    private <T extends View> T add(T view) {
        view.setId(View.generateViewId());
        container.addView(view, new LinearLayout.LayoutParams(300, 80));
        return view;
    }

    @After
    public void tearDown() {
        MiterixAdManager.destroy();
    }

    /**
     * Maps all five views by id. Tests that need another mapping build their own Builder.
     */
    private MiterixNativeAdViewBinder.Builder builder() {
        return new MiterixNativeAdViewBinder.Builder(activity, container).setTitleViewId(title.getId()).setIconViewId(icon.getId())
                .setDescriptionViewId(description.getId()).setActionButtonViewId(action.getId()).setContentHostViewId(host.getId());
    }

    /**
     * Counts repeats of one event name, which has cannot show, so a second impression or click
     * would be caught.
     */
    private long count(String event) {
        return events.events.stream().filter(event::equals).count();
    }

    /**
     * The binder is built and bound only after "ready" arrives, and the bound view, not container,
     * becomes the content, so it is the view attached to the window.
     */
    private MiterixNativeAdViewBinder loadAndBind() throws Exception {
        ad.requestAd(new MiterixNativeAdRequest("content-b"));
        Await.until("the ad", () -> events.has("ready"));
        MiterixNativeAdViewBinder binder = builder().build();
        binder.bind(ad);
        activity.setContentView(binder.getBoundedView());
        return binder;
    }

    @Test
    public void boundViewsShowTheAdAndItsImpressionCountsOnce() throws Exception {
        MiterixNativeAdViewBinder binder = loadAndBind();
        NativeAdView bound = (NativeAdView) binder.getBoundedView();
        // The scroll check runs only once the bound view has been laid out with a nonzero width.
        Await.until("the layout", () -> bound.getWidth() > 0);
        // The app's list scrolls: the image is on screen.
        bound.onScrollChanged();
        assertEquals(1, count("impression"));

        assertEquals("Stand-in ad app-b", title.getText().toString());
        assertEquals("A description of the stand-in ad", description.getText().toString());
        assertEquals("Install", action.getText().toString());
        assertNotNull(icon.getDrawable());
        // The main image is read as the host's last child, and its bitmap keeps the 1200 pixel
        // width it was loaded with.
        IAnativeImageView mainImage = (IAnativeImageView) host.getChildAt(host.getChildCount() - 1);
        assertEquals(1200, ((BitmapDrawable) mainImage.getDrawable()).getBitmap().getWidth());

        // A rebind by update followed by another scroll must not add an impression: one listener
        // event and one /track/impression hit, even after the tracker hit has arrived.
        binder.update();
        bound.onScrollChanged();
        Await.until("the impression tracker", () -> AdServer.hits().stream().anyMatch(h -> h.contains("/track/impression")));
        // The extra 200 ms gives a late second impression time to show up before counting.
        Await.during(200);
        assertEquals(1, count("impression"));
        assertEquals(1, AdServer.hits().stream().filter(h -> h.contains("/track/impression")).count());
    }

    @Test
    public void clickOpensTheLandingPageAndFiresTheClickTrackers() throws Exception {
        loadAndBind();
        // A tap on the title, one of the bound views, counts as a tap on the ad.
        title.performClick();
        Intent landing = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("http://wv.adserver.example/landing?aid=app-b&cid=content-b", landing.getDataString());
        assertEquals(1, count("clicked"));
        // The click tracker is sent apart from the click event, so its hit is awaited rather than
        // asserted at once.
        Await.until("the click tracker", () -> AdServer.hits().stream().anyMatch(h -> h.contains("/track/click")));
    }

    @Test
    public void unbindReleasesTheViews() throws Exception {
        MiterixNativeAdViewBinder binder = loadAndBind();
        NativeAdView bound = (NativeAdView) binder.getBoundedView();
        binder.unbind();
        assertNull(binder.getBoundedView());
        // Unbinding clears the binder's view, the view's holder and native ad, and removes
        // everything the bind put into the host.
        assertNull(bound.holder);
        assertEquals(0, host.getChildCount());
        assertNull(bound.nativeAd);
    }

    @Test
    public void anAdNotLoadedYetBindsWhenItsPlaceholderIsNotInTheLayout() throws Exception {
        // The placeholder id is newly generated, so no view in container has it, and the ad has
        // not been requested yet.
        MiterixNativeAdViewBinder binder = builder().setContentPlaceHolderId(View.generateViewId()).build();
        binder.bind(ad);
        assertNotNull(binder.getBoundedView());
        // With no loaded ad the action button is hidden as GONE.
        assertEquals(View.GONE, action.getVisibility());
    }

    @Test
    public void aRequiredViewThatIsMissingFailsTheBind() throws Exception {
        // The description is REQUIRED here, while the binder below maps only the title and the
        // host.
        ad.requestAd(new MiterixNativeAdRequest("content-b").setDescriptionAssetMode(MiterixNativeAdRequest.NativeAssetMode.REQUIRED));
        Await.until("the ad", () -> events.has("ready"));
        MiterixNativeAdViewBinder binder = new MiterixNativeAdViewBinder.Builder(activity, container).setTitleViewId(title.getId())
                .setContentHostViewId(host.getId()).build();
        try {
            binder.bind(ad);
            fail("bound without the description view");
        } catch (Exception e) {
            // The thrown message must name the missing description.
            assertTrue(e.getMessage(), e.getMessage().contains("description"));
        }
    }
}
