package com.miterix.api.ads.sdk;

/**
 * One load of an ad. It stays active until it is cancelled or fails; an ad that arrives for an inactive request is
 * dropped.
 */
class AdLoadRequest {

    /**
     * A request starts active. Once it is cancelled or has failed, it never becomes active again.
     */
    private boolean active = true;

    boolean isActive() {
        return active;
    }

    void cancel() {
        active = false;
    }

    void onLoadFailed() {
        active = false;
    }
}
