package com.miterix.api.ads.sdk;

import android.content.Context;

/**
 * Reports an ad that tried to act, such as opening a page, with no user's touch.
 */
final class SuspiciousActionHandler {

    /**
     * Static use only; never instantiated.
     */
    private SuspiciousActionHandler() {
    }

    static void handle(Context context, Object actionData, AdSpotConfig adConfig, AdServerResponse response) {
        Logger.warn("ad acted with no user action: " + actionData);
        // Both logged and sent as the "action" parameter of a SUSPICIOUS_NO_USER_WEB_ACTION
        // report.
        new ErrorReporter.ErrorEventBuilder(context, IAReportEvent.SUSPICIOUS_NO_USER_WEB_ACTION, adConfig, response).addParams("action", actionData).send();
    }
}
