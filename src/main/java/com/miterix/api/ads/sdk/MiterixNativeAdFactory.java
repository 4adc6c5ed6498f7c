/*
 * Keeps a process-wide registry of native ads. createNativeAd builds each ad and records it,
 * getNativeAd finds one by uid, the activity lifecycle methods forward each event to every
 * recorded ad, and destroy destroys all of them and empties the registry. The single instance is
 * created lazily through the holder class, and all access goes through static methods.
 */
package com.miterix.api.ads.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class MiterixNativeAdFactory {
	
	/**
	 * Holder idiom: the JVM initialises the instance on first access to this class, giving lazy
	 * creation without explicit locking.
	 */
	private static class InstanceHolder
	{
		private static MiterixNativeAdFactory instance = new MiterixNativeAdFactory();
	}

    private static MiterixNativeAdFactory getInstance()
	{
		return InstanceHolder.instance;
	}

    /**
     * Registry of every ad created and not yet removed; a HashSet, so iteration order is
     * unspecified.
     */
    private Set<MiterixNativeAd> nativeAds = new HashSet<MiterixNativeAd>();

    private MiterixNativeAdFactory() {
	}

    /**
     * Destroys all the created native ads and forgets them.
     */
    public static void destroy() {

        if (getInstance().nativeAds.size() > 0) {
            // copy of list to avoid concurrent modification
            HashSet<MiterixNativeAd> copyNativeAds = new HashSet<MiterixNativeAd>(getInstance().nativeAds);

            for (MiterixNativeAd ad : copyNativeAds) {
                ad.destroy();
            }
        }

        // Runs even when the set was already empty, so the registry is always empty after destroy
        // returns.
        getInstance().nativeAds.clear();
	}
    
    public static boolean areNativeAdsSupportedForOS() {
        // Native ads need API level 11 (Honeycomb) or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Create a native ad. 
     * 
     * @param context - the context used by the native ad
     * @return an MiterixNativeAd to use in your app, load fetch it, retrieve its ad content and attach it to your views
     */
    public static MiterixNativeAd createNativeAd(Context context) {
        // Missing initialisation is only logged; the ad is still created and registered.
        if (!MiterixAdManager.isInitialized()) {
            Log.e("Miterix", "You must call MiterixAdManager.initiailize, providing a valid context before trying to create native ads");
        }

        MiterixNativeAd ad = new MiterixNativeAd(context);
        addNativeAd(ad);

        return ad;
    }

    public static MiterixNativeAd getNativeAd(String uid) {

        for (MiterixNativeAd nativeAd : getInstance().nativeAds) {

            // Linear scan that returns the first ad whose uid equals the argument; uid must not be
            // null, since equals is called on it.
            if (uid.equals( nativeAd.getUid())) {
                return nativeAd;
            }
        }
        return null;
    }

    /**
     * Each lifecycle forwarder passes the activity to every registered ad without filtering.
     */
    public static void activityStopped(Activity activity) {
        if (getInstance().nativeAds != null) {
            for (MiterixNativeAd ad : getInstance().nativeAds) {
                ad.onActivityStopped(activity);
            }
        }
    }

    public static void activityStarted(Activity activity) {
        if (getInstance().nativeAds != null) {
            for (MiterixNativeAd ad : getInstance().nativeAds) {
                ad.onActivityStarted(activity);
            }
        }
    }

    public static void activityPaused(Activity activity) {
        if (getInstance().nativeAds != null) {
            for (MiterixNativeAd ad : getInstance().nativeAds) {
                ad.onActivityPaused(activity);
            }
        }
    }

    public static void activityResumed(Activity activity) {
        if (getInstance().nativeAds != null) {
            for (MiterixNativeAd ad : getInstance().nativeAds) {
                ad.onActivityResumed(activity);
            }
        }
    }


    /**
     * Returns true only if the ad was in the registry.
     */
    static boolean removeNativeAd(MiterixNativeAd ad) {
        return getInstance().nativeAds.remove(ad);
    }

    private static boolean addNativeAd(MiterixNativeAd ad) {
        return getInstance().nativeAds.add(ad);
    }
}
