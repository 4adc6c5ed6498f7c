package com.miterix.api.ads.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.miterix.api.ads.sdk.ErrorReporter.ErrorEventBuilder;
import com.miterix.api.ads.sdk.ErrorReporter.ErrorParam;
import com.miterix.api.ads.sdk.IAmediaPlayerController.IAPlayerError;
import com.miterix.api.ads.sdk.MiterixNativeAdData.ImageAsset;
import com.miterix.api.ads.sdk.MiterixNativeAdRequest.Mode;
import com.miterix.api.ads.sdk.MiterixNativeAdRequest.NativeAssetMode;
import com.miterix.api.ads.sdk.data.NativeAssetIdGeneration;
import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeImageAssetType;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseAsset;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Native ad built from the server response. The listener gets onAdLoaded only once the ad is ready
 * and all images have loaded; any fatal validation or image failure sets validationFailed, and later
 * image callbacks are then ignored.
 */
class IAelementaryNative extends BaseNativeAd implements MiterixNativeAdData.ImageAssetListener {

    List<ErrorParam> errorParams;
    /**
     * Kept so that later validation reports and the video ready check can refer to it.
     */
    NativeAdResponse adResponse;
    MiterixNativeAdData adData;
    Context context;
    NativeAdapter.NativeAdapterListener adLoadListener;
    IAmediaPlayerController playerController;
    IAmediaPlayerController.Listener playerListener;
    MiterixNativeAdRequest request;
    AdSpotConfig session;
    private boolean imagesLoaded = false;
    /**
     * True at once for non-video responses; for video it becomes true only on the player's
     * Ad_Ready event with status "OK".
     */
    protected boolean playerReady = false;
    private boolean adLoaded = false;
    /**
     * Once true, onAdFailed has already been sent, so image callbacks return early and ready is
     * never reported.
     */
    private boolean validationFailed = false;

    private void markValidationFailed() {
        this.validationFailed = true;
    }

    private boolean isValidationFailed() {
        return validationFailed;
    }

    private enum InvalidAssetReason {
        TEXT_LENGTH_ABOVE_MAX(1), IMAGE_WIDTH_BELOW_MIN(2), IMAGE_HEIGHT_BELOW_MIN(3);

        int value;

        InvalidAssetReason(int reason) {
            this.value = reason;
        }

        int getValue() {
            return value;
        }
    }


    /**
     * Validates the response in a fixed order and stops at the first fatal problem, calling
     * onAdFailed once. Image loading starts only after every check passes.
     */
    @Override
    protected void loadAd(Context context, NativeAdapter.NativeAdapterListener listener, AdSpotConfig session, AdResponse response) {
        this.context = context;
        this.session = session;
        adLoadListener = listener;
        adResponse = (NativeAdResponse) response;

        //Basic validation
        if (null == this.session || null == this.adResponse) {
            Logger.debug("elementary native: config or response is null!");
            adLoadListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
            return;
        }

        request = this.session.nativeAdRequest;

        // adData must exist before any asset check, because every later check reads through it.
        adData = new MiterixNativeAdData("miterix", adResponse);
        // Ads outside a feed are marked as video-started from the start.
        if (!request.isInFeed())
            adData.setVideoStarted(true);

        // validate response
        // verify that the response objects contains at least one asset
        if (false == adData.hasImageAssets()) {
            Logger.debug("elementary native: response does not contain any asset!");
            adLoadListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
            fireError(IAReportError.NATIVE_ERROR_MISSING_PROTOCOL_REQUIRED_FIELD, "param", "assets");
            return;
        }

        // A video ad on a device without video support is rejected here, before any player is
        // created.
        if (request.supportsVideo() && adData.isVideoAd() && !DeviceSupport.isVideoSupported()) {
            Logger.debug("elementary native: response contains video although device is not supporting video ads.");
            adLoadListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
            fireError(IAReportError.NATIVE_ERROR_RECEIVED_VIDEO_BUT_NOT_SUPPORTED);
            return;
        }

        OpenRtbNativeResponseLink link = adData.getNativeLink();
        if (null == link) {
            Logger.debug("elementary native: response does not contain the mandatory link object!");
            adLoadListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
            //ERROR FIRE - missing link object!
            fireError(IAReportError.NATIVE_ERROR_MISSING_PROTOCOL_REQUIRED_FIELD, "param", "link");
            return;
        }

        // A non-real (dummy) link has its URL cleared, so clicks on it fail in tryOpenLink and
        // fall through to the next target. An invalid real URL is only reported and does not fail
        // the load.
        if (link.isReal()) {
            String urlString = link.getUrl();
            // check if link.url exists
            if (TextUtils.isEmpty(link.getUrl())) {
                Logger.debug("elementary native: response does not contain the mandatory url within the link!");
                adLoadListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
                //ERROR FIRE - missing link url!
                fireError(IAReportError.NATIVE_ERROR_MISSING_PROTOCOL_REQUIRED_FIELD, "param", "linkurl");
                return;
            }

            if (!UrlUtils.isValidUrl(this.context, urlString)) {
                //invalid url
                //Fire error
                //an invalid web url is only reported, it does not fail the ad
                fireError(IAReportError.NATIVE_ERROR_INVALID_LINK_WEB_URL, "received_value", urlString);
            } else {
                Logger.debug("elementary native: Found a valid link url! " + urlString);
            }
        } else {
            //dummy link!
            Logger.debug("elementary native: found a dummy link!");
            link.setUrl(null);
        }

        // Publisher-required fields are checked after the link, so a missing link is reported
        // first.
        // Validation can remove optional assets, or drop the video in favour of the main image, so
        // it must run before the player is set up and images are loaded.
        validateRequestFields();

        if (isValidationFailed()) {
            Logger.debug("elementary native: failed validating required request fields");
            adLoadListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
            return;
        }

        // check if this response contains a video ad
        //check if it is a video response;
        if (null != this.adResponse.getVastResponse() && false == request.getMode().equals(MiterixNativeAdRequest.Mode.NATIVE_AD_IMAGE_ONLY))
            initPlayerController();
        else
            //no need for playerController. mark it as loaded
            // With no video there is nothing to wait for, so readiness depends only on the images.
            playerReady = true;

        //start loading the images, the results come back to this object
        // the ad is ready, we can now load the images, pass this object as the callback interface
        adData.loadImages(this);
    }

