/*
 * Caches hashed device identifiers and the advertising ID across app launches, and supplies static
 * helpers for device, network, location, animation and HTTP header queries. init must run first.
 * It stores the context in the single instance held by ConfigHolder and loads the serialized
 * IAConfigData from a private file. It then reconciles that record with the useAndroidId and
 * useDeviceId flags, refetches and rewrites as needed, and registers the instance as the
 * advertising ID listener. The id getters read only that cached record, and setAdvertisingId
 * updates it and writes the file again. The other static helpers keep no state except the cached
 * user agent string.
 */
package com.miterix.api.ads.sdk;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * The NewApi lint check is suppressed for the whole class; methods such as fadeIn and
 * setBackgroundCompat pick the call by checking the SDK level at run time.
 */
@SuppressLint("NewApi")
class IAAndroidConfig implements AdSdkRegistry.AdvertisingIdListener
{	
	// data kept in cache
	static class IAConfigData implements Serializable
	{
		/**
		 * MD5 and SHA-1 hex digests of Settings.Secure.ANDROID_ID, set by fetchDeviceIds. Both
		 * stay null when useAndroidId is off. The record is stored with Java serialization, so
		 * changing these fields can make an existing cache file unreadable; readConfigCache then
		 * leaves configData null and init refetches everything.
		 */
		private String androidIdHash;
		private String androidIdSha1;
		/**
		 * Digests of TelephonyManager.getDeviceId; they keep their previous values when reading
		 * the device id fails.
		 */
		private String deviceIdHash;
		private String deviceIdSha1;
		/**
		 * Set only through setAdvertisingId and never touched by fetchDeviceIds, so the values
		 * loaded from the cache survive a refetch of the device ids.
		 */
		private String advertisingId;
		private boolean limitAdTracking;
	}
	
    /**
     * Set by init and used by fetchDeviceIds and both cache file methods, so it must be assigned
     * before any of them runs.
     */
    private Context context;
    /**
     * Both flags default to true but are always overwritten by init before anything reads them.
     */
    private boolean useAndroidId = true;
    private boolean useDeviceId = true;
    private IAConfigData configData;
    /**
     * Process-wide user agent cache filled lazily by getUserAgent.
     */
    private static String userAgent;
    
    /**
     * Private so that the only instance is the one created in ConfigHolder.
     */
    private IAAndroidConfig()
    {
    }
    
    /**
     * Initialize the android configuration service. Must be called before calling any other methods.
     * @param context - a context. This context will be retained for later use.
     */
    static void init(Context context, boolean useAndroidId, boolean useDeviceId)
    {
        ConfigHolder.instance.context = context;

        ConfigHolder.instance.useAndroidId = useAndroidId;
        ConfigHolder.instance.useDeviceId = useDeviceId;

        Logger.debug("Android configuration initialized. useAndroidId = " + useAndroidId + " useDeviceId = " + useDeviceId);
        
        // attempt to read cache
        ConfigHolder.instance.readConfigCache();
        
        // needFetch asks for fresh ids from the system and needWrite asks for the cache file to be
        // rewritten. A fetch always implies a write, but clearing an id that was switched off
        // needs only a write.
        boolean needFetch = false;
        boolean needWrite = false;
        // No readable cache (first launch or a failed read) starts an empty record and fetches
        // every enabled id.
        if (ConfigHolder.instance.configData == null)
        {
        	ConfigHolder.instance.configData = new IAConfigData();
        	needFetch = needWrite = true;
        }
        else
        {
        	// check that if config changed we will update it here
        	if (ConfigHolder.instance.useAndroidId)
        	{
        		// An enabled id with nothing cached triggers a fetch; fetchDeviceIds then rereads
        		// every enabled id, not only this one.
        		if (TextUtils.isEmpty(ConfigHolder.instance.configData.androidIdHash))
        		{
        			needFetch = needWrite = true;
        		}
        	}
        	else 
        	{
        		// A disabled id that is still cached is wiped from memory and from the file.
        		// Example: the cache holds an android id hash and init is called with useAndroidId
        		// false; both android fields become null, needFetch stays false, and the file is
        		// rewritten.
        		if (!TextUtils.isEmpty(ConfigHolder.instance.configData.androidIdHash))
            	{
            		ConfigHolder.instance.configData.androidIdHash = null;
            		ConfigHolder.instance.configData.androidIdSha1 = null;
            		needWrite = true;
            	}
        	}
        	
        	if (ConfigHolder.instance.useDeviceId)
        	{
        		if (TextUtils.isEmpty(ConfigHolder.instance.configData.deviceIdHash))
        		{
        			needFetch = needWrite = true;
        		}
        	}
        	else
        	{
        		if (!TextUtils.isEmpty(ConfigHolder.instance.configData.deviceIdHash))
            	{
            		ConfigHolder.instance.configData.deviceIdHash = null;
            		ConfigHolder.instance.configData.deviceIdSha1 = null;
            		needWrite = true;
            	}
        	}
        }
        	
        // The fetch runs before the write so the file receives the fresh values.
        if (needFetch)
        {
        	ConfigHolder.instance.fetchDeviceIds();
        }
        	
        if (needWrite)
        {
        	ConfigHolder.instance.writeConfigCache();
        }
        
        // This runs last, after configData is guaranteed non-null, because setAdvertisingId writes
        // into configData without a null check. This instance is passed as the listener.
        AdSdkRegistry.fetchAdvertisingId(context, ConfigHolder.instance);
    }
    
