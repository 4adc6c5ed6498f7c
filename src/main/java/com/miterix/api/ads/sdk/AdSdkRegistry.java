package com.miterix.api.ads.sdk;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * The SDK's links to other SDKs of the app: the advertising id of Google Play services, reached by reflection so
 * that the app need not include it.
 */
final class AdSdkRegistry {

    interface AdvertisingIdListener {
        void setAdvertisingId(String advertisingId, boolean limitAdTracking);
    }

    private AdSdkRegistry() {
    }

    /**
     * Fetches the advertising id off the main thread and hands it to the listener; without Play services there is
     * no id and the listener is not called.
     */
    static void fetchAdvertisingId(final Context context, final AdvertisingIdListener listener) {
        // getAdvertisingIdInfo blocks and must not run on the main thread. The listener is
        // therefore called on this thread as well.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> util = Class.forName(IAdefines.playServicesUtilClassName);
                    Object available = util.getMethod("isGooglePlayServicesAvailable", Context.class).invoke(null, context);
                    // isGooglePlayServicesAvailable returns 0 only when the services can be used.
                    // Any other code ends the fetch without calling the listener.
                    if (!Integer.valueOf(0).equals(available)) {
                        Logger.debug("Play services unavailable: no advertising id");
                        return;
                    }
                    Class<?> client = Class.forName(IAdefines.adIdentifierClientClassName);
                    Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                    Method getId = info.getClass().getMethod("getId");
                    Method isLimited = info.getClass().getMethod("isLimitAdTrackingEnabled");
                    listener.setAdvertisingId((String) getId.invoke(info), (Boolean) isLimited.invoke(info));
                } catch (ClassNotFoundException e) {
                    Logger.debug("no Play services: no advertising id");
                } catch (Exception e) {
                    Logger.debug("advertising id not fetched: " + e);
                }
            }
        }, "AdSdkRegistry").start();
    }

    /**
     * A list video ad is replaced after enough scroll-away pauses only when the configuration sets a limit.
     */
    static boolean isSkipRefreshEnabled() {
        // A limit of zero or less turns replacement off.
        return DeviceSupport.getMaxListSkips() > 0;
    }
}