    private void validateRequestFields() {
        // check title
        validateTitle();

        validateIcon();

        validateDescription();

        validateCta();

        validateMainAssets();
    }

    /**
     * Rules for each text asset: a missing required asset fails validation; a missing optional
     * asset is ignored. Empty or over-length text fails a required asset and removes an optional
     * one. Each case is reported.
     */
    private void validateTitle() {
        // Each validator returns at once after an earlier failure, so only the first failing asset
        // is reported.
        if (isValidationFailed())
            return;

        //Title. If required, it should exist, not be empty and not be too long
        NativeAssetMode titleMode = request.getTitleAssetMode();
        if (isAssetEnabled(titleMode)) {
            //title
            String title = adData.getTitle();
            // null means the asset is absent, while an empty string means it is present with no
            // data. The two lead to different error reports.
            if (null == title) {
                if (isAssetRequired(titleMode)) {
                    //no title even though it is required... fail
                    Logger.debug("validateRequestFields: valid title is missing in response");
                    //fire error
                    fireError(IAReportError.NATIVE_ERROR_MISSING_PUB_REQUIRED_FIELD, "param", "title");
                    markValidationFailed();
                }
            } else {
                //title length
                if (TextUtils.isEmpty(title)) {
                    //title empty
                    Logger.debug("validateRequestFields: received empty title in response");

                    if (isAssetRequired(titleMode))
                        markValidationFailed();
                    else
                        adData.removeTitle();

                    // The error type is chosen after markValidationFailed, so a required asset is
                    // reported as required-invalid and an optional one as optional-invalid.
                    fireError(isValidationFailed() ?
                                    IAReportError.NATIVE_ERROR_INVALID_REQUIRED_ASSET_DATA :
                                    IAReportError.NATIVE_ERROR_INVALID_OPTIONAL_ASSET_DATA,
                            "param", "title", "received_value", "");

                } else if (title.length() > request.getMaxTitleLength()) {
                    Logger.debug("validateRequestFields: title too long: " + request.getMaxTitleLength() + "," + title.length());

                    // An over-length optional title is removed from the ad rather than truncated.
                    if (isAssetRequired(titleMode))
                        markValidationFailed();
                    else {
                        //title is optional. we don't need it
                        adData.removeTitle();
                        Logger.debug("validateRequestFields: title is optional! removing field");
                    }

                    fireError(isValidationFailed() ?
                                    IAReportError.NATIVE_ERROR_MISMATCH_REQUIRED_ASSET_RESPONSE :
                                    IAReportError.NATIVE_ERROR_MISMATCH_OPTIONAL_ASSET_RESPONSE,
                            "param", "title", "required_value", request.getMaxTitleLength(), "received_value", title.length(), "reason", InvalidAssetReason.TEXT_LENGTH_ABOVE_MAX.getValue());
                }
            }

        }
        //else - we don't care! the publisher doesn't support title
    }

