/*
 * Sends analytics reports as JSON. ErrorEventBuilder takes the name of an error or event, the ad
 * spot and the ad data, and collects parameters. send then builds a URL from the event name, the
 * app id and the session id, serialises the parameter list with Gson, and posts it on a new
 * thread. The outcome is only logged: nothing is retried or returned to the caller.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;

import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports errors and events to the ad server's analytics path, on a background thread.
 */
final class ErrorReporter {

    private ErrorReporter() {
    }

    /**
     * One parameter of a report, as named values.
     */
    static final class ErrorParam {

        /**
         * A linked map keeps insertion order, so the JSON object lists the values in the order
         * they were put.
         */
        final Map<String, Object> values = new LinkedHashMap<String, Object>();

        ErrorParam put(String name, Object value) {
            values.put(name, value);
            return this;
        }
    }

    /**
     * Builds one report: its name, the ad it concerns and its parameters, then sends it.
     */
    static final class ErrorEventBuilder {

        private final String name;
        private final AdSpotConfig spot;
        private final Object adData;
        private final List<Object> params = new ArrayList<Object>();

        ErrorEventBuilder(Context context, IAReportError error, AdSpotConfig spot, Object adData) {
            this(error.name(), spot, adData);
        }

        ErrorEventBuilder(Context context, IAReportEvent event, AdSpotConfig spot, Object adData) {
            this(event.name(), spot, adData);
        }

        private ErrorEventBuilder(String name, AdSpotConfig spot, Object adData) {
            this.name = name;
            this.spot = spot;
            this.adData = adData;
        }

        /**
         * Adds parameters: ErrorParams as they are, other values as name and value pairs.
         */
        ErrorEventBuilder addParams(Object... values) {
            // For example, addParams("code", 5, p, "x") adds {"code":5}, then p's map, then "x" on
            // its own: the ++i consumes each value of a pair, and a trailing odd value is added as
            // it is.
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof ErrorParam) {
                    params.add(((ErrorParam) values[i]).values);
                } else if (i + 1 < values.length) {
                    params.add(new ErrorParam().put(String.valueOf(values[i]), values[++i]).values);
                } else {
                    params.add(values[i]);
                }
            }
            return this;
        }

        void send() {
            // The session comes from adData when it is a server response, otherwise from the
            // spot's response; with neither, it is sent empty.
            AdServerResponse response = adData instanceof AdServerResponse ? (AdServerResponse) adData
                : spot == null ? null : spot.getAdResponse();
            final String url = "https://" + IAdefines.analyticsPath + IAdefines.serverDomain + "?event=" + name
                + "&aid=" + (spot == null ? "" : UrlUtils.encode(spot.getAppId()))
                + "&session=" + (response == null ? "" : UrlUtils.encode(response.sessionId));
            // The body is serialised on the caller's thread before the thread starts, so later
            // addParams calls do not change this report.
            final String body = new Gson().toJson(params);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    post(url, body);
                }
            }, "ErrorReporter").start();
        }
    }

    private static void post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(IAdefines.smallTimeoutMs);
            connection.setReadTimeout(IAdefines.smallTimeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Reading the response code completes the exchange; the status is only logged.
            Logger.debug("report " + url + ": " + connection.getResponseCode());
        } catch (Exception e) {
            Logger.debug("report " + url + " failed: " + e);
        } finally {
            // Disconnects on success and on failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
