/*
 * Fetches one image over HTTP on a new thread for each execute call, decodes it into a bitmap, and
 * posts the outcome to the main looper so the listener runs on the main thread. A status other
 * than OK, a body that cannot be decoded, or any exception each becomes a failure. Cancelling only
 * sets a flag that the main-thread delivery checks, so the listener is skipped if cancel comes
 * before the posted runnable runs.
 */
package com.miterix.api.ads.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image on a background thread and hands the bitmap, or the failure, to its listener on the main
 * thread.
 */
class ImageLoadTask {

    interface Listener {
        void onSuccess(Bitmap result);

        void onFailure();
    }

    private final String url;
    private final Listener listener;
    /**
     * Written by cancel and read inside the runnable posted to the main looper; volatile so a
     * write made on one thread is seen on another.
     */
    private volatile boolean cancelled;

    ImageLoadTask(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked at delivery time, not during the download: a cancel before this
                        // point drops even a finished download, and the listener is then never
                        // called.
                        if (cancelled) {
                            return;
                        }
                        if (bitmap != null) {
                            listener.onSuccess(bitmap);
                        } else {
                            listener.onFailure();
                        }
                    }
                });
            }
        }, "ImageLoadTask").start();
    }

    /**
     * @param mayInterruptIfRunning kept for the callers' form; the download is not interrupted, its result is dropped
     */
    void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
    }

    private Bitmap download() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(IAdefines.connectTimeoutMs);
            connection.setReadTimeout(IAdefines.readTimeoutMs);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // decodeStream gives null for data it cannot decode, which execute then reports as
                // a failure.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.debug("image load of " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
