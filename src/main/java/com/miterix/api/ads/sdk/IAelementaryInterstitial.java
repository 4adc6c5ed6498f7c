/*
 * Checks the server response for an interstitial. If it has ad content, the response is stored on
 * the config, and the config, its VAST flag and the listener go to MiterixInterstitialAdActivity
 * through static calls before the activity is asked to preload. A null config, a null response or
 * empty content all end in SERVER_INVALID_RESPONSE, and nothing reaches the activity in those
 * cases.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;

/**
 * Interstitial controller that passes config, listener and response to
 * MiterixInterstitialAdActivity through its static setters. Loading runs in that activity, and
 * show() only starts it.
 */
class IAelementaryInterstitial extends BannerAdBase
{
    protected Context context;
    protected AdSpotConfig config;

    /**
     * The response is set on the config before the config goes to the activity, and both config
     * and listener are set before preLoadAd is called.
     */
    protected void preLoadAd(BannerAdBase.BannerAdListener requestCallback,  AdSpotConfig config, AdServerResponse responseData)
    {
        Logger.debug("IAelementaryInterstitial preLoadAd, response data = " + responseData);
        config.setAdResponse(responseData);
        MiterixInterstitialAdActivity.setConfig(config, config.isVastAd());
        MiterixInterstitialAdActivity.setInterfaceListener(requestCallback);
        MiterixInterstitialAdActivity.preLoadAd(context);
    }

    @Override
    protected void show()
    {
        // Relies on load having stored a config. The cast fails unless that config is an
        // IAInterstitialAdConfig.
        MiterixInterstitialAdActivity.start(context, ((IAInterstitialAdConfig) config).getDisplayMode());
    }

    @Override
    protected void load(Context context, BannerAdBase.BannerAdListener callback, AdSpotConfig config, AdServerResponse responseData)
    {
        this.context = context;
        if (null != config)
        {
            if (!isValidResponse(responseData))
            {
                callback.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
                return;
            }
            this.config = config;
            preLoadAd(callback, this.config, responseData);
        }
        else
        {
            callback.onAdFailed(MiterixErrorCode.SERVER_INVALID_RESPONSE);
        }
    }

    @Override
    protected void invalidate()
    {
        MiterixInterstitialAdActivity.onInvalidate();
    }

    /**
     * A null response counts as invalid, and so does one whose ad content UrlUtils.isEmpty
     * rejects.
     */
    private boolean isValidResponse(AdServerResponse adRequest)
    {
        boolean validResponse = true;
        if (null == adRequest || UrlUtils.isEmpty(adRequest.getAdContent()))
        {
            validResponse = false;
        }
        return validResponse;
    }

}
