/*
 * Holds the SDK's process-wide state in static fields. initialize stores the app context and
 * global config, builds the config URL from the platform, version, app id and any test names
 * already set, and fetches it on a new thread. The result is posted to the main looper, where it
 * becomes the configuration only if the stored context is still the one that initialize set, and
 * each registered listener is then told. Until then, and after destroy, each configuration getter
 * reads the shared DEFAULTS through config(). The test setters take effect only when called before
 * initialize, because their values are read only while the URL is built.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The SDK's settings: what the app set (global config, user and video parameters, test environment) and the
 * configuration loaded from the ad server at start, with what it says this device supports.
 */
final class DeviceSupport {

    /**
     * Told on the main thread once the configuration is loaded.
     */
    interface ConfigListener {
        void onConfigChanged(IAConfiguration cfg);

        void onDeviceSupportedChanged(boolean supported);
    }

    /**
     * One shared instance that config() returns whenever no fetched configuration is held; the
     * reference is never replaced.
     */
    private static final IAConfiguration DEFAULTS = new IAConfiguration();
    /**
     * A copy-on-write set lets a listener add or remove listeners while the loop in initialize
     * iterates over a snapshot, and being a set it tells a listener added twice only once.
     */
    private static final Set<ConfigListener> listeners = new CopyOnWriteArraySet<ConfigListener>();

    private static Context context;
    private static MiterixGlobalConfig globalConfig;
    private static MiterixUserConfig userParams;
    private static MiterixFullscreenVideoConfig videoParams;
    private static String testConfigurationName;
    private static String testConfigurationNumber;
    private static String testConfigurationDevice;
    private static String testConfigurationResponse;
    /**
     * Null means not loaded yet; it is set only on the main thread, in the runnable that
     * initialize posts.
     */
    private static IAConfiguration configuration;

    private DeviceSupport() {
    }

    /**
     * Keeps the context and the global config, starts the device configuration and loads the SDK configuration
     * from the ad server on a background thread.
     */
    static void initialize(Context appContext, String platform, String version, MiterixGlobalConfig config) {
        context = appContext;
        globalConfig = config;
        // Cleared so that isConfigurationLoaded reports false and the getters fall back to
        // DEFAULTS until this call's fetch arrives.
        configuration = null;
        IAAndroidConfig.init(appContext, true, true);

        UrlBuilder builder = UrlUtils.serverUrl("config");
        builder.addParam("p", platform);
        builder.addParam("v", version);
        builder.addParam("aid", config == null ? null : config.getAppId());
        // The flag is "1" only when a config exists and asks for a remote test configuration;
        // otherwise null is passed, like any other unset parameter.
        builder.addParam("remoteTest", config != null && config.isRemoteTestConfiguration() ? "1" : null);
        builder.addParam("testName", testConfigurationName);
        builder.addParam("testNumber", testConfigurationNumber);
        builder.addParam("testDevice", testConfigurationDevice);
        builder.addParam("testResponse", testConfigurationResponse);
        // The URL and the context are copied to finals so that the thread and the posted runnable
        // use this call's values, not later writes to the static fields.
        final String url = builder.getUrl();
        final Context initializedContext = appContext;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IAConfiguration loaded = load(url);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The check is by identity: destroy sets context to null and a later
                        // initialize replaces it, so the older result is dropped; a second
                        // initialize with the same context object still passes it.
                        if (context != initializedContext) {
                            return; // destroyed or initialized again meanwhile
                        }
                        // Never null here, because load returns an object on every path.
                        configuration = loaded;
                        for (ConfigListener listener : listeners) {
                            listener.onConfigChanged(configuration);
                            // Each listener gets both calls in this order, the second with the
                            // fetched videoSupported flag.
                            listener.onDeviceSupportedChanged(configuration.videoSupported);
                        }
                    }
                });
            }
        }, "DeviceSupport").start();
    }

    /**
     * The server's configuration, or the defaults when it cannot be had.
     */
    private static IAConfiguration load(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(IAdefines.smallTimeoutMs);
            connection.setReadTimeout(IAdefines.smallTimeoutMs);
            // Only a 200 answer is parsed; any other code falls through to the warning and the
            // defaults.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Gson builds the object through its no-argument constructor, so fields that the
                // JSON leaves out keep their initial values; an empty body yields null and falls
                // through.
                IAConfiguration loaded = new Gson().fromJson(UrlUtils.readStream(connection.getInputStream()), IAConfiguration.class);
                if (loaded != null) {
                    return loaded;
                }
            }
            Logger.warn("SDK configuration not served; using the defaults");
        } catch (Exception e) {
            Logger.warn("SDK configuration not loaded (" + e + "); using the defaults");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A fresh instance with the initial values, so the fetched configuration never shares the
        // DEFAULTS object.
        return new IAConfiguration();
    }

    /**
     * Forgets the context, the settings and the configuration.
     */
    static void destroy() {
        context = null;
        globalConfig = null;
        userParams = null;
        videoParams = null;
        configuration = null;
        // Listeners must register again after this; the test configuration values are not cleared
        // and go into the next initialize's URL.
        listeners.clear();
    }

    static boolean isConfigurationLoaded() {
        return configuration != null;
    }

    static void addConfigListener(ConfigListener listener) {
        listeners.add(listener);
    }

    static void removeConfigListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    private static IAConfiguration config() {
        return configuration != null ? configuration : DEFAULTS;
    }

    static MiterixGlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    static void setUserParams(MiterixUserConfig params) {
        userParams = params;
    }

    static MiterixUserConfig getUserParams() {
        return userParams;
    }

    static void setVideoParams(MiterixFullscreenVideoConfig params) {
        videoParams = params;
    }

    static MiterixFullscreenVideoConfig getVideoParams() {
        return videoParams;
    }

    static void setTestConfigurationName(String name) {
        testConfigurationName = name;
    }

    static void setTestConfigurationNumber(String number) {
        testConfigurationNumber = number;
    }

    static void setTestConfigurationDevice(String device) {
        testConfigurationDevice = device;
    }

    static void setTestConfigurationResponse(String response) {
        testConfigurationResponse = response;
    }

    static boolean isVideoSupported() {
        return config().videoSupported;
    }

    static boolean isSnapshotSupported() {
        return config().snapshotSupported;
    }

    static boolean isAutoResumeEnabled() {
        return config().autoResumeEnabled;
    }

    static Integer getConnectedMaxBitrate() {
        return config().connectedMaxBitrate;
    }

    static Integer getDefaultMaxBitrate() {
        return config().defaultMaxBitrate;
    }

    static int getNoFillRefreshInterval() {
        return config().noFillRefreshInterval;
    }

    static int getErrorRefreshInterval() {
        return config().errorRefreshInterval;
    }

    static int getVideoCompletedRefreshInterval() {
        return config().videoCompletedRefreshInterval;
    }

    static int getImpressionRefreshInterval() {
        return config().impressionRefreshInterval;
    }

    static int getListPlayDelay() {
        return config().listPlayDelay;
    }

    static int getListPlayVisiblePercent() {
        return config().listPlayVisiblePercent;
    }

    static int getListPauseHiddenPercent() {
        return config().listPauseHiddenPercent;
    }

    static int getMaxListSkips() {
        return config().maxListSkips;
    }

    static String getDebugResponseFile() {
        return config().debugResponseFile;
    }

    static String getBaseUrl() {
        return config().baseUrl;
    }

    static String getEncoding() {
        return config().encoding;
    }
}
