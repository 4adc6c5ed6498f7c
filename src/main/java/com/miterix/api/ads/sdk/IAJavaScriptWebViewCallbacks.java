package com.miterix.api.ads.sdk;

/**
 * The calls that the SDK makes into an ad's page.
 */
enum IAJavaScriptWebViewCallbacks {
    /** The ad's view is on screen for the first time. */
    WEB_VIEW_DID_APPEAR("webViewDidAppear");

    private final String function;

    IAJavaScriptWebViewCallbacks(String function) {
        this.function = function;
    }

    String getUrl() {
        // The page function is called only if the page defines it, so a page without it raises no
        // script error.
        return "javascript:window." + function + " && window." + function + "();";
    }
}
