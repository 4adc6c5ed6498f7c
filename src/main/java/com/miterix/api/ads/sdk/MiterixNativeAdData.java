/*
 * Wraps one native ad response and exposes its title, data, image and video assets, a
 * call-to-action URL checked against installed apps, and impression tracking that sends at most
 * once. Images are fetched through two parallel paths, each with its own map and listener:
 * loadImages fills loadedImages with ImageAsset objects and reports through ImageAssetListener,
 * while startImageLoading fills loadedImageAssets with LoadedImageAsset objects and reports
 * through ImageLoadListener. In both paths, each asset with an img part starts its own
 * asynchronous ImageLoadTask. Every finished load then rechecks the whole map, and the all-done
 * callback fires when every entry has either succeeded or failed. destroy releases the player
 * controller and cancels the loads of the first path.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.miterix.api.ads.sdk.data.NativeAssetIdGeneration;
import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeImageAssetType;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponse;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseAsset;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseLink;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MiterixNativeAdData {

    public static final String NATIVE_AD_TYPE_MITERIX = "miterix";
    public static final String NATIVE_AD_TYPE_FACEBOOK = "facebook";

    /**
     * Video playback controller attached by setPlayerController; every video method here does
     * nothing while it is null, and destroy releases it.
     */
    private IAmediaPlayerController playerController;

    private String adType;
    /**
     * Source of all assets, trackers and links; package-private, and read directly as
     * adResponse.nativeResponse by hasAssets and startImageLoading. Most getters return null when
     * it is null.
     */
    NativeAdResponse adResponse;
    /**
     * Set by trackImpression after its first pass, whether or not any trackers were sent, so later
     * calls do nothing.
     */
    private boolean impressionTracked = false;
    /**
     * Set only when click trackers were actually sent; trackClick() checks it, trackClick(link)
     * does not.
     */
    private boolean clickTracked;
    private boolean videoStarted = false;

    private boolean autoPlayEnabled = true;
    private float ratingValue;
    private int ratingNumStars;

    /**
     * Progress of a single image load; both image wrappers treat LOADED and FAILED_LOADING as
     * finished.
     */
    private enum ImageLoadState {
        STATE_INITIALIZED,
        STATE_LOADING,
        STATE_LOADED,
        STATE_FAILED_LOADING
    }

    interface ImageAssetListener {
        void onAllImagesDone();
        void onImageLoaded(ImageAsset loadedImage);
        void onImageFailed(ImageAsset asset);
    };

    /**
     * Image asset of the loadImages path: holds the response asset and, once downloaded, its
     * bitmap.
     */
    public class ImageAsset {

        private OpenRtbNativeResponseAsset asset;
        private Bitmap bitmap;
        ImageLoadState loadState = ImageLoadState.STATE_INITIALIZED;
        /**
         * Non-null only while a download is running; the callbacks check it so that results
         * arriving after cancelLoad are dropped.
         */
        ImageLoadTask loadTask;

        public ImageAsset(OpenRtbNativeResponseAsset asset) {
            this.asset = asset;
        }

        /**
         * Drops the bitmap and cancels any running download; nulling loadTask is what makes a late
         * success or failure callback return early.
         */
        public void cancelLoad() {
            bitmap = null;
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }

        public String getImageUrl() {
            return asset.getImg().getUrl();
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public OpenRtbNativeResponseAsset getAsset() {
            return asset;
        }

        /**
         * Marks the asset LOADING and starts the download. On completion it stores the bitmap or
         * marks failure, tells the outer listener about this image, then rechecks whether every
         * image in loadedImages is finished.
         */
        public void startLoad() {

            loadState = ImageLoadState.STATE_LOADING;
            Logger.debug(getLogPrefix() + "load image asset start: " + getImageUrl());
            loadTask = new ImageLoadTask(this.getImageUrl(), new ImageLoadTask.Listener() {
                @Override
                public void onSuccess(Bitmap result) {

                    if (loadTask == null) {
                        // cancelled (we probably destroyed)
                        return;
                    }

                    Logger.debug(getLogPrefix() + "on image ready: " + getImageUrl());
                    bitmap = result;
                    loadState = ImageLoadState.STATE_LOADED;

                    if (listener != null) {
                        listener.onImageLoaded(ImageAsset.this);
                    }

                    // Runs before loadTask is cleared; isLoadDone looks only at loadState, which
                    // is already LOADED here, so this image counts as finished in the check.
                    notifyIfAllImagesLoaded();
                    loadTask = null;
                }

                @Override
                public void onFailure() {

                    if (loadTask == null) {
                        // cancelled (we probably destroyed)
                        return;
                    }

                    Logger.debug(getLogPrefix() + "on image failed: " + getImageUrl());

                    loadState = ImageLoadState.STATE_FAILED_LOADING;
                    Logger.error("ImageAsset: Loading bitmap failed!");
                    if (listener != null) {
                        listener.onImageFailed(ImageAsset.this);
                    }
                    notifyIfAllImagesLoaded();
                    loadTask = null;
                }
            });
            loadTask.execute();
        }

        private String getLogPrefix() {
            return "(" + asset.getId() + ") ";
        }

        /**
         * True for both success and failure, so one broken image does not hold back
         * onAllImagesDone.
         */
        public boolean isLoadDone() {
            return loadState == ImageLoadState.STATE_LOADED || loadState == ImageLoadState.STATE_FAILED_LOADING;
        }
    }

    boolean isVideoStarted() {
        return videoStarted;
    }

    void setVideoStarted(boolean videoStarted) {
        this.videoStarted = videoStarted;
    }

    private Map<MiterixNativeImageAssetType, ImageAsset> loadedImages = new HashMap<MiterixNativeImageAssetType, ImageAsset>();
    private ImageAssetListener listener;

    public MiterixNativeAdData(String adType, NativeAdResponse adResponse) {
        this.adResponse = adResponse;
        this.adType = adType;
    }

    public boolean isVideoAd(){
        // Only the miterix type can be video. It also needs either a VAST click URL or a video
        // asset with VAST content.
        return (adType != null && adType.equals(MiterixNativeAdData.NATIVE_AD_TYPE_MITERIX) && adResponse != null && (adResponse.getClickUrlInfo() != null || getVideoAssetVast() != null));
    }

    void setAutoPlayEnabled(boolean autoPlayEnabled) {
        this.autoPlayEnabled = autoPlayEnabled;
    }

    boolean isAutoPlayEnabled() {
        return autoPlayEnabled;
    }

    void startVideo() {
        if (playerController != null) {
            playerController.resume();
        }
    }

    void pauseVideo() {
        if (playerController != null) {
            playerController.pause();
        }
    }

    IAmediaPlayerController getPlayerController() {
        return playerController;
    }

    void setPlayerController(IAmediaPlayerController playerController) {
        Logger.debug(this + "setting player controller " + playerController);
        this.playerController = playerController;
    }

    void onAdShown() {
        // called when the ad is being shown on screen; nothing to do here
    }

    /**
     * Stores the listener, then creates and starts an ImageAsset for each response asset with an
     * img part, keyed by the image type derived from its id; if two assets map to the same type,
     * only the later one stays in the map. With no response or no image assets, the listener hears
     * onAllImagesDone at once; otherwise the call comes from the load callbacks.
     */
    void loadImages(ImageAssetListener listener) {
        this.listener = listener;


        // load images
        boolean loadingImages = false;
        OpenRtbNativeResponse nativeResponse = adResponse != null ? adResponse.getOpenRtbResponse() : null;
        if (nativeResponse != null) {
            List<OpenRtbNativeResponseAsset> assets = nativeResponse.getAssets();
            for (OpenRtbNativeResponseAsset asset : assets) {

                if (asset.getImg() != null) {
                    ImageAsset imageAsset = new ImageAsset(asset);
                    loadedImages.put(NativeAssetIdGeneration.getImageAssetTypeFromId(asset.getId()), imageAsset);
                    imageAsset.startLoad();
                    loadingImages = true;
                }
            }
        }

        if (!loadingImages) {
            listener.onAllImagesDone();
        }
    }

    /**
     * Sends the response's impression trackers on the first call only; the flag is set even when
     * there are no trackers, so an empty list is never checked again.
     */
    void trackImpression() {
        if (adResponse != null && !impressionTracked) {
            Logger.debug(this + ": trackImpression sending to server");
            OpenRtbNativeResponse nativeResponse = adResponse.getOpenRtbResponse();
            if (nativeResponse != null) {
                List<String> trackers = nativeResponse.getImptrackers();
                if (trackers != null && trackers.size() > 0) {
                    TrackingRequest request = new TrackingRequest(true);
                    request.send(trackers);
                }
            }
            impressionTracked = true;
        }
    }

    /**
     * Sends the response link's click trackers unless they were already sent; because the flag is
     * set only on an actual send, a response without trackers is looked at again on each call.
     */
    void trackClick() {
        if (adResponse != null && !clickTracked) {
            OpenRtbNativeResponse nativeResponse = adResponse.getOpenRtbResponse();
            if (nativeResponse != null) {
                OpenRtbNativeResponseLink link = nativeResponse.getLink();
                if (link != null) {
                    sendClickTrackers(link);
                }
            }
        }
    }

    /**
     * Returns true only when the link has at least one click tracker and they were sent; a null
     * link or an empty list returns false and leaves clickTracked unchanged.
     */
    boolean sendClickTrackers(OpenRtbNativeResponseLink link) {
        if (link != null) {
            List<String> trackers = link.getClicktrackers();
            if (trackers != null && trackers.size() > 0) {
                TrackingRequest request = new TrackingRequest(true);
                request.send(trackers);

                clickTracked = true;
                return true;
            }
        }
        return false;
    }

    /**
     * An asset counts as required only when its required value equals 1; a null asset, a null
     * value or any other number gives false.
     */
    private boolean isAssetRequired(OpenRtbNativeResponseAsset asset) {
        if (asset != null) {
            Integer assetRequired = asset.getRequired();
            if (assetRequired != null) {
                return assetRequired.equals(1);
            }
        }
        return false;
    }

    /**
     * Returns the link's url when at least one installed activity answers an ACTION_VIEW intent
     * for it, else its non-empty fallback, else null. For example, a url no app can open gives
     * null when the fallback is empty, and gives the fallback unchecked when one is set.
     */
    String resolveLinkUrl(OpenRtbNativeResponseLink link, Context context) {
        if (link == null) {
            // bad link
            return null;
        }

        String linkUrl = link.getUrl();
        if (!TextUtils.isEmpty(linkUrl)) {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(linkUrl));

            // Only whether the returned list of matching activities is empty matters here.
            List<ResolveInfo> appList = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            if (appList == null || appList.isEmpty()) {
                Logger.debug("getValidUrlByLink: No Applications were found, try fallback link");
            } else {
                // did find application that can open the link
                return linkUrl;
            }
        }

        linkUrl = link.getFallback();
        if (!TextUtils.isEmpty(linkUrl)) {
            return linkUrl;
        }

        Logger.debug("getValidUrlByLink: No Applications were found");
        return null;
    }

    /**
     * Releases the player controller, then cancels the downloads and clears the map and listener
     * of the loadImages path.
     */
    public void destroy() {
        Logger.debug(this + " destroy called");
        if (playerController != null) {
            playerController.release();
        }
        releaseImages();
    }

    /**
     * Cancels each ImageAsset's download, then empties the map and drops the listener, so any
     * later notifyIfAllImagesLoaded returns without notifying.
     */
    void releaseImages() {
        try {
            for (MiterixNativeImageAssetType assetType : loadedImages.keySet()) {
                loadedImages.get(assetType).cancelLoad();
            }
        } catch (Exception e) {
            // ignored, the images are cleared below anyway
        }

        loadedImages.clear();
        listener = null;
    }

    public String getType() {
        return adType;
    }

    /**
     * Dereferences adResponse directly, so callers need a non-null response; returns null when
     * there is no OpenRTB part.
     */
    public List<String> getImpressionTrackers() {
        OpenRtbNativeResponse nativeResponse = adResponse.getOpenRtbResponse();
        if (nativeResponse != null) {
            return nativeResponse.getImptrackers();
        }
        return null;
    }

    public List<String> getClickTrackers() {
        OpenRtbNativeResponse nativeResponse = adResponse.getOpenRtbResponse();
        if (nativeResponse != null) {
            OpenRtbNativeResponseLink link = nativeResponse.getLink();

            if (link != null) {
                return link.getClicktrackers();
            }
        }

        return null;
    }

    /**
     * Looks up the asset under the fixed title id and returns it only when it actually carries a
     * title part, which lets getTitle read getTitle().getText() without another check.
     */
    public OpenRtbNativeResponseAsset getNativeTitleAsset() {
        if (adResponse != null) {
            OpenRtbNativeResponse nativeResponse = adResponse.getOpenRtbResponse();
            if (nativeResponse != null) {
                OpenRtbNativeResponseAsset titleAsset = nativeResponse.getAsset(NativeAssetIdGeneration.getTitleAssetId());

                if (titleAsset != null && titleAsset.getTitle() != null) {
                    return titleAsset;
                }
            }
        }

        return null;
    }

    public String getTitle() {
        OpenRtbNativeResponseAsset titleAsset = getNativeTitleAsset();
        if (titleAsset != null) {
            return titleAsset.getTitle().getText();
        } else {
            return null;
        }
    }

    /**
     * Removes the title asset from the response itself, so afterwards getTitle returns null and
     * isTitleRequired returns false.
     */
    public void removeTitle() {
        OpenRtbNativeResponseAsset titleAsset = getNativeTitleAsset();
        if (titleAsset != null) {
            OpenRtbNativeResponse nativeResponse = adResponse.getOpenRtbResponse();
            nativeResponse.removeAsset(titleAsset);
        }
    }

    public void removeDataAsset(MiterixNativeDataAssetType assetType){
        OpenRtbNativeResponseAsset asset=this.getNativeDataAsset(assetType);
        if(asset!=null){
            OpenRtbNativeResponse nativeResponse = adResponse.getOpenRtbResponse();
            nativeResponse.removeAsset(asset);
        }

    }

    /**
     * Forgets the ImageAsset stored under the type derived from its asset id; the download is not
     * cancelled and the response is unchanged.
     */
    void removeLoadedImage(ImageAsset asset) {

        if (asset == null || asset.getAsset() == null) {
            return;
        }

        MiterixNativeImageAssetType assetType = NativeAssetIdGeneration.getImageAssetTypeFromId(asset.getAsset().getId());

        if (loadedImages != null) {

            if (loadedImages.containsKey(assetType)) {
                loadedImages.remove(assetType);
            }

        }

    }
    public void removeImageAsset(MiterixNativeImageAssetType assetType){
        OpenRtbNativeResponseAsset asset=this.getNativeImageAsset(assetType);
        if(asset!=null){
            OpenRtbNativeResponse nativeResponse = adResponse.getOpenRtbResponse();
            nativeResponse.removeAsset(asset);
        }

    }
    public boolean isTitleRequired() {
        return isAssetRequired(getNativeTitleAsset());
    }


    /**
     * Looks in loadedImages, not the response, so it returns false for every type until loadImages
     * has stored that image.
     */
    public boolean isImageAssetRequired(MiterixNativeImageAssetType assetType) {

        ImageAsset imageAsset = getLoadedImageAsset(assetType);

        if (imageAsset != null) {
            return isAssetRequired(imageAsset.getAsset());
        }

        return false;
    }

    public boolean isDataAssetRequired(MiterixNativeDataAssetType assetType) {
        return isAssetRequired(getNativeDataAsset(assetType));
    }

    public OpenRtbNativeResponseAsset getNativeDataAsset(MiterixNativeDataAssetType assetType) {
        if (adResponse != null) {
            return adResponse.getDataAsset(assetType);
        } else {
            return null;
        }
    }

    /**
     * Returns null when no data asset of that type exists.
     */
    public String getDataAssetValue(MiterixNativeDataAssetType assetType) {
        OpenRtbNativeResponseAsset asset = getNativeDataAsset(assetType);

        if (asset != null) {
            return asset.getData().getValue();
        } else {
            return null;
        }
    }


    /**
     * Looks up the asset under the id generated for the image type and returns it only when it
     * carries an img part.
     */
    public OpenRtbNativeResponseAsset getNativeImageAsset(MiterixNativeImageAssetType assetType) {

        if (adResponse != null) {
            OpenRtbNativeResponse nativeResponse = adResponse.getOpenRtbResponse();
            if (nativeResponse != null) {
                OpenRtbNativeResponseAsset imageAsset = nativeResponse.getAsset(NativeAssetIdGeneration.getImageAssetId(assetType));

                if (imageAsset != null && imageAsset.getImg() != null) {
                    return imageAsset;
                }
            }
        }
        return null;
    }

    public ImageAsset getLoadedImageAsset(MiterixNativeImageAssetType assetType) {
        if (loadedImages.containsKey(assetType)) {
            return loadedImages.get(assetType);
        }

        return null;
    }

    /**
     * Stored only for the getters below; nothing else in this class reads these values.
     */
    public void setRatingData(int numStars, float ratingValue) {
        this.ratingNumStars = numStars;
        this.ratingValue = ratingValue;
    }

    public int getRatingNumStars() {
        return ratingNumStars;
    }

    public float getRatingValue() {
        return ratingValue;
    }

    /**
     * adResponse must be non-null here; without an OpenRTB response there is no video asset.
     * isVideoAd relies on this call.
     */
    public String getVideoAssetVast() {
        OpenRtbNativeResponse nativeResponse = adResponse.getOpenRtbResponse();
        OpenRtbNativeResponseAsset  videoAsset  = nativeResponse == null ? null : nativeResponse.getAsset(NativeAssetIdGeneration.getVideoAssetId());

        if (videoAsset != null && videoAsset.getVideo()!=null){
              return videoAsset.getVideo().getVast();
        }
        return  null;
    }

    /**
     * Removes the video asset from the response; afterwards getVideoAssetVast returns null and
     * isVideoAd depends on the VAST click URL alone.
     */
    public void removeVideoAssetVast() {
        OpenRtbNativeResponse  nativeResponse = adResponse.getOpenRtbResponse();
        OpenRtbNativeResponseAsset  videoAsset  = nativeResponse.getAsset(NativeAssetIdGeneration.getVideoAssetId());

        if (videoAsset != null){
            nativeResponse.removeAsset(videoAsset);
        }
    }

    /**
     * Returns the first available of: the VAST click URL, the resolved link of the CTA text data
     * asset, the resolved main response link. Each link goes through resolveLinkUrl, so a target
     * no app can open falls to that link's fallback before the next source is tried.
     */
    public String getCallToActionUrl(Context context) {
        if (adResponse == null) {
            return null;
        }
        // check vast first
        ClickUrlInfo clickUrlInfo = adResponse.getClickUrlInfo();
        if (clickUrlInfo != null && !TextUtils.isEmpty(clickUrlInfo.getUrl())) {
            return clickUrlInfo.getUrl();
        }

        // get url from native assets
        OpenRtbNativeResponse response = adResponse.getOpenRtbResponse();

        if (response == null) {
            return null;
        }

        // the CTA asset's link is used for the action url
        OpenRtbNativeResponseAsset callToActionAsset = getNativeDataAsset(MiterixNativeDataAssetType.CTA_TEXT);
        if (callToActionAsset != null) {
            String linkUrl = resolveLinkUrl(callToActionAsset.getLink(), context);
            if (linkUrl != null) {
                return linkUrl;
            }
        }
        // did not find any valid action url from CTA, use the link property
        OpenRtbNativeResponseLink link = response.getLink();

        if (link != null) {
            String linkUrl = resolveLinkUrl(link, context);
            if (linkUrl != null) {
                return linkUrl;
            }
        }
        return null;
    }

    /**
     * Same first step as getCallToActionUrl without the native fallbacks; an empty URL counts as
     * absent.
     */
    public String getVastClickUrl() {
        if (adResponse == null) {
            return null;
        }
        // check vast first
        ClickUrlInfo clickUrlInfo = adResponse.getClickUrlInfo();
        if (clickUrlInfo != null && !TextUtils.isEmpty(clickUrlInfo.getUrl())) {
            return clickUrlInfo.getUrl();
        }
        return  null;
    }

    String getPrivacyUrl(Context context){
        return adResponse.getPrivacyUrl(context);
    }

    public OpenRtbNativeResponseLink getNativeLink() {

        if (adResponse != null) {
            if (adResponse.getOpenRtbResponse() != null) {
                return adResponse.getOpenRtbResponse().getLink();
            }
        }

        return null;
    }

    /**
     * Counts assets of every kind, not only images: a response holding just a title returns true.
     */
    boolean hasImageAssets() {

        if (adResponse != null) {
            OpenRtbNativeResponse nativeResponse = adResponse.getOpenRtbResponse();
            if (nativeResponse != null) {
                List<OpenRtbNativeResponseAsset> reponseAssets = nativeResponse.getAssets();

                return reponseAssets != null && reponseAssets.size() > 0;
            }
        }

        return false;
    }

    /**
     * Returns early while any image in loadedImages is unfinished; only a callback that finds
     * every entry LOADED or FAILED_LOADING calls onAllImagesDone. An empty map passes the check
     * directly.
     */
    protected void notifyIfAllImagesLoaded() {
        if (listener == null) {
            return;
        }

        // check all images
        for (MiterixNativeImageAssetType assetType : loadedImages.keySet()) {

            ImageAsset asset = loadedImages.get(assetType);
            if (!asset.isLoadDone()) {
                // still, at least one asset is not loaded yet.
                return;
            }
        }

        // all are loaded, notify
        listener.onAllImagesDone();
    }

    /**
     * Read through shouldReportImpressionOnShow; setReportImpressionOnShow sets it to true.
     */
    private boolean reportImpressionOnShow = false;
    /**
     * Starts true; disableRefreshOnImpression sets it to false, and nothing here sets it back.
     */
    private boolean refreshAdOnImpression = true;

    /**
     * Map of the startImageLoading path, separate from loadedImages, keyed by the image type
     * derived from each asset id.
     */
    private Map<MiterixNativeImageAssetType, LoadedImageAsset> loadedImageAssets = new HashMap<MiterixNativeImageAssetType, LoadedImageAsset>();


    /**
     * Same result as hasImageAssets, but reads adResponse.nativeResponse directly instead of
     * calling getOpenRtbResponse.
     */
    public boolean hasAssets() {
        boolean result = false;

        if (adResponse != null && adResponse.nativeResponse != null) {
            List<OpenRtbNativeResponseAsset> assets = adResponse.nativeResponse.getAssets();
            if (assets != null && assets.size() > 0)
                result = true;
        }

        return result;
    }


    public boolean shouldReportImpressionOnShow() {
        return reportImpressionOnShow;
    }

    final void setReportImpressionOnShow(boolean reportImpressionOnShow) {
        this.reportImpressionOnShow = true;
    }

    final void disableRefreshOnImpression(boolean reportImpressionOnShow) {
        this.refreshAdOnImpression = false;
    }

    public boolean shouldRefreshAdOnImpression() {
        return this.refreshAdOnImpression;
    }


    /**
     * Same effect as startVideo.
     */
    final void resumeVideo() {
        if (playerController != null)
            playerController.resume();
    }


    /**
     * abstraction - we dont use the images object itself, only through this wrapper.
     * This is basically encapsulating the image asset with:
     * <li>image bitmap</li>
     * <li>image URL (network path to the image)</li>
     * <li>image width</li>
     * <li>image height</li>
     */
    public class LoadedImageAsset {
        private OpenRtbNativeResponseAsset nativeAsset;
        private Bitmap bitmap;

        /**
         * Non-null only while a download runs; the callbacks return early once destroy has cleared
         * it.
         */
        ImageLoadTask downloadTask;

        ImageLoadState loadState = ImageLoadState.STATE_INITIALIZED;

        public LoadedImageAsset(OpenRtbNativeResponseAsset nativeAsset) {
            this.nativeAsset = nativeAsset;
        }

        /**
         * Unlike ImageAsset.cancelLoad, this recycles the bitmap, so any view still showing it
         * must drop it first.
         */
        public void destroy() {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }

            if (downloadTask != null) {
                downloadTask.cancel(true);
                downloadTask = null;
            }
        }

        public String getUrl() {
            return this.nativeAsset.getImg().getUrl();
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Width and height come from the response's img part, not from the downloaded bitmap, and
         * can be null.
         */
        public Integer getWidth() {
            return this.nativeAsset.getImg().getW();
        }

        public Integer getHeight() {
            return this.nativeAsset.getImg().getH();
        }

        public OpenRtbNativeResponseAsset getNativeAsset() {
            return this.nativeAsset;
        }

        /**
         * Same flow as ImageAsset.startLoad, but it reports to imageLoadListener and rechecks
         * loadedImageAssets through notifyIfAllImagesFinished.
         */
        public void load() {

            loadState = ImageLoadState.STATE_LOADING;
            Logger.d(getLogPrefix() + "load image asset start: " + getUrl());

            downloadTask = new ImageLoadTask(getUrl(), new ImageLoadTask.Listener() {
                @Override
                public void onSuccess(Bitmap image) {

                    if (downloadTask == null)
                        return;

                    Logger.d(getLogPrefix() + "on image ready: " + getUrl());

                    bitmap = image;
                    loadState = ImageLoadState.STATE_LOADED;

                    if (imageLoadListener != null)
                        imageLoadListener.onImageLoaded(LoadedImageAsset.this);

                    notifyIfAllImagesFinished();

                    downloadTask = null;
                }


                @Override
                public void onFailure() {

                    if (downloadTask == null)
                        return;

                    Logger.d(getLogPrefix() + "on image failed: " + getUrl());

                    loadState = ImageLoadState.STATE_FAILED_LOADING;
                    Logger.w("ImageAsset: Loading bitmap failed!");

                    if (imageLoadListener != null)
                        imageLoadListener.onImageFailed(LoadedImageAsset.this);

                    notifyIfAllImagesFinished();

                    downloadTask = null;
                }
            });
            downloadTask.execute();
        }

        private String getLogPrefix() {
            return "(" + this.nativeAsset.getId() + ") ";
        }

        public boolean isFinishedLoadProcess() {
            boolean result = false;

            if (loadState == ImageLoadState.STATE_LOADED || loadState == ImageLoadState.STATE_FAILED_LOADING)
                result = true;

            return result;
        }
    }


    /**
     * Calls onAllImagesFinished only when every LoadedImageAsset has finished, by success or
     * failure; an empty map counts as finished. Returns early when there is no listener, which
     * clearListener uses to silence late callbacks.
     */
    protected final void notifyIfAllImagesFinished() {

        if (imageLoadListener == null)
            return;

        boolean result = true;

        // Go over all loaded images and verify they finished - if one  didnt finish - do nothing.
        Set<MiterixNativeImageAssetType> keySet = loadedImageAssets.keySet();
        for (MiterixNativeImageAssetType key : keySet) {
            LoadedImageAsset loadedImageAsset = loadedImageAssets.get(key);

            if (loadedImageAsset.isFinishedLoadProcess() == false) {
                result = false;
                break;
            }
        }

        if (result)
            imageLoadListener.onAllImagesFinished();
    }


    // Receives the progress of the image asset loading.
    interface ImageLoadListener {
        public void onImageLoaded(LoadedImageAsset loadedImageAsset);

        public void onImageFailed(LoadedImageAsset loadedImageAsset);

        public void onAllImagesFinished();
    }


    /**
     * Listener of the startImageLoading path; cleared by clearListener, not by releaseImages.
     */
    private ImageLoadListener imageLoadListener;

    /**
     * Starts a LoadedImageAsset download for each asset with an img part; if there are none,
     * onAllImagesFinished is called synchronously before returning. For example, a response with a
     * title and two images starts two downloads, and the listener hears onAllImagesFinished after
     * the second one succeeds or fails.
     */
    final void startImageLoading(ImageLoadListener listener) {
        this.imageLoadListener = listener;

        // load all image assets..
        boolean hasImageToLoad = false;

        if (adResponse != null && adResponse.nativeResponse != null) {
            List<OpenRtbNativeResponseAsset> nativeAssets = adResponse.nativeResponse.getAssets();

            for (OpenRtbNativeResponseAsset asset : nativeAssets) {

                if (asset.getImg() != null) {
                    hasImageToLoad = true;

                    // Load the image..
                    LoadedImageAsset loadedImage = new LoadedImageAsset(asset);

                    // Put it in the loaded images map
                    loadedImageAssets.put(NativeAssetIdGeneration.getImageAssetTypeFromId(asset.getId()), loadedImage);

                    // The image loading is async and will load the image (for example from network)
                    loadedImage.load();
                }
            }
        }

        // In case there are no image assets to load.. we will call finish image load
        if (!hasImageToLoad)
            listener.onAllImagesFinished();

    }


    final void clearListener() {
        this.imageLoadListener = null;
    }


    /**
     * Same resolution rule as resolveLinkUrl: the url if an installed activity handles it,
     * otherwise a non-empty fallback, otherwise null.
     */
    public String getValidUrlByLink(OpenRtbNativeResponseLink link, Context context) {

        if (link == null) {
            return null;
        }

        String uri = link.getUrl();

        if (!TextUtils.isEmpty(uri)) {
            PackageManager packageManager = context.getPackageManager();
            Intent testIntent = new Intent();
            testIntent.setAction(Intent.ACTION_VIEW);
            testIntent.setData(Uri.parse(uri));
            List list = packageManager.queryIntentActivities(testIntent, PackageManager.GET_RESOLVED_FILTER);
            if (list != null && !list.isEmpty()) {
                return uri;
            } else {
                Logger.d("No Applications were found, try fallback link");
            }
        }

        uri = link.getFallback();
        if (!TextUtils.isEmpty(uri)) {
            return uri;
        }
        Logger.d("No Applications were found");
        return null;
    }


    /**
     * Sends the link's click trackers whenever it has any, without checking clickTracked, so
     * repeated calls send again; returns whether anything was sent.
     */
    public boolean trackClick(OpenRtbNativeResponseLink link) {

        boolean result = false;

        if (link != null && link.getClicktrackers() != null && link.getClicktrackers().size() > 0) {
            TrackingRequest tracker = new TrackingRequest(true);
            tracker.send(link.getClicktrackers());

            clickTracked = true;

            result = true;
        }

        return result;
    }


    /**
     * Removes only the map entry for this image's type; its download keeps running and the
     * response keeps the asset.
     */
    public void removeLoadedImage(LoadedImageAsset loadedImage) {
        if (loadedImage != null && loadedImage.getNativeAsset() != null) {
            MiterixNativeImageAssetType type = NativeAssetIdGeneration.getImageAssetTypeFromId(loadedImage.getNativeAsset().getId());

            if (loadedImageAssets != null && loadedImageAssets.containsKey(type))
                loadedImageAssets.remove(type);
        }
    }
}
