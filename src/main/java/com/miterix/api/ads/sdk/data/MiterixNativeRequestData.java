package com.miterix.api.ads.sdk.data;

import com.miterix.api.ads.sdk.data.types.MiterixCreativeType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeAdUnitId;
import com.miterix.api.ads.sdk.data.types.MiterixNativeLayoutType;
import com.miterix.api.ads.sdk.data.types.MiterixSupportedApis;

import java.util.ArrayList;
import java.util.List;

public class MiterixNativeRequestData {
    /**
     * blockedCreatives and supportedApis stay null until the first add or set, so their getters
     * may return null; assets has no setter and is never null.
     */
    private List<MiterixCreativeType> blockedCreatives;
    private List<MiterixSupportedApis> supportedApis;
    private MiterixNativeLayoutType layoutType;
    private MiterixNativeAdUnitId adUnitId;
    /**
     * Both stay null until set, since the setters box into Integer.
     */
    private Integer numPlacements;
    private Integer sequence;
    private List<MiterixNativeAsset> assets = new ArrayList<MiterixNativeAsset>();

    /**
     * Adds a creative type to the list of blocked creatives
     */
    public MiterixNativeRequestData addBlockedCreativeType(MiterixCreativeType creativeType) {
        // The list is created on first add, so requests that block nothing send no list.
        if (blockedCreatives == null) {
            blockedCreatives = new ArrayList<MiterixCreativeType>();
        }

        blockedCreatives.add(creativeType);
        return this;
    }

    /**
     * Sets the list of blocked creatives
     */
    public MiterixNativeRequestData setBlockedCreatives(List<MiterixCreativeType> blockedCreatives) {
        // The caller's list is kept by reference: later addBlockedCreativeType calls modify it, a
        // fixed-size list such as Arrays.asList makes them throw, and null restores the lazy
        // state.
        this.blockedCreatives = blockedCreatives;
        return this;
    }

    /**
     * Adds a supported api to the list of supported apis
     */
    public MiterixNativeRequestData addSupportedApi(MiterixSupportedApis api) {
        if (supportedApis == null) {
            supportedApis = new ArrayList<MiterixSupportedApis>();
        }

        supportedApis.add(api);
        return this;
    }

    public MiterixNativeRequestData setSupportedApis(List<MiterixSupportedApis> apis) {
        // Same by-reference rule as setBlockedCreatives, applying to addSupportedApi.
        supportedApis = apis;
        return this;
    }

    /**
     * Sets the layout type
     */
    public MiterixNativeRequestData setLayoutType(MiterixNativeLayoutType newLayoutType) {
        layoutType = newLayoutType;
        return this;
    }

    /**
     * Sets the adunit type
     */
    public MiterixNativeRequestData setAdUnitId(MiterixNativeAdUnitId newAdUnitId) {
        this.adUnitId = newAdUnitId;
        return this;
    }

    /**
     * Sets the number of placements
     */
    public MiterixNativeRequestData setNumPlacements(int numPlacements) {
        this.numPlacements = numPlacements;
        return this;
    }

    /**
     * Sets the sequence
     */
    public MiterixNativeRequestData setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    /**
     * Adds an asset to the list of assets
     * This is the place where you can set your preferences, for asset types like Title, Image and Data
     */
    public MiterixNativeRequestData addAsset(MiterixNativeAsset asset) {
        // Nulls and duplicates are accepted; two assets of the same kind end up with the same
        // getId.
        assets.add(asset);
        return this;
    }

    public List<MiterixCreativeType> getBlockedCreatives() {
        return this.blockedCreatives;
    }

    public List<MiterixSupportedApis> getSupportedApis() {
        return supportedApis;
    }

    public MiterixNativeLayoutType getLayoutType() {
        return this.layoutType;
    }

    public MiterixNativeAdUnitId getAdUnitId() {
        return adUnitId;
    }

    public Integer getNumPlacements() {
        return this.numPlacements;
    }

    public Integer getSequence() {
        return sequence;
    }

    public List<MiterixNativeAsset> getAssets() {
        // Returns the live list, so caller edits change the request.
        return assets;
    }
}
