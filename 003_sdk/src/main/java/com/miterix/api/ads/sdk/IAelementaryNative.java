package com.miterix.api.ads.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;

import com.miterix.api.ads.sdk.MiterixNativeAdRequest.NativeAssetMode;
import com.miterix.api.ads.sdk.data.NativeAssetIdGeneration;
import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeImageAssetType;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseAsset;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseLink;

import java.util.Map;
import java.util.Set;

/**
 * Native ad built from the server response. The listener gets onAdLoaded only once the ad is ready
 * and all images have loaded; any fatal validation or image failure sets failedToLoad, and later
 * image callbacks are then ignored.
 */
class IAelementaryNative extends NativeAdBase  implements MiterixNativeAdData.ImageLoadListener {

    /**
     * Kept so that later validation reports and the video ready check can refer to it.
     */
    AdResponse response;
    Context context;
    AdSpotConfig adConfig;
    NativeAdListener adListener;
    MiterixNativeAdData adData;
    /**
     * Set by onAllImagesLoaded; one of the two conditions in tryNotifyReady.
     */
    private boolean allImagesLoaded = false;
    /**
     * True at once for non-video responses; for video it becomes true only on the player's
     * Ad_Ready event with status "OK".
     */
    protected boolean adReady = false;
    /**
     * Once true, onAdFailed has already been sent, so image callbacks return early and ready is
     * never reported.
     */
    private boolean failedToLoad = false;


    /**
     * Validates the response in a fixed order and stops at the first fatal problem, calling
     * onAdFailed once. Image loading starts only after every check passes.
     */
    @Override
    protected final void loadAd(Context context, NativeAdListener listener, AdSpotConfig config, AdServerResponse serverResponse) {
        this.context = context;
        this.adConfig = config;
        this.adListener = listener;
        this.response = (AdResponse) serverResponse;

        //Basic validation
        if (adConfig == null || this.response == null) {
            Logger.debug("elementary native: config or response is null!");
            adListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
            return;
        }

        // adData must exist before any asset check, because every later check reads through it.
        adData = new MiterixNativeAdData("miterix", this.response);
        if (!adConfig.nativeAdRequest.isInFeed()) {
            adData.setStandalone(true);
        }

        // verify that the response objects contains at least one asset
        if (!adData.hasAssets()) {
            Logger.debug("elementary native: response does not contain any asset!");
            adListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
            reportValidationError("MissingProtoRequiredField", "assets");
            return;
        }
        // A video ad on a device without video support is rejected here, before any player is
        // created.
        if (adData.isVideoAd()) {
            if (!DeviceSupport.isVideoSupported()) {
                Logger.debug("elementary native: response contains video although device is not supporting video ads.");
                adListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
                reportValidationError("InvalidAssetData", "video:notsupported");
                return;
            }
        }

        OpenRtbNativeResponseLink link = adData.getNativeLink();
        if (link == null) {
            Logger.debug("elementary native: response does not contain the mandatory link object!");
            adListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
            reportValidationError("MissingProtoRequiredField", "link");
            return;
        }

        // A non-real (dummy) link has its url cleared, so canOpenLink later returns false for it
        // and clicks fall through to other links.
        if (link.isReal()) {
            String linkUrl = link.getUrl();
            // check if link.url exists
            if (TextUtils.isEmpty(link.getUrl())) {
                Logger.debug("elementary native: response does not contain the mandatory url within the link!");
                adListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
                reportValidationError("MissingProtoRequiredField", "linkurl");
                return;
            }

            // Only http and https urls are checked against WEB_URL; other schemes pass unchecked.
            if (URLUtil.isHttpUrl(linkUrl) || URLUtil.isHttpsUrl(linkUrl)) {
                //an invalid web url is only reported, it does not fail the ad
                if (false == Patterns.WEB_URL.matcher(linkUrl).matches()) {
                    reportValidationError("InvalidLinkWebUrl", linkUrl);
                } else {
                    Logger.debug("elementary native: Found a valid link url! " + linkUrl);
                }
            }
        } else {
            Logger.debug("elementary native: found a dummy link!");
            link.setUrl(null);
        }

        // Publisher-required fields are checked after the link, so a missing link is reported
        // first.
        if (!validateRequiredRequestFields()) {
            Logger.debug("elementary native: failed validating required request fields");
            adListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
            return;
        }

        // check if this response contains a video ad
        if (this.response.videoData != null) {

            // create a player controller and pass it to the ad data object which will hold it
            IAmediaPlayerController playerController = new IAmediaPlayerController(context, adConfig);
            // Callbacks reach the ad listener directly. A player error sends onAdFailed but does
            // not set failedToLoad.
            playerController.setListener(new IAmediaPlayerController.Listener() {
                @Override
                public void onPlayerControllerEvent(IAplayerControllerEvent e) {
                    // Ad_Ready counts only when the response status is "OK"; otherwise adReady
                    // stays false and onAdLoaded is never sent.
                    if (e.equals(IAplayerControllerEvent.Ad_Ready)) {
                        if ("OK".equals(response.status)) {
                            adReady = true;
                            tryNotifyReady();
                        }
                    } else if (e.equals(IAplayerControllerEvent.Ad_Completed)) {
                        adListener.onVideoCompleted(adData);
                    } else if (e.equals(IAplayerControllerEvent.Impression)) {
                        //notify the developer the ad was displayed
                        adListener.onAdImpression(adData);
                    }
                }

                @Override
                public void onPlayerControllerError(IAmediaPlayerController.IAPlayerError error) {
                    adListener.onAdFailed(MiterixErrorCode.SDK_INTERNAL_ERROR);
                    // report the player error
                    EventTracker.reportError(IAelementaryNative.this.context, adConfig, response, error.getErrorType(), error.getDescription());
                }
            });
            adData.setPlayerController(playerController);
            // Video is marked not loaded until the player reports otherwise.
            adData.setVideoLoaded(false);

            playerController.loadVideo(this.response.videoData);
        }else {
            // With no video there is nothing to wait for, so readiness depends only on the images.
            adReady = true;
        }

        //start loading the images, the results come back to this object
        adData.loadImages(this);
    }



