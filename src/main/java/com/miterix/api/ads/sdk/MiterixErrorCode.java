package com.miterix.api.ads.sdk;

/**
 * Why an ad request failed.
 */
public enum MiterixErrorCode {
    /** The server had no ad for the request. */
    NO_FILL,
    /** The server's answer could not be used. */
    SERVER_INVALID_RESPONSE,
    /** The server could not be reached. */
    CONNECTION_ERROR,
    /** The server did not answer in time. */
    CONNECTION_TIMEOUT,
    /** The request's parameters are not valid. */
    INVALID_INPUT,
    /** The server does not know the app id. */
    UNKNOWN_APP_ID,
    /** The ad is a video and this device cannot play native video ads. */
    ERROR_CODE_NATIVE_VIDEO_NOT_SUPPORTED,
    /** Something failed inside the SDK. */
    SDK_INTERNAL_ERROR,
    /** The failure has no known reason. */
    UNSPECIFIED
}
