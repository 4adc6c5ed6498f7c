package com.miterix.api.ads.sdk;

/**
 * The click-through URL of a video ad.
 */
class ClickUrlInfo {

    private final String url;

    ClickUrlInfo(String url) {
        // The URL is stored as given, and null is not rejected.
        this.url = url;
    }

    String getUrl() {
        return url;
    }
}
