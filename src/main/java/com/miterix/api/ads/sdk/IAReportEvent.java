package com.miterix.api.ads.sdk;

/**
 * The events that the SDK reports to the server's analytics.
 */
enum IAReportEvent {
    /**
     * These are plain constants with no data of their own.
     */
    VAST_EVENT_READY_ON_CLIENT,
    VAST_EVENT_PLAYED_FOR_2_SECONDS,
    SUSPICIOUS_NO_USER_WEB_ACTION
}
