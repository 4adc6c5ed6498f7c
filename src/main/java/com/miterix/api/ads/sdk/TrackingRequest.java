package com.miterix.api.ads.sdk;

import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fires tracking URLs (impression, click and video event trackers) with a GET each.
 */
class TrackingRequest {

    private final boolean async;

    /**
     * @param async true to fire on a background thread, false on the caller's, unless that is the main thread, where
     *            Android allows no network
     */
    TrackingRequest(boolean async) {
        this.async = async;
    }

    void send(String url) {
        List<String> urls = new ArrayList<String>();
        urls.add(url);
        send(urls);
    }

    void send(List<String> urls) {
        // Copied so that later changes to the caller's list do not change what is fired on the
        // background thread.
        final List<String> copy = new ArrayList<String>(urls);
        Runnable fire = new Runnable() {
            @Override
            public void run() {
                for (String url : copy) {
                    fire(url);
                }
            }
        };
        // The main thread always gets a background thread even when async is false, because a
        // network call there throws NetworkOnMainThreadException.
        if (async || Looper.myLooper() == Looper.getMainLooper()) {
            // One new thread per call; its URLs are fired one after another on it.
            new Thread(fire, "TrackingRequest").start();
        } else {
            fire.run();
        }
    }

    private static void fire(String url) {
        if (UrlUtils.isEmpty(url)) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.trim()).openConnection();
            connection.setConnectTimeout(IAdefines.smallTimeoutMs);
            connection.setReadTimeout(IAdefines.smallTimeoutMs);
            // getResponseCode is what sends the request. Only the code is logged and the body is
            // never read.
            Logger.debug("tracking " + url + ": " + connection.getResponseCode());
        } catch (Exception e) {
            // A failure is logged and skipped; the remaining URLs are still fired, and none is
            // retried.
            Logger.debug("tracking " + url + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
