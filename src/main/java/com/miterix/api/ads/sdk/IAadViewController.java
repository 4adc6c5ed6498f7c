package com.miterix.api.ads.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.miterix.api.ads.sdk.data.MiterixNativeRequestData;
import com.miterix.api.ads.sdk.data.NativeAssetIdGeneration;
import com.miterix.api.ads.sdk.nativead.request.OpenRtbNativeRequestBuilder;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponse;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeResponseAsset;
import com.miterix.api.ads.sdk.nativead.response.OpenRtbNativeSchemaResponseV10;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Loads the ads of one ad: it sends the request to the ad server on a background thread, reads the answer and its
 * X-IA-* headers, hands it on the main thread to the adapter that the answer names, and runs the refresh timer.
 * A native ad's adapter reports to this controller, which passes every event on to the ad; a banner or an
 * interstitial is kept here, loaded, until it is shown.
 */
class IAadViewController implements NativeAdListener, AdListener, InterstitialListener {

    private final Context context;
    private final MiterixNativeAd nativeAd;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Clears the pending flag before loading, so isAutoRefreshActive reads false while the new
     * request runs. requestAd stops the timer again anyway.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshPending = false;
            requestAd();
        }
    };

    private InternalAdType adType = InternalAdType.Native;
    private String contentId;
    private MiterixUserConfig userParams;
    private String keywords;
    private String facebookSiteId;
    private MiterixMediationName mediationName;
    private boolean autoRefresh = true;
    private boolean refreshPending;
    private MiterixNativeAdRequest adRequest;
    private MiterixNativeRequestData requestData;

    private AdLoadRequest loadRequest;
    /** The adapter of the ad being loaded, and of the ad delivered last. */
    private NativeAdAdapter loadingAdapter;
    private NativeAdAdapter currentAdapter;
    private AdSpotConfig currentSpot;
    private AdSpotConfig loadingSpot;
    /** The banner or interstitial: its adapter, the loaded banner's view, and the last failure. */
    private BaseAdapter bannerAdapter;
    private View adView;
    private boolean interstitialReady;
    private MiterixErrorCode lastError;

    IAadViewController(Context context, MiterixNativeAd nativeAd) {
        this.context = context;
        this.nativeAd = nativeAd;
    }

    void setAdType(InternalAdType adType) {
        this.adType = adType;
    }

    void setContentId(String contentId) {
        this.contentId = contentId;
    }

    void setUserParams(MiterixUserConfig userParams) {
        this.userParams = userParams;
    }

    void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    void setFacebookSiteId(String siteId) {
        facebookSiteId = siteId;
    }

    void setMediationName(MiterixMediationName name) {
        mediationName = name;
    }

    /**
     * With auto refresh on, a new ad is loaded after each load and after the fallback events of the ad.
     */
    void setAutoRefresh(Boolean enabled) {
        // A null argument throws NullPointerException on unboxing. Turning auto refresh on starts
        // no timer; the next load or resumeAutoRefresh does.
        autoRefresh = enabled;
        if (!autoRefresh) {
            stopAutoRefresh();
        }
    }

    void setAdRequest(MiterixNativeAdRequest adRequest) {
        this.adRequest = adRequest;
    }

    void setRequestData(MiterixNativeRequestData requestData) {
        this.requestData = requestData;
    }

    /**
     * Sends the request; the ad, or its failure, reaches the ad later on the main thread.
     *
     * @return false when the request body cannot be built
     */
    boolean requestAd() {
        String body = null;
        if (adType == InternalAdType.Native) {
            try {
                body = new OpenRtbNativeRequestBuilder(requestData).createBody();
            } catch (Exception e) {
                Logger.error("native request body not built: " + e);
            }
            // Returning here, before the cancel below, leaves any request in flight and the
            // refresh timer as they were.
            if (body == null) {
                return false;
            }
        }
        // The timer is stopped and the earlier request dropped first, so a late answer to it fails
        // the identity check in onResponse. Only the newest request can deliver.
        stopAutoRefresh();
        cancelAdRequest();
        final AdLoadRequest request = new AdLoadRequest();
        loadRequest = request;
        MiterixGlobalConfig globalConfig = DeviceSupport.getGlobalConfig();
        String appId = globalConfig == null ? null : globalConfig.getAppId();
        final AdSpotConfig spot;
        final String url;
        final AdResponse response;
        if (adType == InternalAdType.Native) {
            spot = new AdSpotConfig(adType, appId, contentId, adRequest);
            url = createUrl(spot, globalConfig, "native");
            response = new NativeAdResponse();
        } else {
            spot = adType == InternalAdType.Interstitial ? new IAInterstitialAdConfig(appId, contentId) : new AdSpotConfig(adType, appId, contentId, null);
            // Banners and interstitials use the base page plus their type; for example,
            // Interstitial adds "&t=interstitial". Their body stays null, so send issues a GET.
            url = createUrl(spot, globalConfig, "") + "&t=" + adType.name().toLowerCase();
            response = new AdResponse();
        }
        final String userAgent = IAAndroidConfig.getUserAgent(context);
        final String requestBody = body;
        // Each request gets its own thread. The result is posted to the main looper, so onResponse
        // and every adapter call run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MiterixErrorCode error = send(url, userAgent, requestBody, response);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResponse(request, spot, response, error);
                    }
                });
            }
        }, "IAadViewController").start();
        return true;
    }

    private String createUrl(AdSpotConfig spot, MiterixGlobalConfig globalConfig, String page) {
        UrlBuilder builder = UrlUtils.serverUrl(page);
        builder.addParam("aid", spot.getAppId());
        builder.addParam("cid", contentId);
        // This controller's keywords take precedence over the global ones. The user and mediation
        // values below follow the same order.
        builder.addParam("k", keywords != null ? keywords : globalConfig == null ? null : globalConfig.getKeywords());
        MiterixUserConfig user = userParams != null ? userParams : DeviceSupport.getUserParams();
        // Only ages 1 to 119 are sent; 0, negatives and 120 or more are left out.
        if (user != null && user.getAge() > 0 && user.getAge() < 120) {
            builder.addParam("a", Integer.toString(user.getAge()));
        }
        if (user != null && user.getGender() != null) {
            builder.addParam("g", user.getGender().value);
        }
        MiterixMediationName mediation = mediationName != null ? mediationName : globalConfig == null ? null : globalConfig.getMediationName();
        builder.addParam("med", mediation == null ? null : mediation.name());
        builder.addParam("fbsid", facebookSiteId);
        builder.addParam("aaid", IAAndroidConfig.getAdvertisingId());
        return builder.getUrl();
    }

    /**
     * Sends the request, a POST of the native request body or a GET of a banner, and reads the answer into the
     * response (background thread).
     *
     * @return the failure, or null for an ad
     */
    private static MiterixErrorCode send(String url, String userAgent, String body, AdResponse response) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(IAdefines.connectTimeoutMs);
            connection.setReadTimeout(IAdefines.readTimeoutMs);
            connection.setRequestProperty(IAdefines.HeaderParamsRequest.USER_AGENT.getHeaderName(), userAgent);
            // Only native requests carry a body; for the others the connection keeps its default
            // GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }

            HttpResponse headers = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, connection.getResponseCode(), ""));
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key. That entry is skipped,
                // since it is not a header.
                for (String value : header.getKey() == null ? java.util.Collections.<String>emptyList() : header.getValue()) {
                    headers.addHeader(header.getKey(), value);
                }
            }
            // These fields are filled before any status check, so a failed answer still carries
            // its session id and adapter name.
            response.networkName = IAAndroidConfig.getHeaderValue(headers, IAdefines.HeaderParamsResponse.SDK_ADAPTER_NAME);
            response.networkParams = IAAndroidConfig.getHeaderValue(headers, IAdefines.HeaderParamsResponse.SDK_ADAPTER_DATA);
            response.sessionId = IAAndroidConfig.getHeaderValue(headers, IAdefines.HeaderParamsResponse.SESSION_ID);
            response.clickTrackingUrl = IAAndroidConfig.getHeaderValue(headers, IAdefines.HeaderParamsResponse.SDK_CLICK_URL);
            String error = IAAndroidConfig.getHeaderValue(headers, IAdefines.HeaderParamsResponse.ERROR_CODE);
            response.status = error == null ? "OK" : error;
            // An error header takes precedence even over HTTP 200. An unknown code becomes
            // SERVER_INVALID_RESPONSE.
            if (error != null) {
                return toErrorCode(error);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return MiterixErrorCode.SERVER_INVALID_RESPONSE;
            }
            // Banner and interstitial markup is kept raw for the adapter; only native answers are
            // parsed.
            if (!(response instanceof NativeAdResponse)) {
                response.adContent = UrlUtils.readStream(connection.getInputStream());
                return null;
            }
            OpenRtbNativeSchemaResponseV10 schema = new Gson().fromJson(UrlUtils.readStream(connection.getInputStream()), OpenRtbNativeSchemaResponseV10.class);
            OpenRtbNativeResponse nativeResponse = schema == null ? null : schema.getNative();
            // An empty body, or JSON without a native object, counts as an invalid response.
            if (nativeResponse == null) {
                return MiterixErrorCode.SERVER_INVALID_RESPONSE;
            }
            ((NativeAdResponse) response).setResponse(nativeResponse);
            OpenRtbNativeResponseAsset video = nativeResponse.getAsset(NativeAssetIdGeneration.getVideoAssetId());
            // VAST is parsed only when the video asset holds a non-empty document. Otherwise the
            // native response has no VAST data set.
            if (video != null && video.getVideo() != null && !UrlUtils.isEmpty(video.getVideo().getVast())) {
                ((NativeAdResponse) response).setVastResponse(VastAdData.parse(video.getVideo().getVast()));
            }
            return null;
        } catch (SocketTimeoutException e) {
            return MiterixErrorCode.CONNECTION_TIMEOUT;
        } catch (java.io.IOException e) {
            Logger.debug("native request failed: " + e);
            return MiterixErrorCode.CONNECTION_ERROR;
        } catch (Exception e) {
            Logger.debug("native response not read: " + e);
            return MiterixErrorCode.SERVER_INVALID_RESPONSE;
        } finally {
            // This runs on every path, early returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static MiterixErrorCode toErrorCode(String error) {
        try {
            return MiterixErrorCode.valueOf(error.trim());
        } catch (IllegalArgumentException e) {
            return MiterixErrorCode.SERVER_INVALID_RESPONSE;
        }
    }

    /**
     * Main thread: hands the answer to its adapter, unless the request was cancelled meanwhile.
     */
    private void onResponse(AdLoadRequest request, AdSpotConfig spot, AdResponse response, MiterixErrorCode error) {
        // Answers to a replaced or cancelled request are dropped; only the request held in
        // loadRequest may proceed.
        if (request != loadRequest || !request.isActive()) {
            return;
        }
        if (error != null) {
            // A failure starts no refresh timer here.
            request.onLoadFailed();
            adFailed(error);
            return;
        }
        spot.setAdResponse(response);
        if (adType != InternalAdType.Native) {
            // A banner's or an interstitial's markup goes to the adapter that the answer names.
            bannerAdapter = BaseAdapterFactory.createInstance(context, this, spot, response);
            bannerAdapter.loadAd(request);
            return;
        }
        loadingSpot = spot;
        loadingAdapter = AdapterFactory.createAdapter(context, this, spot, response);
        loadingAdapter.loadAd(request);
    }

    /**
     * Stops the request in flight: its ad, if it still comes, is dropped.
     */
    void cancelAdRequest() {
        // The delivered ad and its adapter stay; only the load in progress is dropped.
        if (loadRequest != null) {
            loadRequest.cancel();
            loadRequest = null;
        }
        if (loadingAdapter != null) {
            loadingAdapter.invalidate();
            loadingAdapter = null;
        }
    }

    boolean isFallbackEnabled() {
        return autoRefresh;
    }

    /**
     * Loads a new ad after the delay; a delay of 0 or less loads none.
     */
    void loadFallbackAd(int delayMs) {
        // Returning before the timer is stopped means an already pending refresh is kept.
        if (delayMs <= 0) {
            return;
        }
        // Stopping first keeps at most one refresh pending.
        stopAutoRefresh();
        refreshPending = true;
        handler.postDelayed(refreshRunnable, delayMs);
    }

    boolean isAutoRefreshActive() {
        return refreshPending;
    }

    void pauseAutoRefresh() {
        stopAutoRefresh();
    }

    /**
     * Restarts the refresh timer with the given delay, or the refresh interval when it is 0.
     */
    void resumeAutoRefresh(int delayMs) {
        if (autoRefresh) {
            // Does nothing with auto refresh off. A delay of 0 or less falls back to the refresh
            // interval.
            loadFallbackAd(delayMs > 0 ? delayMs : IAdefines.refreshIntervalMs);
        }
    }

    void stopAutoRefresh() {
        handler.removeCallbacks(refreshRunnable);
        refreshPending = false;
    }

    /**
     * Registers the bound views with the ad's adapter, for its clicks.
     */
    void prepareImpression(NativeAdView adView, Map<View, OpenRtbNativeResponseAsset> assets) {
        // Before the first native ad is delivered there is no adapter, and the views are not
        // registered.
        if (currentAdapter != null) {
            currentAdapter.registerViews(adView, assets);
        }
    }

    /**
     * The spot of the ad delivered last.
     */
    AdSpotConfig getAdSession() {
        return currentSpot;
    }

    /**
     * Acts as a click on the ad's call to action.
     */
    void openLandingPage() {
        // Does nothing unless the delivered adapter wraps a BaseNativeAd.
        if (currentAdapter != null && currentAdapter.adapter instanceof BaseNativeAd) {
            ((BaseNativeAd) currentAdapter.adapter).showCta();
        }
    }

    /**
     * The loaded banner's view.
     */
    View getAdView() {
        return adView;
    }

    /**
     * Shows the loaded interstitial.
     */
    boolean showInterstitial() {
        // This is false until the adapter reports loaded, and false again once the interstitial is
        // dismissed.
        if (!interstitialReady || !(bannerAdapter instanceof InterstitialAdapter)) {
            return false;
        }
        ((InterstitialAdapter) bannerAdapter).show();
        return true;
    }

    MiterixErrorCode getLastError() {
        return lastError;
    }

    void destroy() {
        // Stopping the timer keeps a pending refresh from sending a new request after destroy.
        stopAutoRefresh();
        cancelAdRequest();
        if (bannerAdapter != null) {
            bannerAdapter.invalidate();
            bannerAdapter = null;
        }
        if (currentAdapter != null) {
            currentAdapter.invalidate();
            currentAdapter = null;
        }
    }

    // The adapter's events, passed on to the ad

    /**
     * The loaded ad replaces the one before, whose adapter is let go, and the refresh timer starts. A banner's view
     * is kept.
     */
    @Override
    public void adLoaded(Object adData) {
        // A banner's view is only stored here: no refresh timer is started and nativeAd is not
        // told.
        if (adType != InternalAdType.Native) {
            adView = (View) adData;
            loadRequest = null;
            return;
        }
        // When both fields hold the same adapter it must not be invalidated, because it stays in
        // use.
        if (currentAdapter != null && currentAdapter != loadingAdapter) {
            currentAdapter.invalidate();
        }
        // The swap happens before nativeAd is told, so getAdSession and prepareImpression called
        // from its callback already see the new ad.
        currentAdapter = loadingAdapter;
        currentSpot = loadingSpot;
        loadingAdapter = null;
        loadRequest = null;
        if (autoRefresh) {
            loadFallbackAd(IAdefines.refreshIntervalMs);
        }
        nativeAd.adLoaded(adData);
    }

    @Override
    public void adFailed(MiterixErrorCode errorCode) {
        // The error is kept even when there is no ad to tell.
        lastError = errorCode;
        if (nativeAd != null) {
            nativeAd.adFailed(errorCode);
        }
    }

    @Override
    public void adClicked() {
        if (nativeAd != null) {
            nativeAd.adClicked();
        }
    }

    @Override
    public void defaultAdLoaded(View view) {
        // A default ad follows the same path as a loaded one.
        adLoaded(view);
    }

    @Override
    public void adLoaded() {
        // Marks the interstitial ready; showInterstitial checks this flag.
        interstitialReady = true;
    }

    @Override
    public void adShown() {
        Logger.debug("interstitial shown");
    }

    @Override
    public void adDismissed() {
        interstitialReady = false;
    }

    @Override
    public void adExpanded() {
        Logger.debug("banner expanded");
    }

    @Override
    public void adCollapsed() {
        Logger.debug("banner collapsed");
    }

    @Override
    public void adResized() {
        Logger.debug("banner resized");
    }

    @Override
    public void applicationInTheBackground() {
        if (nativeAd != null) {
            nativeAd.applicationInTheBackground();
        }
    }

    @Override
    public void internalBrowserDismissed() {
        if (nativeAd != null) {
            nativeAd.internalBrowserDismissed();
        }
    }

    @Override
    public void nativeAdImpression(MiterixNativeAdData data) {
        nativeAd.nativeAdImpression(data);
    }

    @Override
    public void nativeAdCompleted(MiterixNativeAdData data) {
        nativeAd.nativeAdCompleted(data);
    }
}