    private void validateIcon() {
        if (isValidationFailed())
            return;

        NativeAssetMode iconMode = request.getIconAssetMode();
        if (isAssetEnabled(iconMode)) {
            //icon
            OpenRtbNativeResponseAsset icon = adData.getNativeImageAsset(MiterixNativeImageAssetType.ICON);
            if (null == icon) {
                //icon is missing data
                if (isAssetRequired(iconMode)) {
                    //no icon even though it is required... fail
                    markValidationFailed();
                    Logger.debug("validateRequestFields: icon is missing in response");
                    //fire error
                    fireError(IAReportError.NATIVE_ERROR_MISSING_PUB_REQUIRED_FIELD, "param", "icon");
                }
            } else if (TextUtils.isEmpty(icon.getImg().getUrl())) {
                Logger.debug("validateRequestFields: icon url is empty");
                if (isAssetRequired(iconMode))
                    markValidationFailed();
                else {
                    //icon is optional. we don't need it
                    adData.removeImageAsset(MiterixNativeImageAssetType.ICON);
                }

                fireError(isValidationFailed() ?
                                IAReportError.NATIVE_ERROR_INVALID_REQUIRED_ASSET_DATA :
                                IAReportError.NATIVE_ERROR_INVALID_OPTIONAL_ASSET_DATA,
                        "param", "icon", "received_value", "");
            }
        }
        //else - we don't care! the publisher doesn't support icon
    }

    private void validateDescription() {
        if (isValidationFailed())
            return;

        //Description. If required, it should exist, not be empty and not be too long
        NativeAssetMode descMode = request.getDescriptionAssetMode();
        if (isAssetEnabled(descMode)) {
            //description
            String desc = adData.getDataAssetValue(MiterixNativeDataAssetType.DESCRIPTION);
            if (null == desc) {
                //description is missing
                if (isAssetRequired(descMode)) {
                    //no description even though it is required... fail
                    Logger.debug("validateRequestFields: valid description is missing in response");
                    //fire error
                    fireError(IAReportError.NATIVE_ERROR_MISSING_PUB_REQUIRED_FIELD, "param", "description");
                    markValidationFailed();
                }
            } else if (TextUtils.isEmpty(desc)) {
                //description is missing data
                Logger.debug("validateRequestFields: received empty description is in response");

                if (isAssetRequired(descMode))
                    markValidationFailed();
                else {
                    //description is optional. we don't need it
                    adData.removeDataAsset(MiterixNativeDataAssetType.DESCRIPTION);
                }

                fireError(isValidationFailed() ?
                                IAReportError.NATIVE_ERROR_INVALID_REQUIRED_ASSET_DATA :
                                IAReportError.NATIVE_ERROR_INVALID_OPTIONAL_ASSET_DATA,
                        "param", "description", "received_value", "");
            } else if (desc.length() > request.getMaxDescriptionLength()) {
                //description too long
                Logger.debug("validateRequestFields: description too long: " + request.getMaxDescriptionLength() + "," + desc.length());

                if (isAssetRequired(descMode))
                    markValidationFailed();
                else {
                    //description is optional. we don't need it
                    adData.removeDataAsset(MiterixNativeDataAssetType.DESCRIPTION);
                }

                fireError(isValidationFailed() ? IAReportError.NATIVE_ERROR_MISMATCH_REQUIRED_ASSET_RESPONSE : IAReportError.NATIVE_ERROR_MISMATCH_OPTIONAL_ASSET_RESPONSE, "param", "description", "required_value", request.getMaxDescriptionLength(), "received_value", desc.length(), "reason", InvalidAssetReason.TEXT_LENGTH_ABOVE_MAX.getValue());
            }
        }
        //else - we don't care! the publisher doesn't support description
    }