    /**
     * Each id getter returns the cached value, or null before init has created configData; a null
     * after init means the id is disabled or could not be read.
     */
    static String getHashedAndroidId()
    {
    	if (ConfigHolder.instance.configData != null)
    	{
    		return ConfigHolder.instance.configData.androidIdHash;
    	}
    	
    	return null;
    }
    
    
    static String getSha1AndroidId()
    {
    	if (ConfigHolder.instance.configData != null)
    	{
    		return ConfigHolder.instance.configData.androidIdSha1;
    	}
    	
    	return null;
    }
    
    static String getHashedDeviceId()
    {
    	if (ConfigHolder.instance.configData != null)
    	{
    		return ConfigHolder.instance.configData.deviceIdHash;
    	}
    	
    	return null;
    }

    static String getSha1DeviceId()
    {
    	if (ConfigHolder.instance.configData != null)
    	{
    		return ConfigHolder.instance.configData.deviceIdSha1;
    	}
    	
    	return null;
    }
    
    /**
     * On later launches this returns the value loaded from the cache file before any new
     * setAdvertisingId call arrives.
     */
    static String getAdvertisingId()
    {
    	if (ConfigHolder.instance.configData != null)
    	{
    		return ConfigHolder.instance.configData.advertisingId;
    	}
    	
    	return null;
    }
    
    /**
     * Defaults to false when no record exists yet.
     */
    static boolean isLimitAdTracking()
    {
    	if (ConfigHolder.instance.configData != null)
    	{
    		return ConfigHolder.instance.configData.limitAdTracking;
    	}
    	
    	return false;
    }
    
    /**
     * Writes fields only for enabled ids and never clears any. Ids that were switched off are
     * cleared by init instead.
     */
    private void fetchDeviceIds()
    {
    	if (this.useAndroidId)
    	{
    		String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    		// An empty or null android id leaves any earlier digests in place.
    		if (!TextUtils.isEmpty(androidId))
    		{
    			this.configData.androidIdHash = md5Hex(androidId);
    			this.configData.androidIdSha1 = sha1Hex(androidId);
    		}
    	}
    	
    	if (this.useDeviceId)
    	{
    		// Any failure here is absorbed and the device fields keep their old values. Examples
    		// are a missing telephony service, a denied phone-state permission, or a null id that
    		// makes md5Hex throw NullPointerException.
    		try
    		{
    			TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    			String deviceId = tm.getDeviceId();
    			this.configData.deviceIdHash = md5Hex(deviceId);
    			this.configData.deviceIdSha1 = sha1Hex(deviceId);
    		}
    		catch (Exception e)
    		{
    			// the device id could not be read
    		}
    	}
    }
    
    /**
     * Overwrites both values and persists them at once, so the next init can return them
     * immediately. Shares the instance lock with the cache methods, so this write cannot
     * interleave with another read or write of the file.
     */
    public final synchronized void setAdvertisingId(String aaid, boolean limitAdTracking)
    {
    	configData.advertisingId = aaid;
    	configData.limitAdTracking = limitAdTracking;
    	
    	writeConfigCache();
    }
    
