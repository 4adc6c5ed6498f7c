package com.miterix.api.ads.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

/**
 * Holds the data of a single native ad and loads its image assets.
 */
public class MiterixNativeAdData {


    /**
     * Value of adType for ads served here. isVideoAd() only reports video for this type.
     */
    public static final String NATIVE_AD_TYPE_MITERIX = "miterix";
    public static final String NATIVE_AD_TYPE_FACEBOOK = "facebook";


    enum ImageLoadState {
        STATE_INITIALIZED,
        STATE_LOADING,
        STATE_LOADED,
        STATE_FAILED_LOADING
    }


    /**
     * May be null. Every getter checks it and then returns null, false or an empty result.
     */
    private AdResponse adResponse;

    private boolean reportImpressionOnShow = false;
    private boolean refreshAdOnImpression = true;

    /**
     * Keyed by image type, so one entry per type. A second image asset with the same type replaces
     * the first.
     */
    private Map<MiterixNativeImageAssetType, LoadedImageAsset> loadedImages = new HashMap<MiterixNativeImageAssetType, LoadedImageAsset>();

    /**
     * Constructor is for internal use only!!
     */
    public MiterixNativeAdData(String adType, AdResponse adResponse) {
        this.adResponse = adResponse;
        this.adType = adType;
    }

    /**
     * True only when the native response has a non-empty asset list.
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
     * an id to determine whether it's an miterix or a facebook ad
     */
    private String adType;

    /**
     * This will give the type of the native ad provider source
     *
     * @return native ad provider type (string)
     */
    public String getType() {
        return adType;
    }


    /**
     * Title Asset - Containing the Title of the Ad Campaign
     */
    public OpenRtbNativeResponseAsset getNativeTitleAsset() {

        // Returned only if the asset exists and has a title object, so getTitle() can call
        // getTitle().getText() without a null check.
        OpenRtbNativeResponseAsset titleAsset = null;

        if (adResponse != null && adResponse.nativeResponse != null) {

            OpenRtbNativeResponseAsset temp = adResponse.nativeResponse.getAsset(NativeAssetIdGeneration.getTitleAssetId());
            if (temp != null && temp.getTitle() != null)
                titleAsset = temp;
        }

        return titleAsset;
    }

    public String getTitle() {
        String result = null;
        OpenRtbNativeResponseAsset titleAsset = getNativeTitleAsset();

        if (titleAsset != null)
            result = titleAsset.getTitle().getText();

        return result;
    }


    /**
     * check title requirements
     */
    public boolean isTitleRequired() {

        boolean result = false;

        OpenRtbNativeResponseAsset titleAsset = getNativeTitleAsset();

        if (titleAsset != null)
            result = isAssetRequired(titleAsset);

        return result;
    }


    /**
     * Is the image asset marked as required
     *
     * @param type - image type (main, icon...)
     */
    public boolean isImageAssetRequired(MiterixNativeImageAssetType type) {

        boolean result = false;

        LoadedImageAsset loadedImageAsset = getLoadedImageAsset(type);
        if (loadedImageAsset != null)
            result = isAssetRequired(loadedImageAsset.getNativeAsset());

        return result;
    }


    /**
     * Is the data asset marked as required
     *
     * @param type - data type (sponsoredBy, description...)
     */
    public boolean isDataAssetRequired(MiterixNativeDataAssetType type) {

        boolean result = false;

        OpenRtbNativeResponseAsset dataAsset = getNativeDataAsset(type);
        // isAssetRequired() treats a null asset as not required.
        result = isAssetRequired(dataAsset);

        return result;
    }


    /**
     * Get the generic data asset
     *
     * @param type - data type (description, CTA...)
     */
    public OpenRtbNativeResponseAsset getNativeDataAsset(MiterixNativeDataAssetType type) {
        OpenRtbNativeResponseAsset dataAsset = null;

        if (adResponse != null && adResponse.nativeResponse != null) {

            OpenRtbNativeResponseAsset temp = adResponse.nativeResponse.getAsset(NativeAssetIdGeneration.getDataAssetId(type));
            // Kept only when it carries a data object, which lets getDataAssetValue() dereference
            // getData() directly.
            if (temp != null && temp.getData() != null)
                dataAsset = temp;
        }

        return dataAsset;
    }


    /**
     * Get the value of the generic data asset
     *
     * @param type - data type (description, CTA...)
     */
    public String getDataAssetValue(MiterixNativeDataAssetType type) {

        String result = null;

        OpenRtbNativeResponseAsset dataAsset = getNativeDataAsset(type);
        if (dataAsset != null)
            result = dataAsset.getData().getValue();

        return result;
    }


    /**
     * Get the regular image asset
     *
     * @param type - image type (main, icon...)
     */
    public OpenRtbNativeResponseAsset getNativeImageAsset(MiterixNativeImageAssetType type) {

        OpenRtbNativeResponseAsset imageAsset = null;

        if (adResponse != null && adResponse.nativeResponse != null) {

            OpenRtbNativeResponseAsset temp = adResponse.nativeResponse.getAsset(NativeAssetIdGeneration.getImageAssetId(type));
            // Kept only when it carries an image object. LoadedImageAsset depends on getImg()
            // being non-null.
            if (temp != null && temp.getImg() != null)
                imageAsset = temp;

        }

        return imageAsset;
    }