    @Override
    protected final void release() {
    }


    @Override
    final void attachClickListeners(View view, final Map<View, OpenRtbNativeResponseAsset> map) {
        if (map != null) {
            Set<View> views = map.keySet();
            for (final View v : views) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleClick(view.getContext(), map.get(v));
                    }
                });
            }
        }
    }


    /**
     * Click priority: the VAST click url first, then the clicked asset's link, then the main
     * native link. onAdClicked fires only when some url actually opened.
     */
    protected final void handleClick(Context context, OpenRtbNativeResponseAsset nativeResponseAsset) {

        if (adData != null) {

            // A video ad without CTA text ignores clicks entirely.
            if (adData.isVideoAd() && TextUtils.isEmpty(adData.getDataAssetValue(MiterixNativeDataAssetType.CTA_TEXT))) {
                Logger.debug("Native ad is video, but no CTA provided. click disabled");
                return;
            }

            //handle vast click url if exist first
            String vastClickUrl = adData.getVastClickUrl();
            if (!TextUtils.isEmpty(vastClickUrl)) {
                if (UrlUtils.openUrl(context, vastClickUrl)) {
                    adListener.onAdClicked();
                    if (adData.getPlayerController() != null) {
                        // Reports the click through the player's event tracking after the VAST url
                        // opened.
                        adData.getPlayerController().trackEvents(new int[]{14});
                    }
                    return;
                }
            }

            // it's enough that one of these will work
            if (nativeResponseAsset != null) {
                OpenRtbNativeResponseLink link = nativeResponseAsset.getLink();
                if (link != null && canOpenLink(context, link)) {
                    // If tracking the asset's own link fails, the click is tracked on the main
                    // link instead.
                    if (!adData.trackClick(link)) {
                        // fall back to tracking the main link
                        OpenRtbNativeResponseLink nativeLink = adData.getNativeLink();
                        adData.trackClick(nativeLink);
                    }
                    adListener.onAdClicked();
                    return;
                }
            }

            OpenRtbNativeResponseLink link = adData.getNativeLink();
            if (link != null && canOpenLink(context, link)) {
                adData.trackClick(link);
                adListener.onAdClicked();
            }
        }
    }



    /**
     * Returns true only if the url or its fallback was actually opened. Opening is a side effect
     * of this check, and an empty primary url never tries the fallback.
     */
    private static boolean canOpenLink(Context context, OpenRtbNativeResponseLink link) {
        String url = link.getUrl();
        if (!TextUtils.isEmpty(url)) {
            if (!UrlUtils.openUrl(context, url)) {
                String fallbackUrl = link.getFallback();
                if (TextUtils.isEmpty(fallbackUrl)) {
                    return false;
                } else {
                    if (!UrlUtils.openUrl(context, fallbackUrl)) {
                        return false;
                    }
                }
            }
            return true;
        }

        return false;
    }


    @Override
    public final void onAllImagesLoaded() {
        //ignore last download if failure detected
        if (failedToLoad) {
            Logger.debug("elementary native: onAllImagesLoaded: failedToLoad");
            return;
        }

        allImagesLoaded = true;
        tryNotifyReady();
    }


    @Override
    public final void onImageLoaded(MiterixNativeAdData.LoadedImageAsset loadedImageAsset) {

        if (failedToLoad) {
            return;
        }

        // if a valid asset was passed
        if (loadedImageAsset != null) {

            // try to get a bitmap
            Bitmap bmp = loadedImageAsset.getBitmap();
            // A null bitmap goes through the failure path so that required/optional rules apply.
            if (bmp == null) {
                // a missing bitmap is handled as a failed load
                onImageLoadFailed(loadedImageAsset);
                return;
            }

            // retrieve the width and height of the image.
            int imageWidth = loadedImageAsset.getBitmap().getWidth();
            int imageHeight = loadedImageAsset.getBitmap().getHeight();

            //validate image
            OpenRtbNativeResponseAsset nativeResponseAsset = loadedImageAsset.getNativeAsset();
            if (nativeResponseAsset != null) {

                MiterixNativeAdRequest request = adConfig.nativeAdRequest;
                MiterixNativeImageAssetType assetType = NativeAssetIdGeneration.getImageAssetTypeFromId(nativeResponseAsset.getId());

                //icon
                if (MiterixNativeImageAssetType.ICON == assetType) {
                    // An icon smaller than the requested minimum in either dimension fails the ad
                    // when the icon is required; otherwise only that image is dropped. For
                    // example, min 50x50 and got 40x60 counts as too small.
                    if (request.getIconMinHeight() > imageHeight ||
                            request.getIconMinWidth() > imageWidth) {
                        if (NativeAssetMode.REQUIRED.equals(request.getIconAssetMode())) {
                            failedToLoad = true;
                            adListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
                        } else {
                            adData.removeLoadedImage(loadedImageAsset);
                        }
                        // Report format is "icon:minW,minH;gotW,gotH", for example
                        // "icon:50,50;40,60".
                        reportValidationError("MismatchAssetResponse", "icon:" + request.getIconMinWidth() + "," + request.getIconMinHeight() + ";" + imageWidth + "," + imageHeight);
                        return;
                    }
                } else if (MiterixNativeImageAssetType.LARGE_MAIN == assetType) {
                    //main image
                    if (request.getMainAssetMinHeight() > imageHeight ||
                            request.getMainAssetMinWidth() > imageWidth) {
                        // An undersized main image is fatal only for static ads; a video ad simply
                        // drops it.
                        if (!adData.isVideoAd()) {
                            failedToLoad = true;
                            adListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
                        } else {
                            //do not use that image in case of video ad.
                            adData.removeLoadedImage(loadedImageAsset);
                        }
                        reportValidationError("MismatchAssetResponse", "main:" + "r=" + request.getMainAssetMinWidth() + "," + request.getMainAssetMinHeight() + ";" +
                                "g=" + imageWidth + "," + imageHeight);
                    }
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
    public final void onImageLoadFailed(MiterixNativeAdData.LoadedImageAsset asset) {
        if (failedToLoad) {
            return;
        }

        if (asset == null) {
            return;
        }

        OpenRtbNativeResponseAsset bidResponseAsset = asset.getNativeAsset();
        if (bidResponseAsset == null) {
            return;
        }

        // only icon and main image failures are handled here
        MiterixNativeAdRequest request = adConfig.nativeAdRequest;
        MiterixNativeImageAssetType assetType = NativeAssetIdGeneration.getImageAssetTypeFromId(bidResponseAsset.getId());

        if (MiterixNativeImageAssetType.ICON == assetType) {
            if (NativeAssetMode.REQUIRED == request.getIconAssetMode()) {
                reportAssetFailure(MiterixNativeAdRequest.ASSET_TYPE_ICON, true);
            } else if (bidResponseAsset.getRequired() != null && bidResponseAsset.getRequired() == 1) {
                reportAssetFailure(MiterixNativeAdRequest.ASSET_TYPE_ICON, false);
            }
        } else if (MiterixNativeImageAssetType.LARGE_MAIN == assetType) {
            if (!adData.isVideoAd()) {
                reportAssetFailure(MiterixNativeAdRequest.ASSET_TYPE_MAIN_IMAGE, true);
            } else if (bidResponseAsset.getRequired() != null && bidResponseAsset.getRequired() == 1) {
                reportAssetFailure(MiterixNativeAdRequest.ASSET_TYPE_MAIN_IMAGE, false);
            }
        }
    }


    /**
     * isFail sets failedToLoad and notifies failure; the validation error is reported in both
     * cases.
     */
    private void reportAssetFailure(String assetType, boolean isFail) {
        Logger.debug("elementary native: failed to load image type: " + assetType);
        if (isFail) {
            failedToLoad = true;
            adListener.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
        }
        reportValidationError("FailedLoadAsset", assetType);
    }

    private void reportValidationError(String ProtoType, String protoReason) {
        EventTracker.reportError(context, adConfig, response, ProtoType, protoReason);
        Logger.debug("validation failed: firing error: " + ProtoType + ", " + protoReason);
    }


    /**
     * Checks only the assets the publisher marked REQUIRED, plus the main image for non-video
     * responses. Each check tells null (missing) apart from empty, and both apart from longer than
     * the maximum length.
     */
    private boolean validateRequiredRequestFields() {

        MiterixNativeAdRequest nativeAdRequest = adConfig.nativeAdRequest;

        //Title. If required, it should exist, not be empty and not be too long
        if (NativeAssetMode.REQUIRED.equals(nativeAdRequest.getTitleAssetMode())) {
            String title = adData.getTitle();
            if (title == null) {
                Logger.debug("validateRequiredRequestFields: valid title is missing in response");
                reportValidationError("MissingPubRequiredField", MiterixNativeAdRequest.ASSET_TYPE_TITLE);
                return false;
            } else if (TextUtils.isEmpty(title)) {
                Logger.debug("validateRequiredRequestFields: received empty title in response");
                reportValidationError("InvalidAssetData", "title:empty");
                return false;
            } else if (title.length() > nativeAdRequest.getMaxTitleLength()) {
                Logger.debug("validateRequiredRequestFields: title too long: " + nativeAdRequest.getMaxTitleLength() + "," + title.length());
                reportValidationError("MismatchAssetResponse", "title:" + nativeAdRequest.getMaxTitleLength() + "," + title.length());
                return false;
            }
        }

        //Icon. Required. image should exist and url should exist
        if (NativeAssetMode.REQUIRED.equals(nativeAdRequest.getIconAssetMode())) {
            OpenRtbNativeResponseAsset iconAsset = adData.getNativeImageAsset(MiterixNativeImageAssetType.ICON);
            if (iconAsset == null) {
                Logger.debug("validateRequiredRequestFields: icon is missing in response");
                reportValidationError("MissingPubRequiredField", MiterixNativeAdRequest.ASSET_TYPE_ICON);
                return false;
            } else if (TextUtils.isEmpty(iconAsset.getImg().getUrl())) {
                Logger.debug("validateRequiredRequestFields: icon url is empty");
                reportValidationError("InvalidAssetData", "icon:emptyurl");
                return false;
            }
        }

        //Description. If required, it should exist, not be empty and not be too long
        if (NativeAssetMode.REQUIRED.equals(nativeAdRequest.getDescriptionAssetMode())) {
            String description = adData.getDataAssetValue(MiterixNativeDataAssetType.DESCRIPTION);
            if (description == null) {
                Logger.debug("validateRequiredRequestFields: valid description is missing in response");
                reportValidationError("MissingPubRequiredField", MiterixNativeAdRequest.ASSET_TYPE_DESCRIPTION);
                return false;
            } else if (TextUtils.isEmpty(description)) {
                Logger.debug("validateRequiredRequestFields: received empty description is in response");
                reportValidationError("InvalidAssetData", "description:empty");
                return false;
            } else if (description.length() > nativeAdRequest.getMaxDescriptionLength()) {
                Logger.debug("validateRequiredRequestFields: description too long: " + nativeAdRequest.getMaxDescriptionLength() + "," + description.length());
                reportValidationError("MismatchAssetResponse", "description:" + nativeAdRequest.getMaxDescriptionLength() + "," + description.length());
                return false;
            }
        }

        //Action. CTA. If required, it should exist, not be empty and not be too long
        if (NativeAssetMode.REQUIRED.equals(nativeAdRequest.getActionAssetMode())) {
            String actionCta = adData.getDataAssetValue(MiterixNativeDataAssetType.CTA_TEXT);
            if (actionCta == null) {
                Logger.debug("validateRequiredRequestFields: valid CTA is missing in response");
                reportValidationError("MissingPubRequiredField", "CTA");
                return false;
            } else if (TextUtils.isEmpty(actionCta)) {
                Logger.debug("validateRequiredRequestFields: received empty cta is in response");
                reportValidationError("InvalidAssetData", "CTA:empty");
                return false;
            } else if (actionCta.length() > nativeAdRequest.getMaxActionTextLength()) {
                Logger.debug("validateRequiredRequestFields: cta too long: " + nativeAdRequest.getMaxActionTextLength() + "," + actionCta.length());
                reportValidationError("MismatchAssetResponse", "cta:" + nativeAdRequest.getMaxActionTextLength() + "," + actionCta.length());
                return false;
            }
        }


        //Main. Required for static. Optional for video. Check image exists and corresponding url
        if (response.videoData == null) { // avoid checking main image in case of video
            OpenRtbNativeResponseAsset mainAsset = adData.getNativeImageAsset(MiterixNativeImageAssetType.LARGE_MAIN);
            if (mainAsset == null) {
                Logger.debug("validateRequiredRequestFields: both video and main image are missing in response. At least one must be available");
                reportValidationError("MissingPubRequiredField", MiterixNativeAdRequest.ASSET_TYPE_MAIN_IMAGE);
                return false;
            } else if (TextUtils.isEmpty(mainAsset.getImg().getUrl())) {
                Logger.debug("validateRequiredRequestFields: main image url is empty");
                reportValidationError("InvalidAssetData", "main:emptyurl");
                return false;
            }
        }

        Logger.debug("validateRequiredRequestFields: response was validated successfully");
        return true;
    }


    /**
     * Called from both the image path and the player path; onAdLoaded needs both flags, whichever
     * event arrives last.
     */
    final void tryNotifyReady() {
        if (adReady && allImagesLoaded) {
            adListener.onAdLoaded(adData);
            if (adData.isVideoAd()) {
                // The ready-on-client event is dispatched only for video ads, after onAdLoaded.
                IACustomReportEventsDispatcher customEvents = new IACustomReportEventsDispatcher(adConfig.getReportContext(), IACustomReportEventsDispatcher.ReportEventType.AD_READY_ON_CLIENT, adConfig.getAppId(), response.sessionId, response.getAdUnitId());
                customEvents.setParams(this.response.reportParams);
                customEvents.dispatch();
            }
        }
    }

}
