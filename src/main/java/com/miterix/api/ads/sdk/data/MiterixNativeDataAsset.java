/*
 * Describes a native data asset by its type and optional length, with chainable setters.
 */
package com.miterix.api.ads.sdk.data;

import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;

public class MiterixNativeDataAsset extends MiterixNativeAsset {
    /**
     * Null until setLength is called.
     */
    private Integer length;
    private MiterixNativeDataAssetType type;

    public MiterixNativeDataAsset(boolean required) {
        super(required);
    }

    public MiterixNativeDataAsset setType(MiterixNativeDataAssetType type) {
        this.type = type;
        return this;
    }

    public MiterixNativeDataAsset setLength(int length) {
        this.length = length;
        return this;
    }

    public MiterixNativeDataAssetType getType() {
        return type;
    }

    public Integer getLength() {
        return length;
    }

    @Override
    public int getId() {
        // Without a type the id is -1; otherwise it is 10 plus the type's value, so a value of 2
        // gives 12.
        if (type == null) {
            return -1;
        }
        return NativeAssetIdGeneration.getDataAssetId(type);
    }
}
