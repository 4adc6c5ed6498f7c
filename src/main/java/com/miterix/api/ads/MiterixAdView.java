package com.miterix.api.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The web view that requests, shows and refreshes the ad of a {@link MiterixAd} or of {@link MiterixFullScreenView}.<br>
 * Requests run on a background thread (the refresh timer's, or a thread of their own for an immediate request); their
 * results are handed to the main thread, where the ad is loaded and the listener is told.
 */
class MiterixAdView extends WebView implements IaGeneralJavascriptBridge.GeneralJavascriptBridgeInterface {

    /**
     * True while the unique-ID report has not been sent with success, so that the next refresh sends it again.
     */
    static boolean isUIDReportStatusFailed = true;

    /**
     * Schedules the refresh requests.
     */
    MiterixAdViewScheduler refreshTask;

    // Response headers of the ad server
    private static final String HEADER_WIDTH = "X-IA-Ad-Width";
    private static final String HEADER_HEIGHT = "X-IA-Ad-Height";
    private static final String HEADER_AD_TYPE = "X-IA-Ad-Type";
    private static final String HEADER_ERROR = "X-IA-Error";

    /**
     * The X-IA-Ad-Type value of a default (house) ad.
     */
    private static final String DEFAULT_AD_TYPE = "default";

    /**
     * This applies to the connect and to the read separately.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * The gravity of each {@link MiterixAd.IaAdAlignment}, by ordinal.
     */
    private static final int[] ALIGNMENT_GRAVITY = {
        Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.RIGHT,
        Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.RIGHT,
        Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER, Gravity.CENTER_VERTICAL | Gravity.RIGHT
    };

    private final Handler mainHandler = new Handler( Looper.getMainLooper() );
    private final String appID;
    private final MiterixAd.IaAdType adType;
    private final String distID;
    private final byte testMode;
    private MiterixAd.IaAdAlignment adAlignment;
    private IaInternalListener internalListener;

    private int originalRefreshInterval;
    /**
     * Read and written from both the request thread and the main thread.
     */
    private volatile boolean autorefreshEnabled = true;
    private volatile boolean isRefreshing;
    private boolean isFirstRequestStarted;
    private boolean isCleanedUp;

    // Targeting, sent with every request
    private int age = -1;
    private String gender;
    private String keywords;
    private int requiredAdWidth = -1;
    private int requiredAdHeight = -1;
    private int optionalAdWidth = -1;
    private int optionalAdHeight = -1;

    private int calcAdWidth;
    private int calcAdHeight;
    private int retrievedAdWidth = -1;
    private int retrievedAdHeight = -1;

    /**
     * The URL of the next request, built by {@link #createAdRequest()}.
     */
    private volatile String adRequestUrl;

    // Rich media (MRAID and ORMMA)
    private final IaJavascriptBridge mraidBridge;
    private final WebChromeClient chromeClient;
    private JSONObject resizeProperties;
    private JSONObject orientationProperties;
    private boolean isExpanded;
    private boolean isResized;
    /**
     * The sizes of this view and of its MiterixAd, and the position, in the default state.
     */
    private int[ ] defaultSize;
    private JSONObject defaultPosition;
    /**
     * Where this view sits in the default state; an expand moves it to the top of its window until close.
     */
    private ViewGroup defaultParent;
    private ViewGroup.LayoutParams defaultParams;
    /**
     * The HTML of the ad shown, and whether an expand has replaced it with the page of a URL.
     */
    private String adHtml;
    private boolean isTwoPartExpand;
    private int orientationBeforeExpand = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private Button closeButton;
    private View html5CustomView;
    private WebChromeClient.CustomViewCallback html5CustomViewCallback;

    /**
     * @param optionalParams
     *            the query fragment of {@link MiterixAd#getOptionalParams}; its values become the initial targeting.
     */
    @SuppressLint ( "SetJavaScriptEnabled" )
    MiterixAdView( Context context, String appID, MiterixAd.IaAdType adType, int refreshInterval, String distID, String optionalParams, byte testMode,
                   MiterixAd.IaAdAlignment adAlignment ) {
        super( context );
        this.appID = appID;
        this.adType = adType;
        this.distID = distID;
        this.testMode = testMode;
        this.adAlignment = adAlignment;
        this.originalRefreshInterval = refreshInterval;
        readOptionalParams( optionalParams );
        // This comes after readOptionalParams, so a rectangle's 300 by 250 wins over any rw or rh
        // in the optional params.
        if( adType == MiterixAd.IaAdType.Rectangle ) {
            // A rectangle is always 300 by 250, with or without meta-data.
            requiredAdWidth = 300;
            requiredAdHeight = 250;
        }

        getSettings().setJavaScriptEnabled( true );
        IaSettings.setPlugins( getSettings() );
        // 0 is a fully transparent color, so the container shows through around the ad.
        setBackgroundColor( 0 );
        refreshTask = new MiterixAdViewScheduler();

        // The ad's JavaScript reaches the view through these objects.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The screen size in pixels becomes the bridges' maximum size in dp.
        int maxWidth = toDp( metrics.widthPixels );
        int maxHeight = toDp( metrics.heightPixels );
        mraidBridge = new IaJavascriptBridge( this, context, maxWidth, maxHeight );
        addJavascriptInterface( mraidBridge, "MiterixMraidBridge" );
        addJavascriptInterface( new IaORMMAJavascriptBridge( this, context, maxWidth, maxHeight ), "MiterixOrmmaBridge" );
        addJavascriptInterface( new IaGeneralJavascriptBridge( this ), "MiterixGeneralBridge" );
        setWebViewClient( new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                // A link in the ad is a click-through.
                open( url );
                // True keeps the ad page loaded. The link opens outside the web view instead.
                return true;
            }

            @Override
            public void onPageFinished( WebView view, String url ) {
                // Tells the MRAID ad where it is and how much room it has.
                mraidBridge.setScreenSize( getScreenSize() );
                mraidBridge.setMaxSize( getMaxSize() );
                mraidBridge.setDefaultPosition( getDefaultPosition() );
                mraidBridge.setCurrentPosition( getCurrentPosition() );
            }
        } );
        chromeClient = new WebChromeClient() {

            @Override
            public void onShowCustomView( View view, CustomViewCallback callback ) {
                // An HTML5 video in full screen, over the activity.
                if( getContext() instanceof Activity ) {
                    // The custom view is kept so that onHideCustomView can remove it and call the
                    // callback.
                    html5CustomView = view;
                    html5CustomViewCallback = callback;
                    ( (ViewGroup) ( (Activity) getContext() ).getWindow().getDecorView() ).addView( view, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
                }
                else {
                    // Without an Activity there is no window to cover, so the video leaves full
                    // screen at once.
                    callback.onCustomViewHidden();
                }
            }

            @Override
            public void onHideCustomView() {
                if( html5CustomView != null ) {
                    ( (ViewGroup) html5CustomView.getParent() ).removeView( html5CustomView );
                    html5CustomView = null;
                    html5CustomViewCallback.onCustomViewHidden();
                }
            }
        };
        setWebChromeClient( chromeClient );
    }

    /**
     * Reads the "&key=value" fragment into the targeting fields.
     */
    private void readOptionalParams( String optionalParams ) {
        if( optionalParams == null ) {
            return;
        }
        for( String pair : optionalParams.split( "&" ) ) {
            int eq = pair.indexOf( '=' );
            // Pieces with no '=' or with an empty key are skipped, such as the empty piece before
            // a leading '&'. An empty value is kept as it is.
            if( eq <= 0 ) {
                continue;
            }
            String key = pair.substring( 0, eq );
            String value = pair.substring( eq + 1 );
            // A number that does not parse leaves the field at its previous value.
            try {
                if( key.equals( "a" ) ) {
                    age = Integer.parseInt( value );
                }
                else if( key.equals( "g" ) ) {
                    gender = value;
                }
                else if( key.equals( "k" ) ) {
                    keywords = value;
                }
                else if( key.equals( "rw" ) ) {
                    requiredAdWidth = Integer.parseInt( value );
                }
                else if( key.equals( "rh" ) ) {
                    requiredAdHeight = Integer.parseInt( value );
                }
                else if( key.equals( "ow" ) ) {
                    optionalAdWidth = Integer.parseInt( value );
                }
                else if( key.equals( "oh" ) ) {
                    optionalAdHeight = Integer.parseInt( value );
                }
            }
            catch( NumberFormatException e ) {
            }
        }
    }

    void setInternalListener( IaInternalListener listener ) {
        internalListener = listener;
    }

/*
 * ********************************************************** REQUEST **********************************************************
 */

    /**
     * The first request starts when the view is attached, whatever way the ad was created; the containing
     * {@link MiterixAd} is GONE until an ad arrives, so nothing else would start it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyAlignment();
        // The first request starts only once. It does not start after cleanUp, or while a request
        // is already running.
        if( !isFirstRequestStarted && !isCleanedUp && !isRefreshing ) {
            performHttpRequest();
        }
    }

    /**
     * Starts a request now, on a thread of its own.
     */
    void performHttpRequest() {
        isFirstRequestStarted = true;
        // Set before the thread starts, so that the flag already holds when the caller returns.
        isRefreshing = true;
        new Thread( new MiterixRefreshTask( this, null ) ).start();
    }

    /**
     * The host that the test mode selects: 0 is production, -1 and 1 to 6 the test hosts in their order.
     */
    private String getHostUrl() {
        switch( testMode ) {
            case -1:
                return MiterixDefines.TEST_HOST_URL;
            case 1:
                return MiterixDefines.TEST01_HOST_URL;
            case 2:
                return MiterixDefines.TEST02_HOST_URL;
            case 3:
                return MiterixDefines.CERT_HOST_URL;
            case 4:
                return MiterixDefines.DEV01_HOST_URL;
            case 5:
                return MiterixDefines.DEV02_HOST_URL;
            case 6:
                return MiterixDefines.CLIENT01_HOST_URL;
            default:
                // Any test mode outside -1 to 6 also selects production.
                return MiterixDefines.HOST_URL;
        }
    }

    /**
     * Builds the URL of the next request from the app ID, the dist ID and the current targeting, with the keys and
     * rules of {@link MiterixAd#getOptionalParams}.
     */
    void createAdRequest() {
        StringBuilder url = new StringBuilder( getHostUrl() );
        url.append( "?aid=" ).append( encode( appID ) );
        if( distID != null && distID.length() > 0 ) {
            url.append( "&did=" ).append( encode( distID ) );
        }
        // Only ages 2 to 119 are sent. The default of -1, and any unparsable "a" value, leave the
        // key out.
        if( age > 1 && age < 120 ) {
            url.append( "&a=" ).append( age );
        }
        if( gender != null ) {
            url.append( "&g=" ).append( encode( gender ) );
        }
        if( keywords != null ) {
            // Spaces are removed before encoding, so "red car" is sent as "redcar".
            url.append( "&k=" ).append( encode( keywords.replace( " ", "" ) ) );
        }
        // A text ad sends no size.
        if( adType != MiterixAd.IaAdType.Text ) {
            if( requiredAdWidth > 0 ) {
                url.append( "&rw=" ).append( requiredAdWidth );
            }
            if( requiredAdHeight > 0 ) {
                url.append( "&rh=" ).append( requiredAdHeight );
            }
            // An optional width is sent only when no required width is. A request never carries
            // both rw and ow.
            if( requiredAdWidth <= 0 && optionalAdWidth > 0 ) {
                url.append( "&ow=" ).append( optionalAdWidth );
            }
            if( requiredAdHeight <= 0 && optionalAdHeight > 0 ) {
                url.append( "&oh=" ).append( optionalAdHeight );
            }
        }
        adRequestUrl = url.toString();
    }

    private static String encode( String value ) {
        try {
            return URLEncoder.encode( value, "UTF-8" );
        }
        catch( Exception e ) {
            return "";
        }
    }

    /**
     * Requests the ad built by {@link #createAdRequest()} on the calling thread, then shows it on the main thread.
     */
    void requestAd() {
        isRefreshing = true;
        String html = null;
        String adTypeHeader = null;
        int width = -1;
        int height = -1;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL( adRequestUrl ).openConnection();
            connection.setConnectTimeout( TIMEOUT_MS );
            connection.setReadTimeout( TIMEOUT_MS );
            // A 200 response with an X-IA-Error header counts as no ad, the same as any other
            // status.
            if( connection.getResponseCode() == HttpURLConnection.HTTP_OK && connection.getHeaderField( HEADER_ERROR ) == null ) {
                width = parseInt( connection.getHeaderField( HEADER_WIDTH ) );
                height = parseInt( connection.getHeaderField( HEADER_HEIGHT ) );
                adTypeHeader = connection.getHeaderField( HEADER_AD_TYPE );
                html = readAll( connection.getInputStream() );
            }
            else {
                Log.w( MiterixDefines.IA, "No ad: " + connection.getResponseCode() + " " + connection.getHeaderField( HEADER_ERROR ) );
            }
        }
        catch( Exception e ) {
            Log.e( MiterixDefines.IA, "Ad request failed: " + e );
        }
        finally {
            if( connection != null ) {
                connection.disconnect();
            }
        }
        // Final copies are made for the runnable posted to the main thread.
        final String adHtml = html;
        // A missing ad-type header gives false. The comparison ignores case.
        final boolean isDefault = DEFAULT_AD_TYPE.equalsIgnoreCase( adTypeHeader );
        final int adWidth = width;
        final int adHeight = height;
        mainHandler.post( new Runnable() {

            @Override
            public void run() {
                onAdResponse( adHtml, isDefault, adWidth, adHeight );
            }
        } );
    }

    /**
     * Main thread: shows the ad (or reports the failure), then schedules the next refresh.
     */
    private void onAdResponse( String html, boolean isDefault, int width, int height ) {
        // After cleanUp, a response that was already posted is dropped, and no further refresh is
        // scheduled.
        if( isCleanedUp ) {
            return;
        }
        // A refresh that lands while the ad is expanded or resized is dropped; close schedules the next one.
        if( isExpanded || isResized ) {
            // The flag is cleared but nothing is scheduled here. The refresh only resumes from
            // close.
            isRefreshing = false;
            return;
        }
        // An empty or blank body is a failure. The next refresh is still scheduled below.
        if( html == null || html.trim().length() == 0 ) {
            isRefreshing = false;
            if( internalListener != null ) {
                internalListener.onIaAdFailed();
            }
        }
        else {
            retrievedAdWidth = width;
            retrievedAdHeight = height;
            // Read before adHtml is replaced, so only the first ad that arrives makes the
            // container visible.
            boolean isFirstAd = adHtml == null;
            adHtml = html;
            // Relative URLs in the ad resolve against the host of the request.
            loadDataWithBaseURL( getHostUrl(), html, "text/html", "UTF-8", null );
            if( getParent() instanceof MiterixAd ) {
                MiterixAd parent = (MiterixAd) getParent();
                // The layout takes calcAdWidth and calcAdHeight as they stand after this call.
                // Both size headers must be positive for the view to be resized.
                if( width > 0 && height > 0 ) {
                    parent.calcLayoutAdSize();
                    getLayoutParams().width = calcAdWidth;
                    getLayoutParams().height = calcAdHeight;
                    requestLayout();
                }
                // Still flagged as refreshing, so that the container's visibility change starts no second request. Only the
                // first ad shows the container; after it, the container keeps the visibility the app gives it.
                if( isFirstAd ) {
                    parent.setVisibility( View.VISIBLE );
                }
            }
            isRefreshing = false;
            if( internalListener != null ) {
                if( isDefault ) {
                    internalListener.onIaDefaultAdReceived();
                }
                else {
                    internalListener.onIaAdReceived();
                }
            }
        }
        // This reschedules after a success and after a failure alike. With isOneShot false, the
        // original interval is set to itself.
        if( autorefreshEnabled && originalRefreshInterval > 0 ) {
            setRefreshInterval( originalRefreshInterval, false );
        }
    }

    /**
     * Sends the unique-ID report of this device; {@link #isUIDReportStatusFailed} keeps the outcome.
     */
    void postData() {
        HttpURLConnection connection = null;
        try {
            String androidId = Settings.Secure.getString( getContext().getContentResolver(), Settings.Secure.ANDROID_ID );
            // The uid is the lowercase hex SHA-1 of ANDROID_ID, 40 characters. A null ID is hashed
            // as an empty string.
            String query = "aid=" + encode( appID ) + "&uid=" + sha1( androidId == null ? "" : androidId );
            // The parameters travel in the URL of the POST, and no body is written.
            connection = (HttpURLConnection) new URL( MiterixDefines.REGISTER_URL + MiterixDefines.UNIQUE_IDS_REPORT_PAGE + query ).openConnection();
            connection.setConnectTimeout( TIMEOUT_MS );
            connection.setReadTimeout( TIMEOUT_MS );
            connection.setRequestMethod( "POST" );
            // Any status other than 200, or any exception, leaves the report flagged so the next
            // refresh sends it again.
            isUIDReportStatusFailed = connection.getResponseCode() != HttpURLConnection.HTTP_OK;
        }
        catch( Exception e ) {
            isUIDReportStatusFailed = true;
        }
        finally {
            if( connection != null ) {
                connection.disconnect();
            }
        }
    }

    private static String sha1( String value ) throws Exception {
        StringBuilder hex = new StringBuilder();
        for( byte b : MessageDigest.getInstance( "SHA-1" ).digest( value.getBytes( "UTF-8" ) ) ) {
            // %02x turns a signed byte into two digits, for example -1 into "ff". The 20 bytes of
            // the digest give 40 characters.
            hex.append( String.format( "%02x", b ) );
        }
        return hex.toString();
    }

    private static int parseInt( String value ) {
        try {
            // A missing header (null) or a non-number gives -1. The size check in onAdResponse
            // then skips the resize.
            return Integer.parseInt( value.trim() );
        }
        catch( Exception e ) {
            return -1;
        }
    }

    private static String readAll( InputStream in ) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[ ] buffer = new byte[ 4096 ];
            int n;
            while( ( n = in.read( buffer ) ) != -1 ) {
                out.write( buffer, 0, n );
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return out.toString( "UTF-8" );
        }
        finally {
            // The stream is closed even when a read throws.
            in.close();
        }
    }

