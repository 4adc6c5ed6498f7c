package com.miterix.api.ads.sdk.data;

/**
 * Base for native asset requests; the required flag is fixed at construction and getId follows the
 * NativeAssetIdGeneration scheme.
 */
public abstract class MiterixNativeAsset {
    private boolean required;

    public MiterixNativeAsset(boolean required) {
        this.required = required;
    }

    /**
     * Indicates if the asset is Required or Optional
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * Returns the id of the asset.
     */
    public abstract int getId();
}
