package com.miterix.api.ads.sdk;

/**
 * The global configuration file for miterix's SDK initialization
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class MiterixGlobalConfig {
    /**
     * Every field starts null or false until its setter runs. Each setter returns this for
     * chaining.
     */
    private String appId = null;
    private MiterixMediationName mediationName = null;
    private String keywords = null;
    /**
     * A flag to signify usage of remote test configurations
     */
    private boolean remoteTestConfiguration = false;

    public MiterixGlobalConfig setAppId(String aAppId){
        // An app ID that UrlUtils.isEmpty treats as empty is only logged. Any earlier app ID is
        // kept. Otherwise the sanitized form is stored, not the raw string.
        if(!UrlUtils.isEmpty(aAppId))
            appId = UrlUtils.sanitize(aAppId);
        else
            Logger.e("The appID is invalid! Please provide the appID that you generated in miterix's console under your account in order to get ads and track your performance and revenues!");
        return this;
    }

    public String getAppId(){
        return appId;
    }


    /**
     * This method set's the name of the mediation that handles us!
     * This really helps us to identify how we can help you and gives us important data regarding your integration.
     * PLEASE use it if you are showing us through a mediation!
     *
     * @param aMediationName - Your preferred mediation
     * @return this instance
     */
    public MiterixGlobalConfig setMediationName(MiterixMediationName aMediationName){
        mediationName = aMediationName;
        return this;
    }

    public MiterixMediationName getMediationName(){
        return mediationName;
    }

    /**
     * The keywords for the ad traffic which affect targeting and ad content.
     * Please use comma (",") to separate keywords, and inside phrases with spaces use dash ("-")
     * e.g. "games, puzzles, Mario-Bros"
     *
     * @param keywords - the preferred keywords for the ad traffic
     * @return this instance
     */
    public MiterixGlobalConfig setKeywords(String keywords) {
        // Keywords are stored verbatim. The comma and dash format described above is not checked
        // or changed here.
        this.keywords = keywords;
        return this;
    }

    /**
     * The keywords used for ad traffic.
     * @return Current keywords set
     */
    public String getKeywords() {
        return keywords;
    }

    /**
     * Sets all ad requests to be fetched using remote test configurations
     *
     * @return this instance
     */
    @Deprecated
    public MiterixGlobalConfig useRemoteTestConfiguration(){
        // Once set, this flag has no public way to be turned off again. It can only be read inside
        // this package.
        remoteTestConfiguration = true;
        return this;
    }

    @Deprecated
    boolean isRemoteTestConfiguration(){
        return remoteTestConfiguration;
    }

}