/*
 * ********************************************************** REFRESH **********************************************************
 */

    boolean isAutorefreshEnabled() {
        return autorefreshEnabled;
    }

    /**
     * A flag read after each load; it schedules nothing by itself.
     */
    void setAutorefreshEnabled( boolean enabled ) {
        autorefreshEnabled = enabled;
    }

    /**
     * Schedules a refresh after the given seconds, or cancels the pending one when seconds <= 0.
     *
     * @param isOneShot
     *            true for a single refresh that leaves the original interval as it is.
     */
    void setRefreshInterval( int seconds, boolean isOneShot ) {
        if( refreshTask == null ) {
            return;
        }
        // A one-shot refresh, or a cancel (seconds <= 0), leaves the original interval unchanged.
        if( !isOneShot && seconds > 0 ) {
            originalRefreshInterval = seconds;
        }
        if( seconds > 0 ) {
            // Marked as started, so that attaching the view later starts no extra request.
            isFirstRequestStarted = true;
            refreshTask.scheduleTask( new MiterixRefreshTask( this, refreshTask ), seconds );
        }
        else {
            refreshTask.cancelRefreshTask();
        }
    }

    int getOriginalRefreshInterval() {
        return originalRefreshInterval;
    }

    void setOriginalRefreshInterval( int refreshInterval ) {
        originalRefreshInterval = refreshInterval;
    }

    boolean isRefreshing() {
        return isRefreshing;
    }

