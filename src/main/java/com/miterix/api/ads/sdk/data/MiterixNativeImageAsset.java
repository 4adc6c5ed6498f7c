/*
 * Describes a native image asset by type and minimum size, with chainable setters and a shared
 * list of accepted image MIME types.
 */
package com.miterix.api.ads.sdk.data;

import com.miterix.api.ads.sdk.data.types.MiterixNativeImageAssetType;

import java.util.ArrayList;
import java.util.List;

public class MiterixNativeImageAsset extends MiterixNativeAsset {
    private static List<String> supportedMimeTypes = new ArrayList<String>();
    private MiterixNativeImageAssetType type;
    /**
     * Both minimums default to 0 when no setter is called.
     */
    private Integer minWidth = 0;
    private Integer minHeight = 0;

    public MiterixNativeImageAsset(boolean required) {
        super(required);
    }

    public MiterixNativeImageAsset setType(MiterixNativeImageAssetType type) {
        this.type = type;
        return this;
    }

    public MiterixNativeImageAsset setMinWidth(int minWidth) {
        this.minWidth = minWidth;
        return this;
    }

    public MiterixNativeImageAsset setMinHeight(int minHeight) {
        this.minHeight = minHeight;
        return this;
    }

    public MiterixNativeImageAssetType getType() {
        return type;
    }

    public Integer getMinWidth() {
        return minWidth;
    }

    public Integer getMinHeight() {
        return minHeight;
    }

    public static List<String> getSupportedMimeTypes() {
        // Filled on the first call only; every caller then gets the same static list.
        if (supportedMimeTypes.size() == 0) {
            supportedMimeTypes.add("image/jpg");
            supportedMimeTypes.add("image/png");
        }
        return supportedMimeTypes;
    }

    @Override
    public int getId() {
        // Without a type the id is -1; otherwise it is 3 plus the type's value, so a value of 1
        // gives 4.
        if (type == null) {
            return -1;
        }
        return NativeAssetIdGeneration.getImageAssetId(type);
    }
}
