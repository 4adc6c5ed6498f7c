package com.miterix.api.ads.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The SDK's static helpers for strings, URLs, sizes and the app.
 */
final class UrlUtils {

    /**
     * No instances are made; every helper is static.
     */
    private UrlUtils() {
    }

    /**
     * Null, empty and blank strings are empty.
     */
    static boolean isEmpty(String value) {
        // Trimming first means a string of only spaces or tabs counts as empty.
        return value == null || value.trim().length() == 0;
    }

    /**
     * The value without its leading and trailing white space.
     */
    static String sanitize(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * The value encoded for a URL query; null gives "".
     */
    static String encode(String value) {
        // Unlike sanitize, null does not pass through. Reserved characters are percent-encoded, so
        // "a b&c" becomes "a%20b%26c".
        return value == null ? "" : Uri.encode(value);
    }

    /**
     * A builder of the URL of the ad server's page, whose parameter values go in as given.
     */
    static UrlBuilder serverUrl(String page) {
        // The identity transform leaves values unencoded, so callers run values through encode
        // first when they need escaping.
        UrlBuilder builder = new UrlBuilder() {
            @Override
            String transform(String value) {
                return value;
            }
        };
        // The parts are joined with no separator added between them.
        builder.setHost(IAdefines.webViewPath + IAdefines.serverDomain + IAdefines.m2mPath + page);
        return builder;
    }

    /**
     * The delay of a fallback (replacement) ad, in milliseconds, from its interval in seconds; 0 or less: none.
     */
    static int resolveFallback(int intervalSeconds) {
        // Example: 30 s gives 30000 ms. Inputs above 2147483 s exceed the int range in the
        // multiplication.
        return intervalSeconds > 0 ? intervalSeconds * 1000 : 0;
    }

    static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 15 dp at density 1.5 is 22.5, giving 23 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * A web URL, with or without its scheme.
     */
    static boolean isValidUrl(Context context, String url) {
        // Leading and trailing spaces are accepted because the match runs on the trimmed URL.
        return !isEmpty(url) && Patterns.WEB_URL.matcher(url.trim()).matches();
    }

    /**
     * Opens the URL in the app that handles it, the browser for a web page.
     *
     * @return false when no app can open it.
     */
    static boolean openUrl(Context context, String url) {
        if (isEmpty(url)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            // Starting an activity from a context that is not an Activity, such as the application
            // context, requires this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // ActivityNotFoundException is among the exceptions caught, so a URL that no app
            // handles returns false.
            Logger.debug("Could not open " + url + ": " + e);
            return false;
        }
    }

    /**
     * Reads to the end of the stream and decodes the bytes as UTF-8. The stream is closed even
     * when reading fails, so the caller cannot reuse it.
     */
    static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    static void removeFromParent(View view) {
        // A null view, or a view whose parent is not a ViewGroup, is left alone.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
