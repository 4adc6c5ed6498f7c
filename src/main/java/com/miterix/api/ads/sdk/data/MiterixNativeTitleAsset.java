/*
 * Describes a native title asset whose length is fixed at construction.
 */
package com.miterix.api.ads.sdk.data;

public class MiterixNativeTitleAsset extends MiterixNativeAsset {
    private int length;

    public MiterixNativeTitleAsset(boolean required, int length) {
        super(required);
        this.length = length;
    }

    public int getLength() {
        return this.length;
    }

    @Override
    public int getId() {
        // Every title asset gets the same id, 1.
        return NativeAssetIdGeneration.getTitleAssetId();
    }
}
