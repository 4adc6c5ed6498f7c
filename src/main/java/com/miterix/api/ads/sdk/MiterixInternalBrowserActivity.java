/*
 * Opens a URL in a full-screen WebView with JavaScript on, in a new task so that any Context can
 * start it. Web links stay in the WebView; any other scheme is handed to UrlUtils.openUrl. A
 * single static listener hears when that hand-off succeeds and when the activity finishes. Back
 * walks the page history before closing.
 */
package com.miterix.api.ads.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser that shows an ad's landing page. A link that is no web page leaves for its app.
 */
public class MiterixInternalBrowserActivity extends Activity {

    /**
     * Told when the browser closes, and when a link leaves the app.
     */
    interface InternalBrowserListener {
        void onInternalBrowserDismissed();

        void onApplicationInBackground();
    }

    static final String EXTRA_URL = "URL";

    /**
     * Static, so it outlives each activity instance and is shared by all of them; the last setter
     * wins.
     */
    private static InternalBrowserListener listener;

    private WebView webView;

    static void setInternalBrowserListener(InternalBrowserListener browserListener) {
        listener = browserListener;
    }

    static void open(Context context, String url) {
        Intent intent = new Intent(context, MiterixInternalBrowserActivity.class).putExtra(EXTRA_URL, url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                // The background callback fires only when openUrl reports that it opened the link;
                // returning true either way keeps the WebView from loading a non-web scheme
                // itself.
                if (UrlUtils.openUrl(MiterixInternalBrowserActivity.this, url) && listener != null) {
                    listener.onApplicationInBackground();
                }
                return true;
            }
        });
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        // isFinishing is false when the system recreates the activity, for example on rotation, so
        // dismissal is reported only for a real close.
        if (isFinishing() && listener != null) {
            listener.onInternalBrowserDismissed();
        }
        super.onDestroy();
    }
}
