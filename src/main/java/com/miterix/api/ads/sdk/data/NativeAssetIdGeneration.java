package com.miterix.api.ads.sdk.data;

import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeImageAssetType;

/**
 * Fixed ID layout: title 1, video 2, image 3 plus the type value, data 10 plus the type value.
 * Image type values must stay below 7 to keep image IDs under the data range.
 */
public class NativeAssetIdGeneration {
    /**
     * Returns the generated Asset ID for title type asset
     */
    public static int getTitleAssetId() {
        return 1;
    }

    /**
     * Returns the generated Asset ID for video type asset
     */
    public static int getVideoAssetId() {
        return 2;
    }

    /**
     * Returns the generated Asset ID for the specified MiterixNativeImageAssetType
     */
    public static int getImageAssetId(MiterixNativeImageAssetType type) {
        // type must be non-null; the asset classes return -1 instead of calling this with null.
        return 3 + type.getValue();
    }

    /**
     * Returns the generated Asset ID for the specified MiterixNativeDataAssetType
     */
    public static int getDataAssetId(MiterixNativeDataAssetType type) {
        return 10 + type.getValue();
    }

    /**
     * Returns the MiterixNativeImageAssetType from the specified asset ID.
     */
    public static MiterixNativeImageAssetType getImageAssetTypeFromId(int assetId) {
        // Inverse of getImageAssetId: ID 5 gives fromValue(2).
        return MiterixNativeImageAssetType.fromValue(assetId - 3);
    }

    /**
     * Returns the MiterixNativeDataAssetType from the specified asset Id.
     */
    public static MiterixNativeDataAssetType getDataAssetTypeFromId(int assetId) {
        // Inverse of getDataAssetId: ID 12 gives fromValue(2).
        return MiterixNativeDataAssetType.fromValue(assetId - 10);
    }
}