    private void validateCta() {
        if (isValidationFailed())
            return;

        //Call to action text
        //Action. CTA. If required, it should exist, not be empty and not be too long
        NativeAssetMode ctaTextMode = request.getActionAssetMode();
        if (isAssetEnabled(ctaTextMode)) {
            String ctaText = adData.getDataAssetValue(MiterixNativeDataAssetType.CTA_TEXT);
            if (null == ctaText) {
                //ctatext is missing
                if (isAssetRequired(ctaTextMode)) {
                    //no cta even though it is required... fail
                    Logger.debug("validateRequestFields: valid CTA is missing in response");
                    markValidationFailed();
                    //fire error
                    fireError(IAReportError.NATIVE_ERROR_MISSING_PUB_REQUIRED_FIELD, "param", "CTA");
                }
            } else {
                //cta text is missing data
                if (TextUtils.isEmpty(ctaText)) {
                    //cta is optional. we don't need it
                    if (isAssetRequired(ctaTextMode))
                        markValidationFailed();
                    else
                        adData.removeDataAsset(MiterixNativeDataAssetType.CTA_TEXT);

                    Logger.debug("validateRequestFields: received empty cta is in response");
                    fireError(isValidationFailed() ?
                                    IAReportError.NATIVE_ERROR_INVALID_REQUIRED_ASSET_DATA :
                                    IAReportError.NATIVE_ERROR_INVALID_OPTIONAL_ASSET_DATA,
                            "param", "CTA", "received_value", "");
                } else if (ctaText.length() > request.getMaxActionTextLength()) {
                    Logger.debug("validateRequestFields: cta too long: " + request.getMaxActionTextLength() + "," + ctaText.length());
                    //cta text too long
                    if (isAssetRequired(ctaTextMode))
                        markValidationFailed();
                    else
                        adData.removeDataAsset(MiterixNativeDataAssetType.CTA_TEXT);

                    fireError(isValidationFailed() ? IAReportError.NATIVE_ERROR_MISMATCH_REQUIRED_ASSET_RESPONSE : IAReportError.NATIVE_ERROR_MISMATCH_OPTIONAL_ASSET_RESPONSE, "param", "CTA", "required_value", request.getMaxActionTextLength(), "received_value", ctaText.length(), "reason", InvalidAssetReason.TEXT_LENGTH_ABOVE_MAX.getValue());
                }
            }
        }
        //else - we don't care! the publisher doesn't support cta
    }

    private void validateMainAssets() {
        if (isValidationFailed())
            return;

        //Main. Required for static. Optional for video. Check image exists and corresponding url
        Mode mode = request.getMode();
        boolean responseHasVideo = null != adResponse.getVastResponse();
        if (mode.equals(Mode.NATIVE_AD_VIDEO_ONLY)) {
            //we only support video. if there's no video we fail
            if (!responseHasVideo) {
                markValidationFailed();
                Logger.debug("validateRequestFields: only video ads are supported, but we did not receive a video from the server!");
                //fire error
                fireError(IAReportError.NATIVE_ERROR_MISSING_PUB_REQUIRED_FIELD, "param", "video");
            }
            return;
        }

        //no point in checking for main image if the response has a video
        if (mode.equals(Mode.NATIVE_AD_ALL) && responseHasVideo)
            return;

        OpenRtbNativeResponseAsset mainImage = adData.getNativeImageAsset(MiterixNativeImageAssetType.LARGE_MAIN);
        if (null == mainImage) {
            //mainImage is missing
            Logger.debug("validateRequestFields: both video and main image are missing in response. At least one must be available");
            markValidationFailed();
            //fire error
            fireError(IAReportError.NATIVE_ERROR_MISSING_PUB_REQUIRED_FIELD, "param", "main_image");
        } else if (false == mainImage.hasValidImage()) {
            Logger.debug("validateRequestFields: main image url is empty");
            markValidationFailed();
            //fire error
            fireError(IAReportError.NATIVE_ERROR_INVALID_REQUIRED_ASSET_DATA, "param", "main_image", "received_value", mainImage.getImageUrl());
        } else if (responseHasVideo) {
            //we have both a video and an image; drop the video
            adResponse.setVastResponse((VastAdData) null);
            adData.removeVideoAssetVast();
        }
    }

    private boolean isAssetEnabled(NativeAssetMode mode) {
        return !NativeAssetMode.NOT_AVAILABLE.equals(mode);
    }

    private boolean isAssetRequired(NativeAssetMode assetMode) {
        return NativeAssetMode.REQUIRED.equals(assetMode);
    }

    /**
     * Every validation and load error is sent as an error event tied to this session and response,
     * and also written to the debug log.
     */
    private void fireError(IAReportError errorNum, Object... params) {

        ErrorEventBuilder builder = new ErrorEventBuilder(context, errorNum, session, adResponse);

        if (null != params)
            builder.addParams(params);

        builder.send();

        Logger.debug("validation failed: firing error: (" + errorNum + "), " + Arrays.toString(params));
    }


    @Override
    protected void onInvalidate() {

        //release the private playerController
        Logger.debug(this + " IElementaryNative: onInvalidate called");
        // The listener is removed before the references are dropped, so later player events cannot
        // reach this invalidated object.
        if (null != playerController) {
            this.playerController.removeListener(this.playerListener);
            this.playerController = null;
            this.playerListener = null;
        }

        if (null != adData) {
            adData.releaseImages();

            //destroy the ad if it was not yet loaded
            if (!adLoaded) {
                Logger.debug("elementary native: onInvalidate - destroying ad data");
                adData.destroy();
            } else {
                Logger.debug("elementary native: onInvalidate - ad is already loaded. ignoring");
            }
        }

        adData = null;
    }

