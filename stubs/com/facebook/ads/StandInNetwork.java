package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

/**
 * Stand-in for the facebook ads SDK, an outside ad network that is not rebuilt here: its ads answer a load on the
 * main thread, with no request to the network. A placement id that contains "nofill" gets no ad; any other
 * gets the stand-in's ad.
 */
final class StandInNetwork {

    private StandInNetwork() {
    }

    /**
     * Answers the load of the ad on the main thread: fills it and tells its listener, or reports no fill; nothing
     * once the ad has no listener left.
     */
    static void load(Ad ad, String placementId, Supplier<? extends AdListener> listener, Runnable fill) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener current = listener.get();
            if (current == null) {
                return;
            }
            if (placementId != null && placementId.contains("nofill")) {
                current.onError(ad, new AdError("No fill"));
            } else {
                fill.run();
                current.onAdLoaded(ad);
            }
        });
    }
}