    /**
     * Returns null for a type that was never loaded, or that was removed or cleared by destroy().
     */
    public LoadedImageAsset getLoadedImageAsset(MiterixNativeImageAssetType type) {

        LoadedImageAsset loadedImageAsset = null;

        if (loadedImages.containsKey(type))
            loadedImageAsset = loadedImages.get(type);

        return loadedImageAsset;
    }


    private int ratingNumStars;
    private float ratingValue;

    /**
     * Stored as given, with no range check.
     */
    public void setRatingData(int ratingNumStars, float value) {
        this.ratingNumStars = ratingNumStars;
        this.ratingValue = value;
    }


    public int getRatingNumStars() {
        return this.ratingNumStars;
    }


    public float getRatingValue() {
        return this.ratingValue;
    }


    /**
     * Requires both the miterix type and video data in the response. Other types never count
     * as video, even with video data.
     */
    public boolean isVideoAd() {

        if (adType != null && adType.equals(NATIVE_AD_TYPE_MITERIX) && adResponse != null && adResponse.videoData != null)
            return true;

        return false;
    }


    private IAmediaPlayerController playerController;

    final void pauseVideo() {
        if (playerController != null)
            playerController.pause();
    }

    final void resumeVideo() {
        if (playerController != null)
            playerController.resume();
    }


    /**
     * The controller is released but the reference is kept. Later pause or resume calls still
     * reach it.
     */
    public void destroy() {

        if (playerController != null)
            playerController.release();

        for (MiterixNativeImageAssetType key : loadedImages.keySet()) {
            LoadedImageAsset asset = loadedImages.get(key);
            // Recycles the bitmap and cancels any pending download, so callbacks that arrive later
            // are ignored.
            asset.destroy();
        }

        loadedImages.clear();
    }


    final IAmediaPlayerController getPlayerController() {
        return playerController;
    }


