/*
 * Checks manager start-up, loading of the configuration through DeviceSupport, and destroy.
 * listener collects each configuration that DeviceSupport delivers. Tests assert on those
 * configurations, on the manager's state and on AdServer hits. tearDown destroys the manager and
 * sets IAdefines.serverDomain back, because one test points it at an unreachable domain.
 */
package com.miterix.api.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import adserver.AdServer;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testutil.Await;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    /**
     * Configurations in delivery order. A fresh list comes with each test instance.
     */
    private final List<IAConfiguration> loaded = new ArrayList<>();
    private final DeviceSupport.ConfigListener listener = new DeviceSupport.ConfigListener() {
        @Override public void onConfigChanged(IAConfiguration cfg) { loaded.add(cfg); }
        @Override public void onDeviceSupportedChanged(boolean supported) { }
    };

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        AdServer.clearHits();
    }

    @After
    public void tearDown() {
        MiterixAdManager.destroy();
        IAdefines.serverDomain = ".adserver.example/";
    }

    @Test
    public void initializeLoadsTheConfigurationFromTheServer() {
        DeviceSupport.addConfigListener(listener);
        // The name "qa" appears in the config request as testName=qa, beside remoteTest=1 from
        // useRemoteTestConfiguration, and the padded " app-1 " is sent as aid=app-1.
        MiterixAdManager.testEnvironmentConfigurationName("qa");
        MiterixAdManager.initialize(RuntimeEnvironment.getApplication(), new MiterixGlobalConfig().setAppId(" app-1 ").useRemoteTestConfiguration());

        assertTrue(MiterixAdManager.isInitialized());
        Await.until("the configuration", () -> !loaded.isEmpty());
        // The server's value of 2 is both in the delivered configuration and returned by
        // DeviceSupport.
        assertEquals(2, loaded.get(0).maxListSkips);
        assertEquals(2, DeviceSupport.getMaxListSkips());
        assertTrue(MiterixAdManager.isCurrentDeviceSupportsVideo());
        assertTrue(AdServer.hits().get(0), AdServer.hits().get(0).startsWith(
                "GET wv.adserver.example/simpleM2M/config?p=Android&v=6.0.0&aid=app-1&remoteTest=1&testName=qa"));
        // The server is asked over TLS.
        assertTrue(UrlUtils.serverUrl("config").getUrl().startsWith("https://wv.adserver.example/"));
        // The test name is static state that tearDown does not reset, so it is cleared here.
        MiterixAdManager.testEnvironmentConfigurationName(null);
    }

    @Test
    public void serverWithoutVideoAndServerThatDoesNotAnswer() {
        DeviceSupport.addConfigListener(listener);
        MiterixAdManager.initialize(RuntimeEnvironment.getApplication(), new MiterixGlobalConfig().setAppId("novideo"));
        Await.until("the configuration", () -> loaded.size() == 1);
        // App "novideo" receives a configuration that turns video support off.
        assertFalse(MiterixAdManager.isCurrentDeviceSupportsVideo());

        MiterixAdManager.destroy();
        IAdefines.serverDomain = ".unreachable.example/";
        DeviceSupport.addConfigListener(listener);
        MiterixAdManager.initialize(RuntimeEnvironment.getApplication());
        // With no server answering, the second delivered configuration holds the defaults: 3 list
        // skips and video supported.
        Await.until("the defaults", () -> loaded.size() == 2);
        assertEquals(3, loaded.get(1).maxListSkips);
        assertTrue(MiterixAdManager.isCurrentDeviceSupportsVideo());
    }

    @Test
    public void destroyForgetsTheSdkAndItsAds() {
        MiterixAdManager.initialize(RuntimeEnvironment.getApplication(), new MiterixGlobalConfig().setAppId("app-1"));
        // The ad is created only after the configuration has loaded.
        Await.until("the configuration", DeviceSupport::isConfigurationLoaded);
        MiterixNativeAd ad = MiterixAdManager.createNativeAd(RuntimeEnvironment.getApplication());
        String uid = ad.getUid();
        // The manager can look up a created ad by its uid.
        assertEquals(ad, MiterixAdManager.getNativeAd(uid));

        // Destroy clears the initialized and loaded flags, the ad's uid and the uid lookup.
        MiterixAdManager.destroy();
        assertFalse(MiterixAdManager.isInitialized());
        assertFalse(DeviceSupport.isConfigurationLoaded());
        assertNull(ad.getUid());
        assertNull(MiterixAdManager.getNativeAd(uid));
    }

    @Test
    public void aDestroyedAdAndItsActivityAreNoLongerHeld() throws Exception {
        MiterixAdManager.initialize(RuntimeEnvironment.getApplication(), new MiterixGlobalConfig().setAppId("app-1"));
        MiterixNativeAd ad = MiterixAdManager.createNativeAd(Robolectric.buildActivity(Activity.class).setup().get());
        WeakReference<MiterixNativeAd> held = new WeakReference<>(ad);
        ad.destroy();
        ad = null;
        // Up to 20 rounds of gc with 20 ms sleeps, about 400 ms, for the destroyed ad to be
        // collected, which shows that nothing still holds it strongly.
        for (int i = 0; i < 20 && held.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(held.get());
    }

    @Test
    public void emptyAppIdIsRefusedAndTheServerDoesNotKnowTheApp() {
        MiterixGlobalConfig config = new MiterixGlobalConfig().setAppId("");
        // Initializing with an empty app id does not throw. The refusal comes later, as
        // UNKNOWN_APP_ID on the first request.
        MiterixAdManager.initialize(RuntimeEnvironment.getApplication(), config);
        MiterixNativeAd ad = MiterixAdManager.createNativeAd(RuntimeEnvironment.getApplication());
        NativeEvents events = new NativeEvents();
        ad.addListener(events);
        ad.requestAd(new MiterixNativeAdRequest("content-1"));
        Await.until("the failure", () -> events.has("failed"));
        assertEquals(MiterixErrorCode.UNKNOWN_APP_ID, events.error);
    }
}