    /**
     * Assigns configData only when deserialization succeeds. Any failure, including the missing
     * file on first launch, leaves the field unchanged (null on first init), and init treats that
     * as no cache.
     */
    private synchronized void readConfigCache()
    {
    	ObjectInputStream is = null;
    	FileInputStream fis = null;
    	try
    	{
    		fis = context.openFileInput("IAAndroidConfig.data");
    		is = new ObjectInputStream(fis);
    		this.configData = (IAConfigData)is.readObject();
    		Logger.debug("Android configuration. config cache read succesfully");
    	}
    	catch (Exception ex)
    	{
    		Logger.debug("Android configuration. could not read config from cache");
    	}
    	finally
    	{
    		// Closing the object stream also closes the underlying file stream; if the object
    		// stream was never built, the file stream is closed directly. When both are null, the
    		// resulting exception is caught and only logged.
    		try
    		{
    			(is != null ? is : fis).close();
    		}
    		catch (Exception cex)
    		{
    			Logger.debug("Android configuration. Failed closing cache file");
    		}
    	}
    }
    
    /**
     * Replaces the private file with the whole record. Failures are silent, so the file may be
     * absent on the next launch, which only costs a refetch in init.
     */
    private synchronized void writeConfigCache()
    {
    	// safety check
    	if (configData == null)
    	{
    		return;
    	}
    	
		ObjectOutputStream os = null;
		try
		{
			FileOutputStream fos = this.context.openFileOutput("IAAndroidConfig.data", Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
			os.writeObject(configData);
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				os.close();
			}
			catch (Exception cex)
			{
			}
		}
    }

    /**
     * Hashes the bytes in the platform default charset and renders each byte as two lowercase hex
     * digits, giving 32 characters for MD5. A null input throws NullPointerException to the
     * caller, and an unavailable algorithm yields the empty string.
     */
    private static String md5Hex(String toHash) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(toHash.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // (0xFF & b) | 0x100 forces a third hex digit so that leading zeros survive the
                // substring. Byte 0x0A gives 0x10A, which becomes "10a" and then "0a"; byte -1
                // gives 0x1FF, which becomes "ff".
                hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }
    
