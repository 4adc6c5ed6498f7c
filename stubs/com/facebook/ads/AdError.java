package com.facebook.ads;

/**
 * Stand-in for the facebook ads SDK (see StandInNetwork): why a load failed.
 */
public class AdError {

    private final String errorMessage;

    /**
     * Holds only a message; the SDK's AdError also carries an error code.
     */
    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
