package com.miterix.api.ads.sdk;

import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The Class IAdefines. Holds constants and definitions.
 */
class IAdefines {

    /**
     * Each network type carries the name string sent for it, and several types can share one name.
     */
    enum MiterixNetworkType {
        UNKNOWN(""), ETHERNET("3g"), WIFI("wifi"), MOBILE_3G("3g"), MOBILE_4G("4g");

        final String networkName;

        MiterixNetworkType(String key) {
            this.networkName = key;
        }

        String getNetworkName() {
            return networkName;
        }
    }

    /**
     * Each constant holds the exact response header name. LOCATION is the standard HTTP redirect
     * header; the rest are X-IA- custom headers.
     */
    enum HeaderParamsResponse {
        AD_TIMEOUT("X-IA-Ad-Timeout"),
        RETURNED_AD_TYPE("X-IA-Ad-Type"),
        HEIGHT("X-IA-Ad-Height"),
        WIDTH("X-IA-Ad-Width"),
        AD_NETWORK("X-IA-AdNetwork"),
        CLIENT_ID("X-IA-Cid"),
        CLIENT_UNIQUE_ID("X-IA-Cuid"),
        ERROR_CODE("X-IA-Error"),
        SESSION_ID("X-IA-Session"),
        INTEGRATED_SDKS("X-IA-integrated-SDKs"),
        CONTENT_ID("X-IA-Content"),
        PUBLISHER_ID("X-IA-Publisher"),
        MOAT_FLAG("X-IA-MOAT"),
        SDK_ADAPTER_NAME("X-IA-SdkAdapterName"),
        SDK_ADAPTER_DATA("X-IA-SdkAdapterData"),
        LOCATION("Location"),
        SDK_IMPRESSION_URL("X-IA-sdkImpressionUrl"),
        SDK_CLICK_URL("X-IA-sdkClickUrl");

        final String headerName;

        HeaderParamsResponse(String key) {
            this.headerName = key;
        }

        String getHeaderName() {
            return headerName;
        }
    }

    enum HeaderParamsRequest {
        USER_AGENT("User-Agent");

        final String headerName;

        HeaderParamsRequest(String key) {
            this.headerName = key;
        }

        String getHeaderName() {
            return headerName;
        }
    }

    /**
     * The string name of each tracking action for integrated SDKs.
     */
    enum IAintegratedSdksTrackingAction {
        IMPRESSION("impression"),
        CLICK("click");

        final String trackingName;

        IAintegratedSdksTrackingAction(String key) {
            this.trackingName = key;
        }

        String getTrackingName() {
            return trackingName;
        }
    }

    /**
     * Default banner dimensions. All are heights except RECTANGLE_WIDTH, which pairs with
     * RECTANGLE_HEIGHT to give a 300 by 250 rectangle.
     */
    enum IAbannerDefaultSize {

        SMARTPHONE_HEIGHT(50),
        MINI_TABLET_PORTRAIT_HEIGHT(50),
        MINI_TABLET_LANDSCAPE_HEIGHT(50),
        TABLET_HEIGHT(90),
        RECTANGLE_HEIGHT(250),
        RECTANGLE_WIDTH(300);

        final int size;

        IAbannerDefaultSize(int key) {
            this.size = key;
        }

        int getSize() {
            return size;
        }
    }

    /**
     * The Android versions that the SDK tells apart, with their API levels.
     */
    enum ApiLevel {
        GINGERBREAD(9), GINGERBREAD_MR1(10), HONEYCOMB(11), ICECREAM_SANDWICH(14);

        final int sdkInt;

        ApiLevel(int sdkInt) {
            this.sdkInt = sdkInt;
        }

        /**
         * The running device's level, as the highest constant it reaches.
         */
        static ApiLevel fromSdkInt() {
            ApiLevel level = GINGERBREAD;
            for (ApiLevel candidate : values()) {
                if (Build.VERSION.SDK_INT >= candidate.sdkInt) {
                    level = candidate;
                }
            }
            return level;
        }

        boolean isAtLeast(ApiLevel other) {
            return sdkInt >= other.sdkInt;
        }

        boolean isBelow(ApiLevel other) {
            return sdkInt < other.sdkInt;
        }
    }

    // the folder for which the webView communication will receive ads from
    protected static String webViewPath = "wv";

    // the analytics path
    protected static String analyticsPath = "sdk-analytics";

    // the ad server domain
    protected static String serverDomain = ".adserver.example/";

    // the M2M path
    protected static String m2mPath = "simpleM2M/";

    // the ad server domain with port
    protected static String serverDomainWithPort = ".adserver.example:8080/";

    // null string definition
    static final String nullString = null;

    // small timeout in ms (5 sec)
    static int smallTimeoutMs = 5000;

    // tiny timeout in ms (3 sec)
    static int tinyTimeoutMs = 3000;

    // the ad load timeout in ms (15 sec)
    static int adLoadTimeoutMs = 15 * 1000;

    // 15 seconds
    static int connectTimeoutMs = 15000;
    // the read timeout
    // 30 seconds
    static int readTimeoutMs = 30000;

    // ad refresh interval in ms (1 minute)
    static int refreshIntervalMs = 60 * 1000;

    // the ad cache expiry in ms (1 minute)
    static int cacheExpiryMs = 60 * 1000;

    // the session timeout in ms (1 minute)
    static int sessionTimeoutMs = 60 * 1000;

    // the maximum retries
    static int maxRetries = 5;

      /**
       * A single shared instance: every view given these params uses the same object, so changing
       * its fields affects all of them. It wraps content and centers the child in a FrameLayout.
       */
      static final FrameLayout.LayoutParams centeredLayoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

    // Google Play services handles
    static String playServicesUtilClassName = "com.google.android.gms.common.GooglePlayServicesUtil";
    /**
     * Kept as fully qualified name strings rather than imports, so this class does not link
     * against Play services classes directly.
     */
    static String adIdentifierClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    static int kilobyte = 1024;
    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    static int megabyte = kilobyte * kilobyte;

}
