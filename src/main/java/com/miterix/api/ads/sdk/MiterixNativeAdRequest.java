/*
 * Carries the settings for one native ad request: a content id, optional user parameters and
 * keywords, an in-feed flag, a required/optional/not-available level for each text or icon asset,
 * minimum image sizes, and an image/video mode. Every setter stores its value and returns the same
 * instance, so a request is built by chaining calls after the constructor. The getters hand the
 * values back unchanged. supportsVideo and supportsImage are worked out from the mode on each
 * call.
 */
package com.miterix.api.ads.sdk;

import android.text.TextUtils;

/**
 * This class wraps the request parameters.
 */
public class MiterixNativeAdRequest {

    public static String ASSET_TYPE_ICON = "icon";
    public static String ASSET_TYPE_TITLE = "title";
    public static String ASSET_TYPE_DESCRIPTION = "desc";
    public static String ASSET_TYPE_VIDEO = "video";
    public static String ASSET_TYPE_MAIN_IMAGE = "main";


    public static final String ASSET_TYPE_CTA = "CTA";
    public static final String ASSET_TYPE_LINK ="link";
    public static final String ASSET_TYPE_LOGO ="logo";

    @Deprecated
    private String facebookSiteId;



    // Enum to define the level in which an asset is required.
    public enum NativeAssetMode {
        NOT_AVAILABLE,
        REQUIRED,
        OPTIONAL
    }

    /**
     * NATIVE_AD_ALL is the only value for which supportsVideo and supportsImage both return true;
     * each of the other two turns one of them off.
     */
    public enum Mode {
        NATIVE_AD_IMAGE_ONLY, NATIVE_AD_VIDEO_ONLY, NATIVE_AD_ALL;
    }


    private String contentId;

    private MiterixUserConfig userParams;
    private String keywords;
    /**
     * This flag is kept apart from MiterixNativeViewConfig.inFeed; setting one does not change the
     * other.
     */
    private boolean inFeed = true;
    /**
     * Each of the four asset levels starts as OPTIONAL and changes only through its own setter.
     */
    private NativeAssetMode titleAssetMode = NativeAssetMode.OPTIONAL;
    private NativeAssetMode iconAssetMode = NativeAssetMode.OPTIONAL;
    private NativeAssetMode descriptionAssetMode = NativeAssetMode.OPTIONAL;
    private NativeAssetMode actionAssetMode = NativeAssetMode.OPTIONAL;

    /**
     * These limits have no setters, so every request reports 25, 100 and 25 through its getters.
     */
    private int maxTitleLength = 25;
    private int maxDescriptionLength = 100;
    private int maxActionTextLength = 25;

    /**
     * Zero is the starting value for all four sizes. The setters store whatever numbers they are
     * given without checking them.
     */
    private int iconMinWidth = 0;
    private int iconMinHeight = 0;
    private int mainAssetMinWidth = 0;
    private int mainAssetMinHeight = 0;

    /**
     * These two have no setters, so every request reports 1 and 60.
     */
    private int videoMinDuration = 1;
    private int videoMaxDuration = 60;

    /**
     * With this default both supportsVideo and supportsImage return true until setMode is called.
     */
    private Mode mode = Mode.NATIVE_AD_ALL;


    /**
     * Represents a single native ad request.
     */
    public MiterixNativeAdRequest(String contentId) {
        // A null or empty id is still stored; the check below only logs a warning and does not
        // stop construction.
        this.contentId = contentId;

        if (TextUtils.isEmpty(contentId)) {
            Logger.warn("MiterixNativeAdRequest: no content id given");
        }
    }


    /**
     * Returning this lets calls chain, e.g. new
     * MiterixNativeAdRequest(id).setKeywords(k).setMode(Mode.NATIVE_AD_VIDEO_ONLY).
     */
    public MiterixNativeAdRequest setUserParams(MiterixUserConfig userParams) {
        this.userParams = userParams;
        return this;
    }


