/*
 * Builds an HTTPS URL with a query string. setHost must run first because it creates the buffer
 * and resets the separator state, then addParam calls append encoded pairs, and getUrl returns the
 * result.
 */
package com.miterix.api.ads.sdk;

import android.net.Uri;

abstract class UrlBuilder {
    private StringBuilder url;
    private boolean firstParam;

    protected final void setHost(String host) {
        this.url = new StringBuilder("https://" + host);
        this.firstParam = true;
    }

    protected final String getUrl() {
        Logger.debug("final url = " + this.url);
        return this.url.toString();
    }

    abstract String transform(String value);

    protected final void addParam(String key, String value) {
        if (!UrlUtils.isEmpty(value)) {
            StringBuilder builder = this.url;
            // The first parameter opens the query string, the rest are joined with '&'
            String separator;
            if (this.firstParam) {
                this.firstParam = false;
                separator = "?";
            } else {
                separator = "&";
            }

            // Only the value is percent-encoded by Uri.encode, and the key is appended as given.
            builder.append(separator).append(key).append("=").append(Uri.encode(value));
        }
    }
}
