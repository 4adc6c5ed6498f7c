package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Reaches the Moat viewability SDK by reflection, when the app includes it, to track a video ad's view; without it
 * there is no tracker and nothing is tracked.
 */
final class MoatReflectionProxy {

    /**
     * The class is looked up by name at run time, so an app without the Moat SDK gets a null
     * tracker instead of a link error.
     */
    static final String TRACKER_FACTORY_CLASS_NAME = "com.moat.analytics.mobile.MoatFactory";

    private MoatReflectionProxy() {
    }

    /**
     * The parameters that identify the tracked ad.
     */
    static final class ParamsBuilder {

        /**
         * Keys are the parameter names passed to trackVideoAd. Setting a key twice keeps the last
         * value.
         */
        final Map<String, String> params = new HashMap<String, String>();

        ParamsBuilder(String partnerCode) {
            params.put("partnerCode", partnerCode);
        }

        ParamsBuilder advertiserId(String value) {
            params.put("advertiserId", value);
            return this;
        }

        ParamsBuilder spotId(String value) {
            params.put("spotId", value);
            return this;
        }

        ParamsBuilder creativeId(String value) {
            params.put("creativeId", value);
            return this;
        }

        ParamsBuilder placementId(String value) {
            params.put("placementId", value);
            return this;
        }

        ParamsBuilder appName(String value) {
            params.put("appName", value);
            return this;
        }

        ParamsBuilder sdkVersion(String value) {
            params.put("sdkVersion", value);
            return this;
        }
    }

    /**
     * A video tracker of the Moat SDK, or null without it.
     */
    static Object createTracker(Context context) {
        try {
            // This is a static call: the target is null and the class is the factory. Any failure,
            // including a missing class, is caught and returns null.
            return new IAreflectionHandler.MethodInvoker(null, "createNativeVideoTracker").withClass(Class.forName(TRACKER_FACTORY_CLASS_NAME))
                .addArgument(Context.class, context).invoke();
        } catch (Exception e) {
            return null;
        }
    }

    static void startTracking(Object tracker, ParamsBuilder builder, View view) {
        try {
            // Any failure of the reflective call is caught and only logged at debug level, so
            // starting tracking never throws to the caller.
            new IAreflectionHandler.MethodInvoker(tracker, "trackVideoAd").addArgument(Map.class, builder.params).addArgument(View.class, view).invoke();
        } catch (Exception e) {
            Logger.debug("Moat tracking not started: " + e);
        }
    }
}
