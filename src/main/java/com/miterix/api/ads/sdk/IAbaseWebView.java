package com.miterix.api.ads.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that shows an ad's markup, with JavaScript on.
 */
class IAbaseWebView extends WebView {

    /**
     * The states of an MRAID ad's view.
     */
    enum IAviewState {
        LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN
    }

    /**
     * The lint warning is suppressed here because ad markup needs JavaScript to run.
     */
    @SuppressLint("SetJavaScriptEnabled")
    IAbaseWebView(Context context) {
        super(context);
        // The setting is made in the constructor, so every instance starts with JavaScript
        // enabled.
        getSettings().setJavaScriptEnabled(true);
    }
}