    /**
     * Create a new player and set it up for handling the video part of the Native ad.
     */
    private void initPlayerController() {

        playerController = new IAmediaPlayerController(context, session);

        //create an event listener
        createPlayerListener();
        playerController.addListener(playerListener);

        // create a player controller and pass it to the ad data object which will hold it
        adData.setPlayerController(playerController);
        adData.setAutoPlayEnabled(false);

        //start preloading the video file.
        playerController.loadVideo(adResponse.getVastResponse());
    }

    private void createPlayerListener() {
        if (null == this.playerListener) {
            this.playerListener = new IAmediaPlayerController.Listener() {

                @Override
                public void onPlayerControllerEvent(IAplayerControllerEvent playerEvent) {

                    // The player becoming ready counts only when the response status is "OK"; any
                    // other status leaves playerReady false, so tryLoadAd never fires onAdLoaded.
                    if (playerEvent.equals(IAplayerControllerEvent.Ad_Ready) && "OK".equals(adResponse.getStatus())) {
                        playerReady = true;
                        tryLoadAd();
                    } else if (playerEvent.equals(IAplayerControllerEvent.Ad_Completed)) {
                        adLoadListener.onAdCompleted(adData);
                    } else if (playerEvent.equals(IAplayerControllerEvent.Impression)) {
                        //notify the developer the ad was displayed
                        adLoadListener.onAdImpression(adData);
                    }
                }

                @Override
                public void onPlayerControllerError(IAPlayerError playerError) {

                    // fail the ad only for errors which are not buffering related.
                    if (!playerError.equals(IAPlayerError.ERROR_BUFFER_TIMEOUT) &&
                            !playerError.equals(IAPlayerError.ERROR_PRE_BUFFER_TIMEOUT) &&
                            !playerError.equals(IAPlayerError.ERROR_FAILED_PLAYING_MEDIA_FILE)) {
                        adLoadListener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
                    }

                    // report every player error
                    new ErrorEventBuilder(context, IAReportError.fromPlayerError(playerError), session, adResponse).addParams(playerError.getDescription()).send();
                }
            };
        }
    }

