package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Facebook banner loaded entirely through reflection, so the SDK is needed only at runtime. This
 * class is itself the proxy handler for Facebook's AdListener.
 */
class IAfacebookBanner extends BannerAdBase implements InvocationHandler {

    /**
     * Static, so it is shared across instances; a response without an "FB" parameter reuses the
     * previous placement id, which may still be null.
     */
    private static String placementId;
    private Object adView;
    private Class adListenerClass;
    private Object listenerProxy;
    private AdSpotConfig adConfig;
    private BannerAdListener listener;


    @Override
    protected final void load(Context context, BannerAdListener listener, AdSpotConfig adSpotConfig, AdServerResponse response) {
        Field adSizeField = null;
        Class adSizeClass = null;
        this.listener = listener;
        adConfig = adSpotConfig;

        if ((adConfig == null) || (response == null)) {
            listener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
            return;
        }

        if (response.getNetworkParams() != null && response.getNetworkParams().get("FB") != null) {
            placementId = (String) response.getNetworkParams().get("FB");
        }

        // Only Banner sets adSizeClass and adSizeField. Any other type besides Rectangle leaves
        // them null, so the constructor lookup below throws and is reported as an internal error.
        if (adConfig.getAdType() == InternalAdType.Banner) {
            try {
                adSizeClass = Class.forName("com.facebook.ads.AdSize");
                adSizeField = adSizeClass.getDeclaredField("BANNER_320_50");
            } catch (ClassNotFoundException e) {
                Logger.error("failed to get facebook's AdSize.BANNER_320_50 class");
                listener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
                return;
            } catch (NoSuchFieldException e) {
                Logger.error("failed to get facebook's AdSize.BANNER_320_50 field");
                listener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
                return;
            }

            Logger.info("asking facebook for BANNER");

        } else if (adConfig.getAdType() == InternalAdType.Rectangle) {
            Logger.info("facebook doesn't support rectangle ads!");
            listener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
            return;
        }

        try {
            adView = Class.forName("com.facebook.ads.AdView").getConstructor(Context.class, String.class, adSizeClass)
                    .newInstance(context, placementId, adSizeField.get(null));

            adListenerClass = Class.forName("com.facebook.ads.AdListener");
            // Every AdListener call is routed to invoke() below.
            listenerProxy = Proxy.newProxyInstance(adListenerClass.getClassLoader(), new Class[]{adListenerClass}, this);
            new IAreflectionHandler.MethodInvoker(adView, "setAdListener").addArgument(adListenerClass, listenerProxy).invoke();
            new IAreflectionHandler.MethodInvoker(adView, "loadAd").invoke();
        } catch (Exception e) {
            Logger.debug("Handled Exception:");
            e.printStackTrace();
            Logger.debug("Could not request an ad from facebook using reflection!");
            listener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
        }
    }


    @Override
    protected final void invalidate() {
        if (adView != null) {
            // Detached from its parent before destroy so the view is no longer displayed.
            UrlUtils.removeFromParent((View) adView);
            try {
                new IAreflectionHandler.MethodInvoker(adView, "destroy").invoke();
            } catch (Exception e) {
                Logger.error("failed to execute facebook's destroy method");
            }
            adView = null;
        }
    }


    @Override
    protected final void show() {
        Logger.debug("** facebook banner ad shown **");
    }



    /**
     * Dispatches on the method name only; unhandled callbacks return null. On onError, args[1] is
     * expected to be the error object.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        if (method.getName().equals("onAdClicked")) {
            Logger.debug("** facebook banner ad clicked **");
            if (adConfig != null) {
                adConfig.reportAdClick("FB");
            }
            listener.onAdClicked();
        } else if (method.getName().equals("onAdLoaded")) {

            Logger.debug("** facebook banner ad loaded successfully **");
            if (adConfig != null) {
                adConfig.setServingNetwork("FB");
            }
            listener.onAdLoaded((View) args[0]);

        } else if (method.getName().equals("onError")) {
            Logger.debug("** facebook banner ad failed to load **");
            if (adConfig != null) {
                // Switches the current network back to "IA" and records FB as failed; the listener
                // then receives NO_FILL.
                adConfig.setServingNetwork("IA");
                adConfig.markNetworkFailed("FB");
            }

            String errorMessage = (String) new IAreflectionHandler.MethodInvoker(args[1], "getErrorMessage").invoke();
            Logger.error("facebook error message: " + errorMessage);
            listener.onAdFailed(MiterixErrorCode.NO_FILL);
        }

        return null;
    }
}