    public MiterixNativeAdRequest setKeywords(String keywords) {
        this.keywords = keywords;
        return this;
    }


    public MiterixNativeAdRequest setIsInFeed(boolean isInFeed) {
        this.inFeed = isInFeed;
        return this;
    }

    /**
     * A null mode is stored as given; a later supportsVideo or supportsImage call then throws
     * NullPointerException from mode.equals.
     */
    public MiterixNativeAdRequest setMode(Mode mode) {
        this.mode = mode;
        return this;
    }


    public MiterixNativeAdRequest setTitleAssetMode(NativeAssetMode assetMode) {
        this.titleAssetMode = assetMode;
        return this;
    }


    public MiterixNativeAdRequest setIconAssetMode(NativeAssetMode assetMode) {
        this.iconAssetMode = assetMode;
        return this;
    }


    public MiterixNativeAdRequest setDescriptionAssetMode(NativeAssetMode assetMode) {
        this.descriptionAssetMode = assetMode;
        return this;
    }


    public MiterixNativeAdRequest setActionAssetMode(NativeAssetMode assetMode) {
        this.actionAssetMode = assetMode;
        return this;
    }


    /**
     * Width and height are always set together, so changing one means passing the current value of
     * the other.
     */
    public MiterixNativeAdRequest setIconMinSize(int minWidth, int minHeight) {
        this.iconMinWidth = minWidth;
        this.iconMinHeight = minHeight;
        return this;
    }

    public MiterixNativeAdRequest setMainAssetMinSize(int minWidth, int minHeight) {
        this.mainAssetMinWidth = minWidth;
        this.mainAssetMinHeight = minHeight;
        return this;
    }


    public String getContentId() {
        return contentId;
    }

    public MiterixUserConfig getUserParams() {
        return userParams;
    }

    public String getKeywords() {
        return keywords;
    }


    public boolean isInFeed() {
        return inFeed;
    }


    public int getMaxTitleLength() {
        return maxTitleLength;
    }


    public NativeAssetMode getTitleAssetMode() {
        return this.titleAssetMode;
    }


    public NativeAssetMode getIconAssetMode() {
        return this.iconAssetMode;
    }


    public NativeAssetMode getDescriptionAssetMode() {
        return this.descriptionAssetMode;
    }


    public NativeAssetMode getActionAssetMode() {
        return this.actionAssetMode;
    }


    public int getMaxDescriptionLength() {
        return maxDescriptionLength;
    }

    public int getMaxActionTextLength() {
        return maxActionTextLength;
    }

    public int getMainAssetMinWidth() {
        return mainAssetMinWidth;
    }

    public int getMainAssetMinHeight() {
        return mainAssetMinHeight;
    }

    public int getIconMinWidth() {
        return iconMinWidth;
    }

    public int getIconMinHeight() {
        return iconMinHeight;
    }

    public int getVideoMinDuration() {
        return videoMinDuration;
    }

    public int getVideoMaxDuration() {
        return videoMaxDuration;
    }

    public boolean supportsVideo(){
        // NATIVE_AD_IMAGE_ONLY gives false; NATIVE_AD_VIDEO_ONLY and NATIVE_AD_ALL give true.
        return false == mode.equals(Mode.NATIVE_AD_IMAGE_ONLY);
    }

    public boolean supportsImage(){
        // NATIVE_AD_VIDEO_ONLY gives false; NATIVE_AD_IMAGE_ONLY and NATIVE_AD_ALL give true.
        return false == mode.equals(Mode.NATIVE_AD_VIDEO_ONLY);
    }

    public Mode getMode() {
        return mode;
    }


    /**
     * DEPRECATED!!!
     */
    @Deprecated
    public MiterixNativeAdRequest setFacebookSiteId(String siteId) {
        // Within this class the stored id is read only by getFbSiteId.
        this.facebookSiteId = siteId;
        return this;
    }


    /**
     * DEPRECATED!!!
     */
    @Deprecated
    public String getFbSiteId() {
        return facebookSiteId;
    }

}
