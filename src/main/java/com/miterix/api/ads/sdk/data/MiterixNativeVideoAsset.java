/*
 * Describes a native video asset by its duration and bitrate bounds, with chainable setters. It
 * also holds static lists of accepted MIME types and video protocols that all instances share.
 */
package com.miterix.api.ads.sdk.data;

import com.miterix.api.ads.sdk.data.types.MiterixVideoProtocolType;

import java.util.ArrayList;
import java.util.List;

public class MiterixNativeVideoAsset extends MiterixNativeAsset {
    private static List<String> supportedMimeTypes = new ArrayList<String>();
    /**
     * Duration bounds default to 5 and 60; bitrate bounds stay null until set.
     */
    private Integer minDuration = 5;
    private Integer maxDuration = 60;
    private Integer minBitrate;
    private Integer maxBitrate;
    private static List<MiterixVideoProtocolType> supportedProtocols = new ArrayList<MiterixVideoProtocolType>();

    public MiterixNativeVideoAsset(boolean required) {
        super(required);
    }

    /**
     * Sets the minimum duration
     */
    public MiterixNativeVideoAsset setMinDuration(Integer minDuration) {
        // The argument is an Integer, so null is stored as given and replaces the default.
        this.minDuration = minDuration;
        return this;
    }

    /**
     * Sets the maximum duration
     */
    public MiterixNativeVideoAsset setMaxDuration(Integer maxDuration) {
        this.maxDuration = maxDuration;
        return this;
    }

    /**
     * sets the minimum bitrate
     */
    public MiterixNativeVideoAsset setMinBitrate(Integer minBitrate) {
        this.minBitrate = minBitrate;
        return this;
    }

    /**
     * Sets the maximum bitrate
     */
    public MiterixNativeVideoAsset setMaxBitrate(Integer maxBitrate) {
        this.maxBitrate = maxBitrate;
        return this;
    }

    public static List<String> getSupportedMimeTypes() {
        // Filled only on the first call; later calls return the same static list, including any
        // entries callers added.
        if (supportedMimeTypes.size() == 0) {
            supportedMimeTypes.add("video/mp4");
            supportedMimeTypes.add("video/webm");
            supportedMimeTypes.add("video/3gpp");
        }
        return supportedMimeTypes;
    }

    public static List<MiterixVideoProtocolType> getSupportedProtocols() {
        // Filled the same way, with the two VAST 2.0 protocol values, on the first call only.
        if (supportedProtocols.size() == 0) {
            supportedProtocols.add(MiterixVideoProtocolType.VAST_2_0);
            supportedProtocols.add(MiterixVideoProtocolType.VAST_2_0_WRAPPER);
        }
        return supportedProtocols;
    }

    public Integer getMinDuration() {
        return this.minDuration;
    }

    public Integer getMaxDuration() {
        return this.maxDuration;
    }

    public Integer getMinBitrate() {
        return this.minBitrate;
    }

    public Integer getMaxBitrate() {
        return this.maxBitrate;
    }

    @Override
    public int getId() {
        // Every video asset gets the same id, 2, whatever its bounds.
        return NativeAssetIdGeneration.getVideoAssetId();
    }
}