    /**
     * Uses the same hex scheme as md5Hex and produces 40 characters, but also catches
     * NullPointerException, so a null input returns the empty string.
     */
    private static String sha1Hex(String toHash) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            digest.update(toHash.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        } catch (NullPointerException e) {
        }
        return "";
    }
    
    // animates the view to fully transparent
    static void fadeIn(View view, int duration, AnimationCallback callback) {
        // From Honeycomb on, a property animator drives the real alpha to 0; older levels play the
        // platform fade_out view animation. The callback runs when either path ends.
        if (IAdefines.ApiLevel.fromSdkInt().isAtLeast(IAdefines.ApiLevel.HONEYCOMB)) {
            runAnimator(ObjectAnimator.ofFloat(view, "alpha", 0), duration, callback);
        } else {
            animateAlpha(view, android.R.anim.fade_out, duration, callback);
        }
    }

    // animates the view to fully opaque
    static void fadeOut(View view, int duration, AnimationCallback callback) {
        // Same split as fadeIn, but the target alpha is 1 and the older path plays fade_in.
        if (IAdefines.ApiLevel.fromSdkInt().isAtLeast(IAdefines.ApiLevel.HONEYCOMB)) {
            runAnimator(ObjectAnimator.ofFloat(view, "alpha", 1), duration, callback);
        } else {
            animateAlpha(view, android.R.anim.fade_in, duration, callback);
        }
        
    }
    
    /**
     * fillAfter keeps the final frame after the animation ends. A view animation does not change
     * the view's real alpha, so without it the view would snap back.
     */
    private static void animateAlpha(View view, int id, int duration, final AnimationCallback callback) {
        Animation anim = AnimationUtils.loadAnimation(view.getContext(), id);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            private AnimationCallback finishCallback;
            {
                this.finishCallback = callback;
            }

            public final void onAnimationStart(Animation animation) {}

            public final void onAnimationRepeat(Animation animation) {}

            // The callback is optional; a null callback simply skips notification.
            public final void onAnimationEnd(Animation animation) {
                if (this.finishCallback != null) {
                    this.finishCallback.onAnimationFinished();
                }
            }
        });
        view.startAnimation(anim);
    }
    
    @SuppressLint({ "NewApi"})
    private static void runAnimator(ObjectAnimator v, int duration, final AnimationCallback callback) {
            AnimatorSet set = new AnimatorSet();
            set.play(v);
            v.setDuration(duration);
            v.start();
            // finishCallback runs from onAnimationEnd, which Animator also calls after a cancel,
            // so a cancelled fade still reports completion. onAnimationCancel itself does nothing.
            v.addListener(new Animator.AnimatorListener() {
                private AnimationCallback finishCallback;
                {
                    this.finishCallback = callback;
                }
                
                @Override
                public void onAnimationStart(Animator animation) {
                }
                
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (this.finishCallback != null) {
                        this.finishCallback.onAnimationFinished();
                    }
                }
                
                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
    }
    
    /**
     * The instance is created when ConfigHolder is first touched; init, the id getters and the
     * cache methods reach shared state only through it.
     */
    static final class ConfigHolder
    {
        private static IAAndroidConfig instance = new IAAndroidConfig();
    }
    
    @SuppressWarnings("deprecation")
	public static void setBackgroundCompat(View view, Drawable drawable)
    {
        // setBackground exists from API 16; earlier levels fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            view.setBackground(drawable);
        }
        else
        {
            view.setBackgroundDrawable(drawable);
        }
    }
    
    /**
     * Returns the numeric operator code (MCC plus MNC) of the registered network. On CDMA phones
     * with a ready SIM, the SIM operator code replaces it. Any exception, such as a missing
     * telephony service, yields null.
     */
    @SuppressWarnings("deprecation")
    static String getCarrierName(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName = manager.getNetworkOperator();
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                TelephonyManager manag=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                boolean simPresent = manag != null && manag.getSimState() == TelephonyManager.SIM_STATE_READY;
                if (simPresent) {
                    carrierName = manager.getSimOperator();
                }
            }
            return carrierName;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Returns the ConnectivityManager type of the active network. The initial value 8 comes back
     * unchanged when ACCESS_NETWORK_STATE is not granted or no network is active.
     */
    static int getNetworkType(Context context) {
        int intNetworkType = 8;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (UrlUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                intNetworkType = networkInfo.getType();
            }
        }
        return intNetworkType;
    }
    
    /**
     * Queries the GPS and network providers in separate try blocks so that one failing provider
     * does not hide the other. Returns the newer fix by timestamp; on equal times the network fix
     * wins, and the result is null when neither provider has a fix.
     */
    static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location networkLocation = null;
        Location gpsLocation = null;
        try {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            Logger.debug("Error retrieved when trying to get the GPS location"
                    + " - access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            Logger.debug("Error retrieved when trying to get the GPS location"
                    + " - device has no GPS provider.");
        }
        
        try {
            networkLocation =
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Logger.debug("Error retrieved when trying to get the network location"
                    + " - access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            Logger.debug("Error retrieved when trying to get the network location"
                    + " - device has no network provider.");
        }
        
        if (gpsLocation == null && networkLocation == null) {
            return null;
        } else if (gpsLocation != null && networkLocation != null) {
            return gpsLocation.getTime() > networkLocation.getTime() ? gpsLocation : //
                    networkLocation;
        } else {
            return gpsLocation != null ? gpsLocation : networkLocation;
        }
    }
    
    /**
     * Requests GPS updates at most every 15 minutes (15 * 60 * 1000 = 900000 ms) and only after
     * 200 m of movement, delivered on the main looper. A denied permission or missing provider is
     * only logged.
     */
    static void requestLocationUpdates(final Context context, final LocationListener locationListener) {
        LocationManager locationManager;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15 * 60 * 1000,
                    200, locationListener, context.getMainLooper());
        } catch (SecurityException e) {
            Logger.debug("Error retrieved when trying to get the network location"
                    + " - access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            Logger.debug("Error retrieved when trying to get the network location"
                    + " - device has no network provider.");
        }
    }
    
    /**
     * Any exception from removeUpdates is logged and swallowed, so callers never see a failure
     * here.
     */
    static void removeLocationUpdates(final Context context, final LocationListener locationListener) {
        LocationManager locationManager;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            locationManager.removeUpdates(locationListener);
        } catch (Exception e) {
            Logger.debug("Error retrieved when trying to stop location updates"
                    + " - updates were already paused.");
        }
    }
    
    /**
     * Same rule as getLastKnownLocation: a strictly newer time wins, so with equal times l2 is
     * returned; a single non-null location is returned as is.
     */
    static Location betterLocation(Location l1, Location l2) {
        if (l2 == null && l1 == null) {
            return null;
        }
        if (l2 != null && l1 != null) {
            return l1.getTime() > l2.getTime() ? l1 : l2;
        } else {
            return l1 != null ? l1 : l2;
        }
    }
    
    static String getDeviceModel() {
        // Build.MANUFACTURER and Build.MODEL joined by one space.
        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        
        return deviceModel;
    }
    
    /**
     * Get the app current version
     */
    static String getAppVersion(Context context) {

        try {
            String packageName = context.getPackageName();

            // Flags 0 fetch only the basic package info. A lookup failure yields null, and
            // versionName itself may also be null if the manifest sets none.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            
            return packageInfo.versionName;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Get the network country.
     */
    static String getNetworkCountry(Context context) {

        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            
            // ISO country code of the registered network, or null if the telephony service cannot
            // be used.
            return manager.getNetworkCountryIso();
        } catch (Exception e) {
            return null;
        }
    }
    

    /**
     * This method will return the network service provider.
     */
    static String getNetworkOperatorName(Context context) {
        String serviceProvider = null;

        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // On any exception serviceProvider stays null, and that null is returned.
            serviceProvider = manager.getNetworkOperatorName();
        } catch (Exception e) {
        }

        return serviceProvider;
    }
    
    static String getUserAgent(Context context){
    	// Built once from a throwaway WebView's settings and cached in the static field. An empty
    	// result counts as missing, so a later call tries again.
    	if (TextUtils.isEmpty(userAgent)) {
            final WebView webView = new WebView(context);
            final WebSettings settings = webView.getSettings();
            userAgent = settings.getUserAgentString();
        }
    	return userAgent;
    }

    static boolean isIntentResolvable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(
                intent, 0);

        // True when at least one installed activity matches the intent.
        return (resolveInfoList.size() > 0);
    }
    
    static boolean isExternalStorageWritable(Context context) {
        // Both must hold: storage mounted read-write, and WRITE_EXTERNAL_STORAGE granted to this
        // process or its caller.
        boolean storageWritable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                   && context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        return storageWritable;
    }
    
    static boolean isCalendarAvailable(Context context) {
        // An insert intent with the calendar event item type resolves only if some installed app
        // can create events.
        final Intent intent = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event");

        // The calendar intent is only available from Ice cream sandwich
        return IAdefines.ApiLevel.fromSdkInt().isAtLeast(IAdefines.ApiLevel.ICECREAM_SANDWICH) && 
                  isIntentResolvable(context, intent);
    }
    
    /**
     * Only the ids "MM" and "FB" are recognised; any other string returns false, and a null sdk
     * throws. An SDK counts as available only when its class loads. For activity-based ads, an
     * explicit intent to that activity must also resolve, which means the activity is declared in
     * the app manifest.
     */
    static boolean isSdkAvailable(Context playerContext, String sdk, InternalAdType type) {
		if(sdk.equals("MM")){
			// The API gate comes before the class lookup, so old devices return false without
			// touching the class loader.
			if(IAdefines.ApiLevel.fromSdkInt().isBelow(IAdefines.ApiLevel.GINGERBREAD_MR1)) {
				Logger.verbose("Millennial SDK is compatible with Android API 10+");
				return false;
			}
			Intent mmIntent = null;
			try {
				mmIntent = new Intent(playerContext, Class.forName("com.millennialmedia.android.MMActivity"));
			} catch (ClassNotFoundException e) {
				Logger.debug("Exception when trying to check if millennial SDK is available");
			}
			// mmIntent stays null when the activity class is missing from the app, which reports
			// the SDK as unavailable.
			if(mmIntent!= null){
				Logger.debug("MMActivity was found in the Manifest? " + isIntentResolvable(playerContext, mmIntent));
				return isIntentResolvable(playerContext, mmIntent);				
			}
			return false;
		} else if(sdk.equals("FB")){
			if(IAdefines.ApiLevel.fromSdkInt().isBelow(IAdefines.ApiLevel.GINGERBREAD)) {
				Logger.verbose("Facebook SDK is compatible with Android API 9+");
				return false;
			}
			// Interstitials need their activity to resolve. Native ads need only the NativeAd
			// class, and every other ad type checks for the AdView class.
			if(type.equals(InternalAdType.Interstitial)){
				Intent facebookIntent = null;
				try {
					facebookIntent = new Intent(playerContext, Class.forName("com.facebook.ads.InterstitialAdActivity"));
				} catch (ClassNotFoundException e) {
					Logger.debug("Exception when trying to check if facebook SDK is available");
				}
				if(facebookIntent!= null){
					Logger.debug("InterstitialAdActivity was found in the Manifest? " + isIntentResolvable(playerContext, facebookIntent));
					return isIntentResolvable(playerContext, facebookIntent);				
				}
				return false;
			} else if(type.equals(InternalAdType.Native)){
				try {
					Class.forName("com.facebook.ads.NativeAd");
					Logger.debug("FB native ad support found!");
					return true;
				} catch (ClassNotFoundException e) {
					Logger.debug("Exception when trying to check if facebook SDK is available (checking for native ad)");					
				}				
			} else {
				try {
					Class.forName("com.facebook.ads.AdView");
					Logger.debug("FB ad view support found!");
					return true;
				} catch (ClassNotFoundException e) {
					Logger.debug("Exception when trying to check if facebook SDK is available (checking for banner)");					
				}
			}
			return false;
		}
		return false;
	}
    
    /**
     * The result is comma-joined in fixed order. Both available gives "MM,FB", only FB gives "FB",
     * and none gives the empty string; the separator check keeps a leading comma out when MM is
     * absent.
     */
    static String getAvailableSdks(Context context, InternalAdType adType) {
        String s = "";
        if(isSdkAvailable(context, "MM", adType)){
            if(!s.equals("")) s += ',';
            s += "MM";
        }
        if(isSdkAvailable(context, "FB", adType)){
            if(!s.equals("")) s += ',';
            s += "FB";
        }
        return s;
    }
    
    /**
     * Returns the raw Configuration orientation value; the log line labels any value other than
     * portrait, including undefined, as landscape.
     */
    static int getOrientationName(Context playerContext) {
        Configuration config = playerContext.getResources().getConfiguration();
        int orientation = config.orientation;

        Logger.debug("The device orientation: "
                + (orientation == Configuration.ORIENTATION_PORTRAIT ? "portait" : "landscape"));

        return orientation;
    }
    
    /**
     * Returns min(3, length): "abcdef" gives 3, "ab" gives 2 and "" gives 0. A null param throws.
     */
    static int clampLength(String param) {
        return Math.min(3, param.length());

    }
        
    /**
     * Returns true only when the Wi-Fi network is CONNECTED or CONNECTING; no other network type
     * is consulted. Without ACCESS_NETWORK_STATE it returns false before touching
     * ConnectivityManager, and a null Wi-Fi NetworkInfo ends in the catch as false.
     */
    static boolean isNetworkConnected(Context context) {
        if(context.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
            return false;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected;
        try {
            connected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING;
        } catch (Exception e) {
            connected = false;
        }
        return connected;
    }
    
    /**
     * Reads only the first header with that name and returns null when none is present.
     */
    static String getHeaderValue(HttpResponse response, IAdefines.HeaderParamsResponse headerName) {
        Header header = response.getFirstHeader(headerName.headerName);
        if(header != null)
            return header.getValue();
        else 
            return null;
    }
    
    /**
     * Parses with US conventions and integer-only mode, reading from the start of the trimmed
     * value. " 42.7" gives 42, "1,234" gives 1234 and "12abc" gives 12. A missing header or text
     * with no leading digits ends in the catch and returns null.
     */
    static Integer getHeaderInt(HttpResponse response, IAdefines.HeaderParamsResponse headerName) {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setParseIntegerOnly(true);
        String s = getHeaderValue(response, headerName);
        try {
            Number n = nf.parse(s.trim());
        
            return n.intValue();
        } catch(Exception e) {
            return null;
        }
    }
}
