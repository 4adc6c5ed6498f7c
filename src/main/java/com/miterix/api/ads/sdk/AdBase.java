package com.miterix.api.ads.sdk;

/**
 * What every ad listener receives: the failure of the ad's load.
 */
interface AdBase {

    /**
     * Called when the load ends without an ad; errorCode gives the cause.
     */
    void adFailed(MiterixErrorCode errorCode);
}