/*
 * ********************************************************** SIZES **********************************************************
 */

    /**
     * Turns an ad width in dp into the on-screen width in pixels.
     */
    void calcAdWidth( int width ) {
        // For example, 320 dp at density 1.5 becomes 480 px.
        calcAdWidth = Math.round( width * getResources().getDisplayMetrics().density );
    }

    /**
     * Turns an ad height in dp into the on-screen height in pixels.
     */
    void calcAdHeight( int height ) {
        calcAdHeight = Math.round( height * getResources().getDisplayMetrics().density );
    }

    int getCalcAdWidth() {
        return calcAdWidth;
    }

    int getCalcAdHeight() {
        return calcAdHeight;
    }

    int getRetrievedAdWidth() {
        return retrievedAdWidth;
    }

    int getRetrievedAdHeight() {
        return retrievedAdHeight;
    }

/*
 * ********************************************************** GETTERS AND SETTERS **********************************************************
 */

    String getAppID() {
        return appID;
    }

    MiterixAd.IaAdAlignment getAdAlignment() {
        return adAlignment;
    }

    void setAdAlignment( MiterixAd.IaAdAlignment adAlignment ) {
        this.adAlignment = adAlignment;
        applyAlignment();
    }

    /**
     * Places this view in its {@link MiterixAd} as the alignment says.
     */
    private void applyAlignment() {
        if( adAlignment != null && getParent() instanceof MiterixAd ) {
            ( (MiterixAd) getParent() ).setGravity( ALIGNMENT_GRAVITY[ adAlignment.ordinal() ] );
        }
    }

    void setAdKeywords( String keywords ) {
        this.keywords = keywords;
    }

    void setRequiredAdWidth( int width ) {
        requiredAdWidth = width;
    }

    void setRequiredAdHeight( int height ) {
        requiredAdHeight = height;
    }

    int getRequiredAdWidth() {
        return requiredAdWidth;
    }

    int getRequiredAdHeight() {
        return requiredAdHeight;
    }

    void setOptionalAdWidth( int width ) {
        optionalAdWidth = width;
    }

    void setOptionalAdHeight( int height ) {
        optionalAdHeight = height;
    }

    void setAge( int age ) {
        this.age = age;
    }

    void setGender( String gender ) {
        this.gender = gender;
    }

