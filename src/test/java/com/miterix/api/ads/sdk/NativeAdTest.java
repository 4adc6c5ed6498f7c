/*
 * Checks loading of native ad data without views. setUp starts AdServer, clears its hits and calls
 * load, which reinitializes the manager for an app id with keyword "news" and creates an ad on the
 * application context with a NativeEvents recorder. Each test picks an app id or content id and
 * asserts the data, error code, listener events or server hits that follow. tearDown destroys the
 * manager and sets the static IAdefines.refreshIntervalMs back to 60 * 1000 = 60000 ms, because
 * the auto-refresh test lowers it.
 */
package com.miterix.api.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;
import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeImageAssetType;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testutil.Await;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    private MiterixNativeAd ad;
    private final NativeEvents events = new NativeEvents();

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        AdServer.clearHits();
        load("app-n");
    }

    private void load(String appId) {
        // Destroying first lets noFillIsReported initialize again with a different app id after
        // setUp has already loaded "app-n".
        MiterixAdManager.destroy();
        MiterixAdManager.initialize(RuntimeEnvironment.getApplication(), new MiterixGlobalConfig().setAppId(appId).setKeywords("news"));
        ad = MiterixAdManager.createNativeAd(RuntimeEnvironment.getApplication());
        ad.addListener(events);
    }

    @After
    public void tearDown() {
        MiterixAdManager.destroy();
        IAdefines.refreshIntervalMs = 60 * 1000;
    }

    /**
     * Returns, in recorded order, each server hit whose text contains part.
     */
    private static List<String> hits(String part) {
        return AdServer.hits().stream().filter(h -> h.contains(part)).collect(Collectors.toList());
    }

    @Test
    public void requestedAdArrivesWithItsData() {
        // requestAd returns true when the request is accepted. The 80 pixel icon below is wider
        // than the 50 by 50 minimum.
        assertTrue(ad.requestAd(new MiterixNativeAdRequest("content-1").setIconMinSize(50, 50)));
        Await.until("the ad", () -> events.has("ready"));

        MiterixNativeAdData data = ad.getNativeAdData();
        assertTrue(ad.isNativeAdReady());
        assertEquals("Stand-in ad app-n", data.getTitle());
        assertEquals("A description of the stand-in ad", data.getDataAssetValue(MiterixNativeDataAssetType.DESCRIPTION));
        assertEquals("Install", data.getDataAssetValue(MiterixNativeDataAssetType.CTA_TEXT));
        assertEquals(80, data.getLoadedImageAsset(MiterixNativeImageAssetType.ICON).getBitmap().getWidth());
        assertEquals(627, data.getLoadedImageAsset(MiterixNativeImageAssetType.LARGE_MAIN).getBitmap().getHeight());
        assertEquals("http://wv.adserver.example/landing?aid=app-n&cid=content-1", data.getNativeLink().getUrl());
        assertFalse(ad.isVideoAd());
        // The first native request is a POST carrying aid, cid and k=news, the last from
        // setKeywords, in that order.
        assertTrue(hits("simpleM2M/native").get(0), hits("simpleM2M/native").get(0).startsWith(
                "POST wv.adserver.example/simpleM2M/native?aid=app-n&cid=content-1&k=news"));
    }

    @Test
    public void noFillIsReported() {
        load(AdServer.NO_FILL_APP_ID);
        ad.requestAd(new MiterixNativeAdRequest("content-1"));
        Await.until("the failure", () -> events.has("failed"));
        assertEquals(MiterixErrorCode.NO_FILL, events.error);
        assertFalse(ad.isNativeAdReady());
    }

    @Test
    public void missingRequiredAssetFailsTheLoadAndIsReported() {
        // A response without the REQUIRED title fails as SERVER_INVALID_RESPONSE and is reported
        // by a POST to the analytics host.
        ad.requestAd(new MiterixNativeAdRequest("missing-title").setTitleAssetMode(MiterixNativeAdRequest.NativeAssetMode.REQUIRED));
        Await.until("the failure", () -> events.has("failed"));
        assertEquals(MiterixErrorCode.SERVER_INVALID_RESPONSE, events.error);
        Await.until("the report", () -> !hits("event=NATIVE_ERROR_MISSING_PUB_REQUIRED_FIELD").isEmpty());
        assertTrue(hits("event=NATIVE_ERROR_MISSING_PUB_REQUIRED_FIELD").get(0).startsWith("POST sdk-analytics.adserver.example/?"));
    }

    @Test
    public void invalidOptionalAssetIsDropped() {
        // An invalid optional description is dropped to null, and the ad still loads with its
        // title.
        ad.requestAd(new MiterixNativeAdRequest("long-description"));
        Await.until("the ad", () -> events.has("ready"));
        assertNull(ad.getNativeAdData().getDataAssetValue(MiterixNativeDataAssetType.DESCRIPTION));
        assertEquals("Stand-in ad app-n", ad.getNativeAdData().getTitle());
    }

    @Test
    public void autoRefreshLoadsANewAdAfterALoad() {
        // With a 300 ms interval, a second load follows the first on its own, so two native
        // requests are seen.
        IAdefines.refreshIntervalMs = 300;
        ad.requestAd(new MiterixNativeAdRequest("content-1"));
        Await.until("the second ad", () -> events.events.stream().filter("ready"::equals).count() == 2);
        assertEquals(2, hits("simpleM2M/native").size());

        ad.setAutoRefreshNativeAd(false);
        // Once auto refresh is off, a null request still loads a third ad, and 700 ms, more than
        // two intervals of 300 ms, passes without a fourth request.
        ad.requestAd(null);
        Await.until("the third ad", () -> events.events.stream().filter("ready"::equals).count() == 3);
        Await.during(700);
        assertEquals(3, hits("simpleM2M/native").size());
    }

    @Test
    public void destroyedAdIsSilent() {
        ad.requestAd(new MiterixNativeAdRequest("content-1"));
        // Destroying right after the request means no listener event arrives within the next
        // second and the ad never becomes ready.
        ad.destroy();
        Await.during(1000);
        assertTrue(events.events.isEmpty());
        assertFalse(ad.isNativeAdReady());
    }
}