    final void setPlayerController(IAmediaPlayerController apiController) {
        this.playerController = apiController;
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

        ImageDownloadTask downloadTask;

        ImageLoadState loadState = ImageLoadState.STATE_INITIALIZED;

        public LoadedImageAsset(OpenRtbNativeResponseAsset nativeAsset) {
            this.nativeAsset = nativeAsset;
        }

        /**
         * After this, getBitmap() returns null. Clearing downloadTask makes any late download
         * callback return early.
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

        public Integer getWidth() {
            return this.nativeAsset.getImg().getW();
        }

        public Integer getHeight() {
            return this.nativeAsset.getImg().getH();
        }

        public OpenRtbNativeResponseAsset getNativeAsset() {
            return this.nativeAsset;
        }

        public void load() {

            loadState = ImageLoadState.STATE_LOADING;
            Logger.d(getLogPrefix() + "load image asset start: " + getUrl());

            // downloadTask is assigned before execute(). The callbacks treat a null downloadTask
            // as "destroyed or already finished".
            downloadTask = new ImageDownloadTask(getUrl(), new ImageDownloadTask.ImageDownloadCallback() {
                @Override
                public void onImageReady(Bitmap image) {

                    if (downloadTask == null)
                        return;

                    Logger.d(getLogPrefix() + "on image ready: " + getUrl());

                    bitmap = image;
                    loadState = ImageLoadState.STATE_LOADED;

                    if (listener != null)
                        listener.onImageLoaded(LoadedImageAsset.this);

                    // Runs after this image's state is set to LOADED, so the all-finished check
                    // counts it.
                    notifyIfAllImagesFinished();

                    // Cleared last. A repeated callback then returns early and cannot notify
                    // twice.
                    downloadTask = null;
                }


                @Override
                public void onImageFailed() {

                    if (downloadTask == null)
                        return;

                    Logger.d(getLogPrefix() + "on image failed: " + getUrl());

                    // Failure still counts as finished, so one bad image cannot block
                    // onAllImagesFinished.
                    loadState = ImageLoadState.STATE_FAILED_LOADING;
                    Logger.w("ImageAsset: Loading bitmap failed!");

                    if (listener != null)
                        listener.onImageFailed(LoadedImageAsset.this);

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
     * Silent without a listener. Fires only when every map entry is LOADED or FAILED_LOADING.
     */
    protected final void notifyIfAllImagesFinished() {

        if (listener == null)
            return;

        boolean result = true;

        // Go over all loaded images and verify they finished - if one  didnt finish - do nothing.
        Set<MiterixNativeImageAssetType> keySet = loadedImages.keySet();
        for (MiterixNativeImageAssetType key : keySet) {
            LoadedImageAsset loadedImageAsset = loadedImages.get(key);

            if (loadedImageAsset.isFinishedLoadProcess() == false) {
                result = false;
                break;
            }
        }

        if (result)
            listener.onAllImagesFinished();
    }


    // Receives the progress of the image asset loading.
    interface ImageLoadListener {
        public void onImageLoaded(LoadedImageAsset loadedImageAsset);

        public void onImageFailed(LoadedImageAsset loadedImageAsset);

        public void onAllImagesFinished();
    }


    private ImageLoadListener listener;

    final void startImageLoading(ImageLoadListener listener) {
        // Stored before any load starts so download callbacks can reach it.
        this.listener = listener;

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
                    loadedImages.put(NativeAssetIdGeneration.getImageAssetTypeFromId(asset.getId()), loadedImage);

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
        this.listener = null;
    }


    /**
     * Set on the first call even when there are no trackers to send. Impressions are reported at
     * most once.
     */
    private boolean impressionTracked;

    public void trackImpression() {

        if (adResponse == null)
            return;

        if (!impressionTracked && adResponse.nativeResponse != null && adResponse.nativeResponse.getImptrackers() != null && adResponse.nativeResponse.getImptrackers().size() > 0) {
            TrackerSender tracker = new TrackerSender(true);
            tracker.send(adResponse.nativeResponse.getImptrackers());
        }

        impressionTracked = true;
    }


    /**
     * Set only by trackClick(link) when click trackers were sent. A click without trackers leaves
     * it false.
     */
    private boolean clickTracked;


    public void trackClick() {
        if (adResponse == null)
            return;

        // The once-only check applies here only. Calling trackClick(link) directly sends again.
        if (!clickTracked && adResponse.nativeResponse != null) {

            OpenRtbNativeResponseLink link = adResponse.nativeResponse.getLink();

            if (link != null)
                trackClick(link);
        }
    }


    public String getVastClickUrl() {
        if (this.adResponse == null) return null;
        VideoData vastData = adResponse.videoData;

        if ((vastData != null) && (!TextUtils.isEmpty(vastData.getClickUrl()))) {
            return adResponse.videoData.getClickUrl();
        }

        return null;
    }


    /**
     * Priority: video click URL, then the CTA data asset's link, then the ad-level link. Each link
     * goes through getValidUrlByLink().
     */
    public String getCallToActionUrl(Context context) {
        if (this.adResponse == null) return null;
        VideoData vastData = adResponse.videoData;

        if ((vastData != null) && (!TextUtils.isEmpty(vastData.getClickUrl()))) {
            return adResponse.videoData.getClickUrl();
        }

        if (adResponse.nativeResponse != null) {
            OpenRtbNativeResponseAsset dataAsset = getNativeDataAsset(MiterixNativeDataAssetType.CTA_TEXT);

            if (dataAsset != null) {
                String respLink = getValidUrlByLink(dataAsset.getLink(), context);
                if (respLink != null) return respLink;
            }

            OpenRtbNativeResponseLink link = adResponse.nativeResponse.getLink();
            if (link != null) {
                String respLink = getValidUrlByLink(link, context);
                if (respLink != null) return respLink;
            }
        }

        return null;
    }


    /**
     * Returns the primary URL only if some activity resolves ACTION_VIEW for it. Otherwise it
     * returns the fallback unchecked. Returns null when both are empty.
     */
    public String getValidUrlByLink(OpenRtbNativeResponseLink link, Context context) {

        if (link == null) {
            return null;
        }

        String uri = link.getUrl();

        if (!TextUtils.isEmpty(uri)) {
            // context is needed only when the primary URL is non-empty.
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


    public OpenRtbNativeResponseLink getNativeLink() {
        return (this.adResponse != null && this.adResponse.nativeResponse != null) ? (adResponse.nativeResponse.getLink()) : null;
    }


    /**
     * Returns true only if the link had at least one click tracker to send.
     */
    public boolean trackClick(OpenRtbNativeResponseLink link) {

        boolean result = false;

        if (link != null && link.getClicktrackers() != null && link.getClicktrackers().size() > 0) {
            TrackerSender tracker = new TrackerSender(true);
            tracker.send(link.getClicktrackers());

            clickTracked = true;

            result = true;
        }

        return result;
    }


    /**
     * Only a value equal to 1 counts as required. Null, 0 or any other number means not required.
     */
    private static boolean isAssetRequired(OpenRtbNativeResponseAsset asset) {

        if (asset != null) {
            Integer required = asset.getRequired();

            if (required != null)
                return required.equals(1);
        }

        return false;
    }


    /**
     * Removes by the type derived from the asset id. Whatever entry holds that type is dropped,
     * even a different wrapper object.
     */
    public void removeLoadedImage(LoadedImageAsset loadedImage) {
        if (loadedImage != null && loadedImage.getNativeAsset() != null) {
            MiterixNativeImageAssetType type = NativeAssetIdGeneration.getImageAssetTypeFromId(loadedImage.getNativeAsset().getId());

            if (loadedImages != null && loadedImages.containsKey(type))
                loadedImages.remove(type);
        }
    }
}