    @Override
    void setupClickListeners(View parentView, final Map<View, OpenRtbNativeResponseAsset> assetMap) {

        if (null != assetMap) {
            for (final View clickable : assetMap.keySet()) {
                clickable.setOnClickListener(new View.OnClickListener() {
                    // errorParams is recreated on every click so that addFailure and addSuccess
                    // collect results only for this click. It is set back to null after a report
                    // is sent, and left empty when nothing failed.
                    public void onClick(View v) {
                        //clear the list of failed parameter
                        errorParams = new ArrayList<ErrorParam>();

                        //try to handle the click
                        boolean handled = handleClick(v.getContext(), assetMap.get(clickable));

                        //check for errors
                        if (!errorParams.isEmpty()) {
                            //at least one click failed. we want to fire an error
                            ErrorEventBuilder errorBuilder = new ErrorEventBuilder(context, handled ? IAReportError.NATIVE_ERROR_SOME_INVALID_URLS_FOR_PROCESSED_CLICK : IAReportError.NATIVE_ERROR_NO_VALID_URLS_FOR_CLICK, session, adResponse);
                            for (ErrorParam error : errorParams)
                                errorBuilder.addParams(error);

                            errorBuilder.send();

                            //we finished, clear the list
                            errorParams = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * Tries the targets in order: the VAST click URL, then the clicked asset's link (and its
     * fallback), then the ad's main link (and its fallback). Returns true at the first one that
     * opens. Returns false if adData was already released or nothing opened.
     * Click priority: the VAST click url first, then the clicked asset's link, then the main
     * native link. onAdClicked fires only when some url actually opened.
     */
    protected boolean handleClick(Context context, OpenRtbNativeResponseAsset asset) {
        boolean handled = false;

        if (null == adData) return handled;

        //handle vast click url if exist first
        //check if this is a video ad, and if so - try to open the video click url
        String videoClickUrl = adData.getVastClickUrl();
        if (!TextUtils.isEmpty(videoClickUrl)) {
            if (UrlUtils.openUrl(context, videoClickUrl)) {
                Logger.debug("Native onViewClicked: opened VAST click url");
                adLoadListener.onAdClicked();
                IAmediaPlayerController playerController = adData.getPlayerController();
                if (playerController != null) {
                    // Tracking code 14 is passed to the player's event tracking after the video
                    // click URL opens.
                    playerController.trackEvents(new int[]{14});
                }
                handled = true;
                return handled;
            } else {
                Logger.debug("Native onViewClicked: could not open VAST click url");
                addFailure("video", videoClickUrl);
            }
        } else {
            Logger.debug("Native onViewClicked: did not find VAST click url");
        }

        // it's enough that one of these will work
        //no video or video click url didn't work. try the asset's click url
        if (null != asset) {
            OpenRtbNativeResponseLink assetLink = asset.getLink();
            if (null != assetLink) {
                String assetName = getAssetType(asset);
                boolean assetLinkOpened = tryOpenLink(context, assetLink, assetName);
                if (assetLinkOpened) {
                    Logger.debug("Native onViewClicked: opened asset related link");

                    // If the asset link has no trackers, the main link's trackers are sent
                    // instead, so the click is still counted.
                    boolean assetLinkTracked = adData.sendClickTrackers(assetLink);
                    if (!assetLinkTracked) {
                        Logger.debug("Native onViewClicked: could not track asset link. Tracking main link");
                        // fall back to tracking the main link
                        //this asset doesn't have trackers. Use the main link's trackers (not fallbacks!)
                        OpenRtbNativeResponseLink nativeLink = adData.getNativeLink();
                        adData.sendClickTrackers(nativeLink);
                    }

                    adLoadListener.onAdClicked();
                    handled = true;
                    return handled;
                } else {
                    Logger.debug("Native onViewClicked: could not open asset related link");
                }
            } else {
                Logger.debug("Native onViewClicked: could not find asset specific link");
            }

        }

        //asset is no good so use the ad's main url
        OpenRtbNativeResponseLink link = adData.getNativeLink();
        if (null != link) {
            boolean nativeUrlOpened = tryOpenLink(context, link, "link");
            if (nativeUrlOpened) {
                Logger.debug("Native onViewClicked: opened main native link");

                adData.sendClickTrackers(link);

                adLoadListener.onAdClicked();
                handled = true;
                return handled;
            } else {
                Logger.debug("Native onViewClicked: could not open main native link. Nothing was opened! report");
            }

        }

        return handled;
    }


    private void addFailure(String param, String receivedValue) {
        if (null != errorParams) {
            errorParams.add(new ErrorParam().put("param", param + "_fail").put("received_value", receivedValue));
        }
    }

    /**
     * A success entry is only useful next to a failure, so it is recorded only when the list
     * already holds at least one failure.
     */
    private void addSuccess(String param, String receivedValue) {
        if (null != errorParams && errorParams.size() > 0) {
            //add success only if one error was already found.
            errorParams.add(new ErrorParam().put("param", param + "_success").put("received_value", receivedValue));
        }
    }

    /**
     * Try to open the OpenRTB link, falling back to its fallback url
     *
     * Returns true only if the url or its fallback was actually opened. Opening is a side effect
     * of this check, and an empty primary url never tries the fallback.
     * @return true if was opened
     */
    private boolean tryOpenLink(Context context, OpenRtbNativeResponseLink link, String assetName) {
        // Opens the link's URL, and if that fails, its fallback. Failures, and any success that
        // follows a failure, are recorded for the click report. An empty main URL returns false
        // without trying the fallback.
        boolean opened = false;
        String urlString = link.getUrl();
        if (!TextUtils.isEmpty(urlString)) {
            //try the main link
            opened = UrlUtils.openUrl(context, urlString);
            if (!opened) {
                addFailure(assetName, urlString);
                //try the fallback url
                String fallback = link.getFallback();
                // An empty fallback ends the attempt here, so no "_fallback" failure is recorded
                // for it.
                if (!TextUtils.isEmpty(fallback)) {
                    opened = UrlUtils.openUrl(context, fallback);
                    if (opened) {
                        Logger.debug("Native onViewClicked: fallback link opened! - '" + fallback + "'");
                        addSuccess(assetName + "_fallback", fallback);
                        return opened;
                    }
                } else {
                    return opened;
                }
                addFailure(assetName + "_fallback", fallback);
            } else {
                addSuccess(assetName, urlString);
            }
        }

        return opened;
    }

    @Override
    public void onAllImagesDone() {
        //ignore last download if failure detected
        // Images finishing after a validation failure leave imagesLoaded false, so onAdLoaded can
        // never follow onAdFailed.
        if (isValidationFailed()) {
            Logger.debug("elementary native: onAllImagesLoaded: failedToLoad");
        } else {
            imagesLoaded = true;
            tryLoadAd();
        }
    }

    @Override
    public void onImageLoaded(ImageAsset imageAsset) {
        //we may get here after validation has failed. don't bother handling the image
        if (isValidationFailed())
            return;

        if (null == imageAsset) {
            return;
        }

        // try to get a bitmap
        // An image that loaded without a bitmap is handled as a failed load.
        if (imageAsset.getBitmap() == null) {
            //no bitmap. handle it as a failed image
            onImageFailed(imageAsset);
            return;
        }

        //we do have an image. validate it more
        // retrieve the width and height of the image.
        int imageWidth = imageAsset.getBitmap().getWidth();
        int imageHeight = imageAsset.getBitmap().getHeight();
        OpenRtbNativeResponseAsset asset = imageAsset.getAsset();
        // if a valid asset was passed
        if (null != asset) {
            int assetId = asset.getId();
            MiterixNativeImageAssetType type = NativeAssetIdGeneration.getImageAssetTypeFromId(assetId);
            //validate image
            boolean heightMismatch = false;
            boolean widthMismatch = false;
            if (MiterixNativeImageAssetType.ICON == type) {
                // Minimum sizes are compared with the decoded bitmap. For example, a minimum
                // height of 50 and a bitmap height of 40 gives a height mismatch, reported with
                // reason 3.
                heightMismatch = request.getIconMinHeight() > imageHeight;
                widthMismatch = request.getIconMinWidth() > imageWidth;
                // An icon smaller than the requested minimum in either dimension fails the ad
                // when the icon is required; otherwise only that image is dropped. For
                // example, min 50x50 and got 40x60 counts as too small.
                if (heightMismatch || widthMismatch) {
                    //icon is too small. fail it.
                    if (MiterixNativeAdRequest.NativeAssetMode.REQUIRED.equals(request.getIconAssetMode())) {
                        //no icon even though it is required... fail
                        markValidationFailed();
                        //fire error
                        adLoadListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
                    } else {
                        //icon is optional. we don't need it
                        adData.removeLoadedImage(imageAsset);
                    }

                    ErrorEventBuilder reportBuilder = new ErrorEventBuilder(context, isValidationFailed() ? IAReportError.NATIVE_ERROR_MISMATCH_REQUIRED_ASSET_RESPONSE : IAReportError.NATIVE_ERROR_MISMATCH_OPTIONAL_ASSET_RESPONSE, session, adResponse);
                    if (heightMismatch)
                        reportBuilder.addParams("param", "icon", "required_value", request.getIconMinHeight(), "received_value", imageHeight, "reason", InvalidAssetReason.IMAGE_HEIGHT_BELOW_MIN.getValue());

                    if (widthMismatch)
                        reportBuilder.addParams("param", "icon", "required_value", request.getIconMinWidth(), "received_value", imageWidth, "reason", InvalidAssetReason.IMAGE_WIDTH_BELOW_MIN.getValue());

                    reportBuilder.send();
                }
            } else if (MiterixNativeImageAssetType.LARGE_MAIN == type) {
                //main image
                heightMismatch = request.getMainAssetMinHeight() > imageHeight;
                widthMismatch = request.getMainAssetMinWidth() > imageWidth;

                if (heightMismatch || widthMismatch) {
                    //main image is too small. fail it.
                    // An undersized main image is fatal only for static ads; a video ad simply
                    // drops it.
                    if (request.supportsImage() && !adData.isVideoAd()) {
                        //no image even though we need one for non-video ads. fail
                        markValidationFailed();
                        //fire error
                        adLoadListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
                    } else {
                        //do not use that image in case of video ad.
                        adData.removeLoadedImage(imageAsset);
                    }

                    ErrorEventBuilder reportBuilder = new ErrorEventBuilder(context, isValidationFailed() ? IAReportError.NATIVE_ERROR_MISMATCH_REQUIRED_ASSET_RESPONSE : IAReportError.NATIVE_ERROR_MISMATCH_OPTIONAL_ASSET_RESPONSE, session, adResponse);

                    if (heightMismatch)
                        reportBuilder.addParams("param", "main_image", "required_value", request.getMainAssetMinHeight(), "received_value", imageHeight, "reason", InvalidAssetReason.IMAGE_HEIGHT_BELOW_MIN.getValue());

                    if (widthMismatch)
                        reportBuilder.addParams("param", "main_image", "required_value", request.getMainAssetMinWidth(), "received_value", imageWidth, "reason", InvalidAssetReason.IMAGE_WIDTH_BELOW_MIN.getValue());

                    reportBuilder.send();
                }
            }
        }
    }

    /**
     * Icon and main image failures only. A failure is fatal when the publisher required the asset,
     * or for a static ad's main image. If only the response marks the asset required (1), it is
     * reported without failing.
     */
    @Override
    public void onImageFailed(ImageAsset imageAsset) {
        //we may get here after validation has failed. don't bother handling the image
        if (isValidationFailed())
            return;

        if (null == imageAsset) {
            //so... what type of image was it?
            return;
        }

        OpenRtbNativeResponseAsset asset = imageAsset.getAsset();
        if (null != asset) {
            int assetId = asset.getId();
            MiterixNativeImageAssetType type = NativeAssetIdGeneration.getImageAssetTypeFromId(assetId);
            // only icon and main image failures are handled here
            if (MiterixNativeImageAssetType.ICON == type) {
                if (request.getIconAssetMode() == MiterixNativeAdRequest.NativeAssetMode.REQUIRED) {
                    //icon is required by the mode
                    reportImageFailure("icon", true, imageAsset.getImageUrl());
                } else if (null != asset.getRequired() && asset.getRequired() == 1) {
                    //icon is marked as required by the asset
                    reportImageFailure("icon", false, imageAsset.getImageUrl());
                }
            } else if (MiterixNativeImageAssetType.LARGE_MAIN == type) {
                if (!adData.isVideoAd()) {
                    //this is not a video ad, so we require an image
                    reportImageFailure("main_image", true, imageAsset.getImageUrl());
                } else if (asset.getRequired() != null && asset.getRequired() == 1) {
                    //not required by mode, but marked as required by the asset.
                    reportImageFailure("main_image", false, imageAsset.getImageUrl());
                }
            }
        }
    }

    private void reportImageFailure(String paramName, boolean requiredByMode, String url) {
        Logger.debug("elementary native: failed to load image type: " + paramName);
        // Only a failure required by the mode fails the ad; the rest are only reported.
        if (requiredByMode) {
            markValidationFailed();
            adLoadListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
        }

        //if we didn't fail the ad we at least need to report an error
        fireError(IAReportError.NATIVE_ERROR_FAILED_LOAD_ASSET, "param", paramName, "received_value", url);
    }

    /**
     * Called from both the image path and the player path; onAdLoaded needs both flags, whichever
     * event arrives last.
     */
    private void tryLoadAd() {
        Logger.debug("elementary native: try to load ad called");

        // Readiness gate: onAdLoaded fires only once both the player and all images are ready, and
        // adLoaded keeps it from firing a second time when both callbacks arrive.
        if (playerReady && imagesLoaded && !adLoaded && null != adData) {
            adLoaded = true;
            Logger.debug("elementary native: both player and images are ready. Firing onAdLoaded");
            adLoadListener.onAdLoaded(adData);

            //report that the video is ready on the client
            // The ready-on-client event is dispatched only for video ads, after onAdLoaded.
            if (null != adData && adData.isVideoAd()) {
                // The ready-on-client report is best effort; any exception while building it is
                // swallowed so it cannot affect an ad that has already loaded.
                try {
                    ErrorEventBuilder builder = new ErrorEventBuilder(context, IAReportEvent.VAST_EVENT_READY_ON_CLIENT, session, adResponse);

                    VastAdData response = adResponse.getVastResponse();
                    if (null != response) {
                        String mime;
                        IAvastMediaFile file;
                        // Only the first media file of the VAST response is reported, with "na"
                        // standing in for a missing MIME type.
                        file = response.getMediaFile(0);
                        if (null != file) {
                            mime = TextUtils.isEmpty(file.getMimeType()) ? "na" : file.getMimeType();
                            builder.addParams(new ErrorParam().put("url", file.getUrl()).put("bitrate", file.getBitrate()).put("mime", mime).put("delivery", file.getDelivery()));
                        }

                    }

                    builder.send();
                } catch (Exception z) {
                    /* fail silently */
                }
            }

        }
    }

    /**
     * Gives the name used in click error reports. Title is checked first, then image type by ID;
     * anything else is treated as a data asset. Unmatched types become "unknown".
     */
    private String getAssetType(OpenRtbNativeResponseAsset asset) {
        if (null != asset.getTitle())
            return "title";

        if (null != asset.getImg()) {
            //we have an image. which one?
            MiterixNativeImageAssetType type = NativeAssetIdGeneration.getImageAssetTypeFromId(asset.getId());
            if (type.equals(MiterixNativeImageAssetType.ICON))
                return "icon";

            if (type.equals(MiterixNativeImageAssetType.LOGO))
                return "logo";

            if (type.equals(MiterixNativeImageAssetType.LARGE_MAIN))
                return "main_image";

            return "unknown";
        }

        //it has to be a data asset. which one?
        MiterixNativeDataAssetType dataType = NativeAssetIdGeneration.getDataAssetTypeFromId(asset.getId());
        if (dataType.equals(MiterixNativeDataAssetType.DESCRIPTION))
            return "description";

        if (dataType.equals(MiterixNativeDataAssetType.CTA_TEXT))
            return "CTA";

        return "unknown";
    }

    @Override
    void showCta() {
        // The CTA goes through the same click chain; if there is no CTA asset, the chain falls
        // back to the VAST URL and the main link.
        OpenRtbNativeResponseAsset ctaAsset = adData.getNativeDataAsset(MiterixNativeDataAssetType.CTA_TEXT);
        handleClick(context, ctaAsset);
    }


}
