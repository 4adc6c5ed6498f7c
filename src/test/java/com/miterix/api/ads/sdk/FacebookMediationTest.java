/*
 * Covers ads that the server routes to a mediated network adapter, selected by the app id passed
 * to MiterixAdManager.initialize. Native ads go through MiterixNativeAd with the NativeEvents
 * listener, while banners and interstitials reuse BannerInterstitialTest.request. Each test waits
 * for an event or an error and checks what the adapter delivered. tearDown destroys the static
 * manager so the next initialize starts fresh.
 */
package com.miterix.api.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adserver.AdServer;
import com.facebook.ads.AdView;
import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeImageAssetType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import testutil.Await;

/**
 * Ads that the server hands to the facebook network (app ids net-facebook[.PLACEMENT] on the stand-in), served through
 * the facebook adapters by the network's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookMediationTest {

    private Activity activity;
    private final NativeEvents events = new NativeEvents();

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        MiterixAdManager.destroy();
    }

    private MiterixNativeAd nativeAd(String appId) {
        MiterixAdManager.initialize(activity, new MiterixGlobalConfig().setAppId(appId));
        // The native ad comes from the initialized manager, so initialize must run first.
        MiterixNativeAd ad = MiterixAdManager.createNativeAd(activity);
        // The listener is attached before requestAd so that neither ready nor failed can be
        // missed.
        ad.addListener(events);
        ad.requestAd(new MiterixNativeAdRequest("content-f"));
        return ad;
    }

    @Test
    public void nativeAdOfTheNetworkCarriesItsDataAndItsClicks() throws Exception {
        MiterixNativeAd ad = nativeAd("net-facebook");
        Await.until("the ad", () -> events.has("ready"));
        MiterixNativeAdData data = ad.getNativeAdData();
        assertEquals("Stand-in network ad", data.getTitle());
        // The description carries the placement name derived from the app id.
        assertEquals("An ad of the stand-in network for placement-net-facebook", data.getDataAssetValue(MiterixNativeDataAssetType.DESCRIPTION));
        assertEquals("Open", data.getDataAssetValue(MiterixNativeDataAssetType.CTA_TEXT));
        // The ICON asset arrives as a loaded bitmap 80 pixels wide.
        assertEquals(80, data.getLoadedImageAsset(MiterixNativeImageAssetType.ICON).getBitmap().getWidth());

        LinearLayout container = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(View.generateViewId());
        RelativeLayout host = new RelativeLayout(activity);
        host.setId(View.generateViewId());
        container.addView(title);
        container.addView(host);
        // The binder maps the title by its view id and uses the RelativeLayout as the host for the
        // ad's content. Both views need generated ids for that lookup.
        MiterixNativeAdViewBinder binder = new MiterixNativeAdViewBinder.Builder(activity, container).setTitleViewId(title.getId())
                .setContentHostViewId(host.getId()).build();
        binder.bind(ad);
        activity.setContentView(binder.getBoundedView());
        title.performClick();
        // One tap on the bound title must produce exactly one clicked event, not zero or two.
        assertEquals(1, events.events.stream().filter("clicked"::equals).count());
    }

    @Test
    public void bannerOfTheNetworkIsTheLoadedView() {
        IAadViewController controller = BannerInterstitialTest.request(activity, "net-facebook", InternalAdType.Banner);
        Await.until("the banner", () -> controller.getAdView() != null);
        // The controller's view is the network's AdView itself, and its text names the placement.
        assertEquals("Stand-in network ad placement-net-facebook", ((AdView) controller.getAdView()).getText().toString());
    }

    @Test
    public void interstitialOfTheNetworkShowsUntilDismissed() {
        IAadViewController controller = BannerInterstitialTest.request(activity, "net-facebook", InternalAdType.Interstitial);
        Await.until("the interstitial", controller::showInterstitial);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        shown.dismiss();
        // Idling runs the work the dismiss posted to the main looper before showInterstitial is
        // asked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.showInterstitial());
    }

    @Test
    public void noFillOfTheNetworkAndARectangleFailTheLoad() throws Exception {
        nativeAd("net-facebook.nofill");
        Await.until("the failure", () -> events.has("failed"));
        assertEquals(MiterixErrorCode.NO_FILL, events.error);
        // The manager is destroyed here because request() calls initialize again for the banner.
        MiterixAdManager.destroy();

        IAadViewController banner = BannerInterstitialTest.request(activity, "net-facebook.nofill", InternalAdType.Banner);
        Await.until("the banner's failure", () -> banner.getLastError() != null);
        assertEquals(MiterixErrorCode.NO_FILL, banner.getLastError());

        IAadViewController rectangle = BannerInterstitialTest.request(activity, "net-facebook", InternalAdType.Rectangle);
        Await.until("the rectangle's failure", () -> rectangle.getLastError() != null);
        // A Rectangle from this network fails with SDK_INTERNAL_ERROR, whereas the no-fill banner
        // fails with NO_FILL.
        assertEquals(MiterixErrorCode.SDK_INTERNAL_ERROR, rectangle.getLastError());
    }
}
