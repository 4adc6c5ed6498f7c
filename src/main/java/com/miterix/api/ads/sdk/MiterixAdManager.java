/*
 * Static entry point of the SDK, backed by a single instance created when InstanceHolder is first
 * loaded. It holds the application context, a deprecated platform string and the set of registered
 * native ads. initialize stores the application context and sets up DeviceSupport, and
 * isInitialized only checks whether that context is set. Ads made by createNativeAd are registered
 * so that activity pause and resume events reach each of them, and destroy tears them all down and
 * clears the context. Most other setters forward to DeviceSupport.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class MiterixAdManager {
   private String devPlatform;
    private Context appContext;
   /**
    * A HashSet, so the order in which ads receive pause and resume events is unspecified.
    */
   private Set<MiterixNativeAd> nativeAds = new HashSet<>();

   public static void initialize(Context context) {
      initialize(context, null);
   }

   public static void initialize(Context context, MiterixGlobalConfig config) {
      // A null context is only logged, and the manager stays in its previous state.
      if(context == null) {
         Logger.error("MiterixAdManager:initialize. No context given");
      } else {
         // Storing the application context rather than the caller's context keeps the manager from
         // holding an Activity.
         MiterixAdManager.InstanceHolder.INSTANCE.appContext = context.getApplicationContext();
          DeviceSupport.initialize(MiterixAdManager.InstanceHolder.INSTANCE.appContext, "Android", "6.0.0", config);
      }
   }

   public static String getVersion() {
      return "6.0.0";
   }

   public static void destroy() {
       // ad.destroy() removes the ad from nativeAds, so the iteration runs over a copy.
       for (MiterixNativeAd nativeAd : new HashSet<>(MiterixAdManager.InstanceHolder.INSTANCE.nativeAds)) {
           nativeAd.destroy();
       }
      MiterixAdManager.InstanceHolder.INSTANCE.nativeAds.clear();
      // With the context cleared, isInitialized returns false until initialize is called again.
      MiterixAdManager.InstanceHolder.INSTANCE.appContext = null;
       DeviceSupport.destroy();
   }

   public static void setLogLevel(int level) {
      Logger.logLevel = level;
   }

   public static void setUserParams(MiterixUserConfig config) {
       DeviceSupport.setUserParams(config);
   }

   public static void setVideoParams(MiterixFullscreenVideoConfig config) {
       DeviceSupport.setVideoParams(config);
   }

   @Deprecated
   public static void setDevPlatform(String platform) {
      MiterixAdManager.InstanceHolder.INSTANCE.devPlatform = platform;
   }

   @Deprecated
   static String getDevPlatform() {
      return MiterixAdManager.InstanceHolder.INSTANCE.devPlatform;
   }

   public static boolean areNativeAdsSupportedForOS() {
      // HONEYCOMB is API level 11.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
   }

   public static MiterixNativeAd createNativeAd(Context context) {
      // A missing initialization is only logged; the ad is still created and registered.
      if(!isInitialized()) {
         Log.e("Miterix", "You must call MiterixAdManager.initiailize, providing a valid context before trying to create native ads");
      }
      MiterixNativeAd ad = new MiterixNativeAd(context);
      // Registration is what lets activityPaused, activityResumed, getNativeAd and destroy reach
      // this ad.
      MiterixAdManager.InstanceHolder.INSTANCE.nativeAds.add(ad);
     return ad;
   }

   /**
    * A destroyed ad is forgotten, so that neither it nor its context stays referenced.
    */
   static void removeNativeAd(MiterixNativeAd ad) {
      MiterixAdManager.InstanceHolder.INSTANCE.nativeAds.remove(ad);
   }

   /**
    * Linear search over the registered ads; uid must not be null because equals is called on it,
    * and null is returned when no ad matches.
    */
   public static MiterixNativeAd getNativeAd(String uid) {
       for (MiterixNativeAd ad : MiterixAdManager.InstanceHolder.INSTANCE.nativeAds) {
           if (uid.equals(ad.getUid())) {
               return ad;
           }
       }

      return null;
   }

   @Deprecated
   public static void testEnvironmentConfigurationName(String name) {
       DeviceSupport.setTestConfigurationName(name);
   }

   @Deprecated
   public static void testEnvironmentConfigurationNumber(String number) {
       DeviceSupport.setTestConfigurationNumber(number);
   }

   @Deprecated
   public static void testEnvironmentConfigurationDevice(String device) {
       DeviceSupport.setTestConfigurationDevice(device);
   }

   @Deprecated
   public static void testEnvironmentConfigurationResponse(String response) {
       DeviceSupport.setTestConfigurationResponse(response);
   }

   public static boolean isCurrentDeviceSupportsVideo() {
      return DeviceSupport.isVideoSupported();
   }

   public static void activityPaused() {
      // The callbacks run while the live set is being iterated.
      if(MiterixAdManager.InstanceHolder.INSTANCE.nativeAds != null) {
         for (MiterixNativeAd ad : MiterixAdManager.InstanceHolder.INSTANCE.nativeAds) {
            ad.onActivityPaused();
         }
      }

   }

   public static void activityResumed() {
      if(MiterixAdManager.InstanceHolder.INSTANCE.nativeAds != null) {
         for (MiterixNativeAd ad : MiterixAdManager.InstanceHolder.INSTANCE.nativeAds) {
            ad.onActivityResumed();
         }
      }

   }

   public static boolean isInitialized() {
      return MiterixAdManager.InstanceHolder.INSTANCE.appContext != null;
   }

   /**
    * Currently the same test as isInitialized.
    */
   static boolean isReady() {
      return isInitialized();
   }

   private MiterixAdManager() {
   }

    static final class InstanceHolder {
        private static MiterixAdManager INSTANCE = new MiterixAdManager();
    }
}
