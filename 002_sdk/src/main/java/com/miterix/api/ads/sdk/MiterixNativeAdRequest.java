package com.miterix.api.ads.sdk;

/**
 * Builder-style request: each setter returns this. Defaults are optional title, icon, description
 * and action, with all media modes allowed.
 */
public class MiterixNativeAdRequest extends MiterixAdRequest  {

	//Supported Assets  IDs
	public static final String ASSET_TYPE_ICON = "icon";
	public static final String ASSET_TYPE_TITLE = "title";
    public static final String ASSET_TYPE_DESCRIPTION = "description";
    public static final String ASSET_TYPE_VIDEO = "video";
    public static final String ASSET_TYPE_MAIN_IMAGE = "main_image";
    public static final String ASSET_TYPE_CTA ="CTA";
    public static final String ASSET_TYPE_LINK ="link";
    public static final String ASSET_TYPE_LOGO ="logo";


    // Enum For Native Asset Response
    public enum NativeAssetMode {
        /**
         * Per-asset requirement level, used for the title, icon, description and action assets.
         */
        NOT_AVAILABLE, REQUIRED, OPTIONAL;
    }

    public enum Mode {
        NATIVE_AD_IMAGE_ONLY, NATIVE_AD_VIDEO_ONLY, NATIVE_AD_ALL;
    }
    private boolean isInFeed =  true;


    NativeAssetMode titleMode= NativeAssetMode.OPTIONAL;
    NativeAssetMode iconMode = NativeAssetMode.OPTIONAL;
    NativeAssetMode descriptionMode = NativeAssetMode.OPTIONAL;
    NativeAssetMode actionMode = NativeAssetMode.OPTIONAL;




    /**
     * Defaults: 25 characters for the title, 100 for the description and 25 for the action text.
     * Minimum media sizes of 0 mean no constraint. Video duration is limited to 1 to 60. None of
     * these have setters.
     */
    private int maxTitleLength =25;
    private int maxDescriptionLength =100;
    private int maxActionTextLength=25;
    private int iconMinWidth =0;
    private int iconMinHeight =0;
    private int mainAssetMinWidth =0;
    private int mainAssetMinHeight =0;
    private int videoMinDuration =1;
    private int videoMaxDuration=60;

    private Mode mode = Mode.NATIVE_AD_ALL;

    @Deprecated
    private String facebookSiteId;

	
    /**
     * Creates a new native ad request with a content id.
     * 
     * @param contentId - the content id of the request
     */
    public MiterixNativeAdRequest(String contentId) {
        super(contentId);
    }

    public MiterixNativeAdRequest setIsInFeed(boolean isInFeed) {
        this.isInFeed = isInFeed;
        return this;
    }

    public MiterixNativeAdRequest setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public MiterixNativeAdRequest setTitleAssetMode(NativeAssetMode titleMode) {
        this.titleMode = titleMode;
        return this;
    }

    public MiterixNativeAdRequest setIconAssetMode(NativeAssetMode iconMode) {
        this.iconMode = iconMode;
        return this;
    }

    public MiterixNativeAdRequest setDescriptionAssetMode(NativeAssetMode DescriptionMode) {
        this.descriptionMode = DescriptionMode;
        return this;
    }

    public MiterixNativeAdRequest setActionAssetMode(NativeAssetMode actionMode) {
        this.actionMode = actionMode;
        return this;
    }

    public MiterixNativeAdRequest setIconMinSize(int width, int height) {
        iconMinWidth = width;
        iconMinHeight = height;
        return this;
    }

    public MiterixNativeAdRequest setMainAssetMinSize(int width, int height) {
        mainAssetMinWidth = width;
        mainAssetMinHeight = height;
        return this;
    }

    public boolean isInFeed() {
        return isInFeed;
    }

    public int getMaxTitleLength() {
        return maxTitleLength;
    }

    public NativeAssetMode getTitleAssetMode() {
        return titleMode;
    }

    public NativeAssetMode getIconAssetMode() {
        return iconMode;
    }

    public NativeAssetMode getDescriptionAssetMode() {
        return descriptionMode;
    }

    public NativeAssetMode getActionAssetMode() {
        return actionMode;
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
        // NATIVE_AD_ALL supports both video and images. Each of the other modes excludes one of
        // them.
        return false == mode.equals(Mode.NATIVE_AD_IMAGE_ONLY);
    }

    public boolean supportsImage(){
        return false == mode.equals(Mode.NATIVE_AD_VIDEO_ONLY);
    }

    public Mode getMode() {
        return mode;
    }

    @Deprecated
    public MiterixNativeAdRequest setFacebookSiteId(String facebookSiteId) {
        this.facebookSiteId = facebookSiteId;
        return this;
    }


    @Deprecated
    public String getFbSiteId() {
        return facebookSiteId;
    }
}