/*
 * ********************************************************** RICH MEDIA **********************************************************
 * Called by the JavaScript bridges on their own thread: the work on the view is posted to the main thread.
 */

    private int toDp( int pixels ) {
        // For example, 1080 px at density 2.625 becomes 411 dp, rounded from 411.43.
        return Math.round( pixels / getResources().getDisplayMetrics().density );
    }

    private JSONObject size( int x, int y, int width, int height ) {
        JSONObject json = new JSONObject();
        try {
            json.put( "x", toDp( x ) ).put( "y", toDp( y ) ).put( "width", toDp( width ) ).put( "height", toDp( height ) );
        }
        catch( JSONException e ) {
        }
        return json;
    }

    /**
     * Tells the ad's MRAID JavaScript of an error.
     */
    void raiseError( final String message, final String action ) {
        raiseError( message, action, "mraid" );
    }

    /**
     * Tells the ad's JavaScript of an error, through the object of the bridge that was called: mraid or ormma.
     */
    void raiseError( final String message, final String action, final String bridgeObject ) {
        mainHandler.post( new Runnable() {

            @Override
            public void run() {
                // JSONObject.quote escapes quotes and backslashes, so each argument stays one
                // string literal in the script.
                loadUrl( "javascript:window." + bridgeObject + ".fireErrorEvent(" + JSONObject.quote( message ) + "," + JSONObject.quote( action ) + ")" );
            }
        } );
    }

    /**
     * Keeps the default state's sizes, place and position before the first resize or expand, and holds the refresh
     * until close.
     */
    private void saveDefaultState() {
        // Only the first resize or expand saves anything. A resize followed by an expand keeps the
        // true default state, and one close returns to it.
        if( !isExpanded && !isResized ) {
            // The refresh is cancelled here, and only close schedules it again.
            refreshTask.cancelRefreshTask();
            defaultParent = (ViewGroup) getParent();
            defaultParams = getLayoutParams();
            // When the parent is not a MiterixAd, its two sizes are kept as 0. setAdSize ignores
            // them, because it only sizes a MiterixAd parent.
            ViewGroup.LayoutParams parentParams = getParent() instanceof MiterixAd ? ( (View) getParent() ).getLayoutParams() : null;
            defaultSize = new int[ ] { getLayoutParams().width, getLayoutParams().height, parentParams == null ? 0 : parentParams.width,
                parentParams == null ? 0 : parentParams.height };
            defaultPosition = getCurrentPosition();
        }
    }

    /**
     * Sizes this view and, for a banner, its MiterixAd.
     */
    private void setAdSize( int width, int height, int parentWidth, int parentHeight ) {
        // The view must already have layout params, that is, it must have been added to a parent.
        getLayoutParams().width = width;
        getLayoutParams().height = height;
        if( getParent() instanceof MiterixAd && ( (View) getParent() ).getLayoutParams() != null ) {
            ( (View) getParent() ).getLayoutParams().width = parentWidth;
            ( (View) getParent() ).getLayoutParams().height = parentHeight;
        }
        requestLayout();
    }

    /**
     * Resizes the ad to the given size in dp; the bridge has checked it against the maximum size.
     */
    void resize( final int width, final int height ) {
        mainHandler.post( new Runnable() {

            @Override
            public void run() {
                saveDefaultState();
                calcAdWidth( width );
                calcAdHeight( height );
                // The MiterixAd is given the same size as the ad, so that the resized ad is not
                // clipped by its container.
                setAdSize( calcAdWidth, calcAdHeight, calcAdWidth, calcAdHeight );
                isResized = true;
                if( internalListener != null ) {
                    internalListener.onIaAdResize();
                }
            }
        } );
    }

    /**
     * Resizes the ad as the stored resize properties say.
     *
     * @return the new width and height in dp, or null when no size was set.
     */
    int[ ] resize() {
        if( resizeProperties == null || !resizeProperties.has( "width" ) || !resizeProperties.has( "height" ) ) {
            return null;
        }
        // optInt gives 0 for a value that is not a number.
        int[ ] size = { resizeProperties.optInt( "width" ), resizeProperties.optInt( "height" ) };
        resize( size[ 0 ], size[ 1 ] );
        return size;
    }

    JSONObject getResizeProperties() {
        // The stored object itself is returned, so changes made by the caller change the stored
        // properties.
        return resizeProperties == null ? new JSONObject() : resizeProperties;
    }

    void setResizeProperties( JSONObject properties ) {
        resizeProperties = properties;
    }

    /**
     * Starts the activity of an intent that acts for the ad; tells the ad when nothing can.
     */
    private boolean startIntent( Intent intent, String action, String bridgeObject ) {
        try {
            // Needed because the context may not be an Activity. Starting an activity from any
            // other context requires a new task.
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            getContext().startActivity( intent );
            return true;
        }
        catch( ActivityNotFoundException e ) {
            raiseError( "No activity for " + action, action, bridgeObject );
            return false;
        }
    }

    /**
     * Click-through: opens the URL in the browser.
     */
    void open( String url ) {
        open( url, "mraid" );
    }

    /**
     * Click-through of a bridge; an error goes to the bridge's object, mraid or ormma.
     */
    void open( String url, String bridgeObject ) {
        // A click is reported only when an activity was started.
        if( startIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ), "open", bridgeObject ) ) {
            mainHandler.post( new Runnable() {

                @Override
                public void run() {
                    if( internalListener != null ) {
                        internalListener.onIaAdClicked();
                    }
                }
            } );
        }
    }

    /**
     * Expands the ad to fill its window, loading the URL if one is given.
     *
     * @param adButton
     *            true when the ad draws its own close button; else a close button is added.
     */
    void expand( final String url, final boolean adButton ) {
        mainHandler.post( new Runnable() {

            @Override
            public void run() {
                saveDefaultState();
                ViewGroup window = (ViewGroup) getRootView();
                // The view is moved to the window only when it is not already there.
                if( window != defaultParent && defaultParent != null ) {
                    defaultParent.removeView( MiterixAdView.this );
                    window.addView( MiterixAdView.this, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                      ViewGroup.LayoutParams.MATCH_PARENT ) );
                }
                isExpanded = true;
                // "undefined" is what the ad's JavaScript passes for a missing URL. It is treated
                // as no URL.
                if( url != null && url.length() > 0 && !url.equals( "undefined" ) ) {
                    loadUrl( url );
                    isTwoPartExpand = true;
                }
                // The close button is added once, and only for an ad inside a MiterixAd.
                if( !adButton && defaultParent instanceof MiterixAd && closeButton == null ) {
                    closeButton = new Button( getContext() );
                    closeButton.setText( "Close" );
                    closeButton.setOnClickListener( new OnClickListener() {

                        @Override
                        public void onClick( View v ) {
                            close();
                        }
                    } );
                    window.addView( closeButton, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                               ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT ) );
                }
                if( getContext() instanceof Activity ) {
                    // Saved before applyOrientation changes the orientation. close restores it.
                    orientationBeforeExpand = ( (Activity) getContext() ).getRequestedOrientation();
                }
                applyOrientation();
                if( internalListener != null ) {
                    internalListener.onIaAdExpand();
                }
            }
        } );
    }

    /**
     * Undoes an expand or a resize; closes an interstitial.
     */
    void close() {
        mainHandler.post( new Runnable() {

            @Override
            public void run() {
                if( isExpanded || isResized ) {
                    // The view goes back at index 0 of its old parent, with its old layout params.
                    if( getParent() != defaultParent && defaultParent != null ) {
                        ( (ViewGroup) getParent() ).removeView( MiterixAdView.this );
                        defaultParent.addView( MiterixAdView.this, 0, defaultParams );
                    }
                    if( isTwoPartExpand ) {
                        isTwoPartExpand = false;
                        // After a two-part expand, the ad's own HTML replaces the page of the URL.
                        loadDataWithBaseURL( getHostUrl(), adHtml, "text/html", "UTF-8", null );
                    }
                    setAdSize( defaultSize[ 0 ], defaultSize[ 1 ], defaultSize[ 2 ], defaultSize[ 3 ] );
                    if( closeButton != null ) {
                        ( (ViewGroup) closeButton.getParent() ).removeView( closeButton );
                        closeButton = null;
                    }
                    // Read before the flags are cleared. A resize followed by an expand closes as
                    // an expand. That restores the orientation and reports onIaAdExpandClosed.
                    boolean wasExpanded = isExpanded;
                    isExpanded = false;
                    isResized = false;
                    // This resumes the refresh that saveDefaultState cancelled.
                    if( autorefreshEnabled && originalRefreshInterval > 0 ) {
                        setRefreshInterval( originalRefreshInterval, false );
                    }
                    if( wasExpanded && getContext() instanceof Activity ) {
                        ( (Activity) getContext() ).setRequestedOrientation( orientationBeforeExpand );
                    }
                    if( internalListener != null ) {
                        if( wasExpanded ) {
                            internalListener.onIaAdExpandClosed();
                        }
                        else {
                            internalListener.onIaAdResizeClosed();
                        }
                    }
                }
                else if( adType == MiterixAd.IaAdType.Interstitial && internalListener != null ) {
                    internalListener.closeFullScreen();
                }
            }
        } );
    }

    void hide() {
        mainHandler.post( new Runnable() {

            @Override
            public void run() {
                setVisibility( View.GONE );
            }
        } );
    }

    void show() {
        mainHandler.post( new Runnable() {

            @Override
            public void run() {
                setVisibility( View.VISIBLE );
            }
        } );
    }

    /**
     * Keeps the MRAID orientation properties; they apply while the ad is expanded or full screen.
     */
    void setOrientationProperties( JSONObject properties ) {
        // Stored at once on the calling thread. It is applied on the main thread, and only while
        // the ad is expanded or is an interstitial.
        orientationProperties = properties;
        mainHandler.post( new Runnable() {

            @Override
            public void run() {
                if( isExpanded || adType == MiterixAd.IaAdType.Interstitial ) {
                    applyOrientation();
                }
            }
        } );
    }

    private void applyOrientation() {
        if( orientationProperties == null || !( getContext() instanceof Activity ) ) {
            return;
        }
        // A missing forceOrientation counts as "none".
        String forceOrientation = orientationProperties.optString( "forceOrientation", "none" );
        int orientation;
        if( forceOrientation.equals( "portrait" ) ) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        else if( forceOrientation.equals( "landscape" ) ) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        else {
            // A missing allowOrientationChange counts as true, which leaves the orientation free.
            // False locks the current one.
            orientation = orientationProperties.optBoolean( "allowOrientationChange", true ) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
        ( (Activity) getContext() ).setRequestedOrientation( orientation );
    }

    /**
     * The position and size of this view on the screen, in dp; never null.
     */
    JSONObject getCurrentPosition() {
        // After a resize, expand or close the new size is not laid out yet: the window is laid out first.
        View root = getRootView();
        // The new layout params of a resize, expand or close are only laid out later. Measuring
        // and laying out the window here makes the measured size below the new one. A window that
        // has never been laid out (width 0) is left alone.
        if( root.isLayoutRequested() && root.getWidth() > 0 ) {
            root.measure( MeasureSpec.makeMeasureSpec( root.getWidth(), MeasureSpec.EXACTLY ),
                          MeasureSpec.makeMeasureSpec( root.getHeight(), MeasureSpec.EXACTLY ) );
            root.layout( root.getLeft(), root.getTop(), root.getRight(), root.getBottom() );
        }
        int[ ] location = new int[ 2 ];
        getLocationOnScreen( location );
        // The measured size is used, which the forced layout above has brought up to date.
        return size( location[ 0 ], location[ 1 ], getMeasuredWidth(), getMeasuredHeight() );
    }

    /**
     * The position and size of this view in the default state.
     */
    JSONObject getDefaultPosition() {
        // In the default state, the default position is the current one.
        return ( isExpanded || isResized ) ? defaultPosition : getCurrentPosition();
    }

    JSONObject getScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return size( 0, 0, metrics.widthPixels, metrics.heightPixels );
    }

    /**
     * The room the ad can take: its window, or the screen before it is laid out.
     */
    JSONObject getMaxSize() {
        View root = getRootView();
        // Before the window is laid out its size is 0, so the screen size is used instead.
        if( root.getWidth() > 0 && root.getHeight() > 0 ) {
            return size( 0, 0, root.getWidth(), root.getHeight() );
        }
        return getScreenSize();
    }

    /**
     * Downloads the picture to the device.
     */
    void storePicture( String uri ) {
        try {
            DownloadManager.Request request = new DownloadManager.Request( Uri.parse( uri ) );
            // The system shows a notification when the download completes.
            request.setNotificationVisibility( DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED );
            ( (DownloadManager) getContext().getSystemService( Context.DOWNLOAD_SERVICE ) ).enqueue( request );
        }
        catch( Exception e ) {
            // A malformed URI, a missing download service or a refused request all end here.
            raiseError( "The picture cannot be stored", "storePicture" );
        }
    }

    /**
     * Plays the video in the device's video player.
     */
    void playVideo( String uri ) {
        startIntent( new Intent( Intent.ACTION_VIEW ).setDataAndType( Uri.parse( uri ), "video/*" ), "playVideo", "mraid" );
    }

    /**
     * Hands an MRAID calendar event (W3C format: description, location, summary, start, end) to the calendar app.
     */
    void createCalendarEvent( String eventDetailsJsFormat ) {
        try {
            JSONObject event = new JSONObject( eventDetailsJsFormat );
            Intent intent = new Intent( Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI );
            // The title falls back to the description when there is no summary.
            intent.putExtra( CalendarContract.Events.TITLE, event.optString( "summary", event.optString( "description" ) ) );
            intent.putExtra( CalendarContract.Events.DESCRIPTION, event.optString( "description" ) );
            intent.putExtra( CalendarContract.Events.EVENT_LOCATION, event.optString( "location" ) );
            // The start is required. getString throws when it is missing, and the ad is told
            // through the catch. The end is optional.
            intent.putExtra( CalendarContract.EXTRA_EVENT_BEGIN_TIME, parseDate( event.getString( "start" ) ) );
            if( event.has( "end" ) ) {
                intent.putExtra( CalendarContract.EXTRA_EVENT_END_TIME, parseDate( event.getString( "end" ) ) );
            }
            startIntent( intent, "createCalendarEvent", "mraid" );
        }
        catch( Exception e ) {
            raiseError( "Invalid calendar event", "createCalendarEvent" );
        }
    }

    /**
     * Reads a W3C date such as 2011-03-24T09:00-08:00, with or without seconds.
     */
    private static long parseDate( String date ) throws Exception {
        // The length picks the pattern. "2011-03-24T09:00-08:00" has 22 characters and is read
        // without seconds. "2011-03-24T09:00:00-08:00" has 25 and is read with them. XXX takes an
        // offset such as -08:00 or a Z.
        String pattern = date.length() > 22 ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd'T'HH:mmXXX";
        return new SimpleDateFormat( pattern, Locale.US ).parse( date ).getTime();
    }

    /**
     * Called by the page when its HTML5 video leaves full screen.
     */
    @Override
    public void GeneralJSI_closeHTML5VideoFullScreen() {
        mainHandler.post( new Runnable() {

            @Override
            public void run() {
                // The same path as the page's own exit from full screen, run on the main thread.
                chromeClient.onHideCustomView();
            }
        } );
    }

    /**
     * Stops the refresh and releases the web view.
     */
    void cleanUp() {
        // Set first, so that a response already posted to the main thread is dropped.
        isCleanedUp = true;
        if( refreshTask != null ) {
            refreshTask.cancelRefreshTask();
        }
        stopLoading();
        // After destroy, the web view cannot be used again.
        destroy();
    }
}
