/*
 * Inflates a layout resource that declares MiterixAd views through attributes, then checks that
 * those attributes reach the view's getters and the single ad request once a listener is attached.
 * A second view in the same layout has an invalid ad type and must end with no ad view and an
 * empty app id.
 */
package com.miterix.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import adserver.AdServer;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testutil.Await;

@RunWith(RobolectricTestRunner.class)
public class MiterixAdXmlTest {

    @Test
    public void layoutAttributesReachTheRequest() throws Exception {
        AdServer.start();
        AdServer.clearHits();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Hits were cleared just before inflation, so any ad request counted below comes from this
        // layout.
        activity.setContentView(R.layout.xml_ads);

        MiterixAd ad = activity.findViewById(R.id.xml_banner);
        EventLog log = new EventLog();
        // The received event is awaited through this listener, which is set only after inflation.
        ad.setMiterixListener(log);
        Await.until("the ad", () -> log.has("received"));
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(45, ad.getRefreshInterval());
        assertEquals(MiterixAd.IaAdAlignment.TOP_RIGHT, ad.getAdAlignment());
        List<String> requests = AdServer.hits().stream().filter(h -> h.contains("/simpleM2M/?")).collect(Collectors.toList());
        assertEquals(1, requests.size());
        // Exactly one request is made. It carries the layout's targeting, required width 300 and
        // optional height 70, on the cert host and port 8080.
        assertEquals("GET cert.adserver.example:8080/simpleM2M/?aid=xml-app&did=d9&a=25&g=m&k=a%2Cb&rw=300&oh=70", requests.get(0));

        // An invalid adType creates no ad view.
        MiterixAd invalid = activity.findViewById(R.id.xml_invalid);
        assertNull(invalid.getAdView());
        assertTrue(invalid.getAppID().isEmpty());
    }
}
