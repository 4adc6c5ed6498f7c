package com.miterix.api.ads.sdk;

import android.util.Log;

/**
 * The SDK's log. Messages below {@link #logLevel} are dropped; the levels are android.util.Log's priorities
 * (Log.VERBOSE to Log.ERROR), set by MiterixAdManager.setLogLevel.
 */
class Logger {

    private static final String TAG = "Miterix";

    /**
     * At Log.WARN, verbose, debug and info messages are dropped until the level is lowered.
     */
    static int logLevel = Log.WARN;

    private static void print(int level, String message) {
        if (level >= logLevel) {
            // String.valueOf turns a null message into "null", so Log.println always gets a
            // string.
            Log.println(level, TAG, String.valueOf(message));
        }
    }

    static void verbose(String message) {
        print(Log.VERBOSE, message);
    }

    /**
     * The one-letter names are aliases with the same level and behavior.
     */
    static void v(String message) {
        verbose(message);
    }

    static void debug(String message) {
        print(Log.DEBUG, message);
    }

    static void d(String message) {
        debug(message);
    }

    /**
     * log writes at debug level, not info.
     */
    static void log(String message) {
        debug(message);
    }

    static void info(String message) {
        print(Log.INFO, message);
    }

    static void warn(String message) {
        print(Log.WARN, message);
    }

    static void w(String message) {
        warn(message);
    }

    static void error(String message) {
        print(Log.ERROR, message);
    }

    static void e(String message) {
        error(message);
    }

    /**
     * Logs the start of an operation, and on {@link #end()} its end and duration.
     */
    static final class Trace {

        private final String name;
        /**
         * Field initializers run before the constructor body, so the start time is taken before
         * the "started" message.
         */
        private final long start = System.currentTimeMillis();

        Trace(String prefix, String operation) {
            name = prefix + operation;
            verbose(name + " started");
        }

        void end() {
            // This is wall-clock time, so a clock change during the trace skews the reported
            // duration.
            verbose(name + " ended after " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
