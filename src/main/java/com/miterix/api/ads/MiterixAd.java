package com.miterix.api.ads;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * This class is Miterix's representation of what an advertisement is.<br>
 * An ad can be declared in an XML layout, or created programmatically with an {@link IaAdType} (see the constructors and {@link #displayAd}).<br>
 * For non-interstitial ads an {@link MiterixAdView} is added to this view, and the ad is refreshed when the view becomes visible.<br>
 * Interstitial ads are shown in {@link MiterixFullScreenView}, which must be declared as an activity in the AndroidManifest.xml.<br>
 * The INTERNET and ACCESS_NETWORK_STATE permissions are required; READ_PHONE_STATE is recommended.
 */
public class MiterixAd extends RelativeLayout implements IaInternalListener {

    protected MiterixAdListener iaAdListener;

    /**
     * This class defines align values for an {@link MiterixAd}<br>
     */
    public enum IaAdAlignment {
        TOP_LEFT, TOP_CENTER, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT
    }

    /**
     * This class defines type for an {@link MiterixAd}<br>
     */
    public enum IaAdType {
        /**
         * Banner ad. The ad will autorefresh with the specified rate.
         */
        Banner,
        /**
         * Text ad.
         */
        Text,

        /**
         * Interstitial will display a full-screen ad.
         */
        Interstitial,

        /**
         * Rectangle is an ad format of 300X250
         */
        Rectangle
    }

    /**
     * This class defines enums for various known parameters for an {@link MiterixAd}<br>
     */
    public static enum IaOptionalParams {

        /**
         * Age aids targeting methods. One may set the value of this key in a hashtable and pass it to the constructor
         */
        Key_Age,
        /**
         * Distribution Id to identify your app's network
         */
        Key_Distribution_Id,
        /**
         * Gender: "f" or "m" for female/male
         */
        Key_Gender,
        /**
         * Keywords: "First, Second, Third"
         */
        Key_Keywords,

        /**
         * Alignment : values can be taken from {@link IaAdAlignment}
         */
        Key_Alignment,

        /**
         * RequiredAdWidth - the width that must match the ad, otherwise there'll be no filling.
         */
        Key_RequiredAdWidth,

        /**
         * RequiredAdHeight - the height that must match the ad, otherwise there'll be no filling.
         */
        Key_RequiredAdHeight,

        /**
         * OptionalAdWidth - the optional width from which Miterix may serve the ad up to
         */
        Key_OptionalAdWidth,

        /**
         * OptionalAdHeight - the optional height from which Miterix may serve the ad up to
         */
        Key_OptionalAdHeight,

        /**
         * TestMode
         */
        Key_TestMode
    }

/*
 * ********************************************************** ATTRIBUTES **********************************************************
 */

    protected MiterixAdView adView;
    /**
     * This will be used in {@link #initInterstitial(Context, String, Hashtable)}
     */
    protected Context appContext;

    /**
     * Used for pausing and unpausing the refresh mechanism when the app/smartPhone goes into sleep mode.
     */
    private BroadcastReceiver screenStateReceiver;


    /**
     * Used in pausing or resuming the refresh mechanism when the app is backgrounded or restored.
     */
    private boolean isInForeground;

    /**
     * Used upon re-activation to know if the auto-refresh feature was originally on or off.
     */
    private boolean previousAutorefreshSetting = false;

    /**
     * Sets the listener that receives the ad events.
     */
    public void setMiterixListener( MiterixAdListener listener ) {
        // Uses the same instance monitor as setRefreshInterval and setMiterixAdView, so these
        // three never interleave on one ad.
        synchronized (this) {
            iaAdListener = listener;
            if( getAdView() != null ) {
                getAdView().setInternalListener( this );
            }
            else {
                // With no ad view (the interstitial case), the listener goes to a static field of
                // MiterixFullScreenView that every instance shares, so the last listener set
                // wins for all interstitials.
                MiterixFullScreenView.iaAdListener = listener;
            }
        }
    }

    private boolean isXML = true;

    /**
     * Holds the last visibility seen for XML ads. Because it starts as INVISIBLE, the first
     * VISIBLE counts as a change.
     */
    private int currentVisibility = View.INVISIBLE; // XML possible visibility values are : VISIBLE(0), INVISIBLE(4), GONE(8)

    private boolean isXmlVisibilityChanged = false;

    private boolean isXmlRefreshed = false;

    @TargetApi ( Build.VERSION_CODES.HONEYCOMB )
    private void fixLayoutType() {
        //**** Handle open GL view bug in Honeycomb. software layer is needed
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            try {
                // Called through reflection on this view, a RelativeLayout, to request a software
                // layer on API 11 and later. Any failure is ignored, and the view keeps its
                // default layer type.
                Method setLayerTypeMethod = LinearLayout.class.getMethod( "setLayerType", new Class[ ] {Integer.TYPE, Paint.class} );
                setLayerTypeMethod.invoke( this, new Object[ ] {LinearLayout.LAYER_TYPE_SOFTWARE, null} );
            }
            catch( Exception e ) {
            }
        }
    }

    /**
     * Used by displayAd: marks the ad as programmatic, parses no XML and creates no ad view; the
     * caller attaches one.
     */
    MiterixAd( Context context, boolean flag ) {
        super(context);
        isXML = false;
        appContext = context;
        fixLayoutType();
    }

    /**
     * Constructor used when the ad is declared in an XML layout.
     *
     * @param context
     *            { @inheritDoc}.
     */
    public MiterixAd(Context context) {
        // Delegates with null attrs, so with a non-null context this logs "AttributeSet is null"
        // and creates no ad view.
        this(context, (AttributeSet) null, 0);
    }

    /**
     * Constructor used when the ad is declared in an XML layout.
     *
     * @param context
     *            { @inheritDoc}.
     * @param attrs
     *            { @inheritDoc}.
     */
    public MiterixAd(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor used when the ad is declared in an XML layout.<br>
     * The ad parameters are read from the attribute set.
     *
     * @param context
     *            { @inheritDoc}.
     * @param attrs
     *            { @inheritDoc}.
     * @param defStyle
     *            { @inheritDoc}.
     */
    public MiterixAd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        isXML = true;
        // XML ads start with isInForeground taken from their declared visibility. The screen
        // receiver checks this flag before it pauses or resumes.
        isInForeground = getVisibility() == View.VISIBLE;
        appContext = context;
        // ***** validate input
        if( context != null ) {
            if( attrs != null ) {
                fixLayoutType();

                // Parse AttributeSet
                String XMLNS = "http://schemas.android.com/apk/res/" + context.getPackageName();
                String appID = attrs.getAttributeValue( XMLNS, "appID" );
                int rWidth = attrs.getAttributeIntValue( XMLNS, "requiredAdWidth", -1 );
                int rHeight = attrs.getAttributeIntValue( XMLNS, "requiredAdHeight", -1 );
                if( validateParams( context, appID, rWidth, rHeight ) ) {

                    String val;
                    Hashtable<IaOptionalParams, String> metaData = new Hashtable<MiterixAd.IaOptionalParams, String>();

                    if( ( val = attrs.getAttributeValue( XMLNS, "age" ) ) != null ) {
                        metaData.put( IaOptionalParams.Key_Age, val );
                    }

                    if( ( val = attrs.getAttributeValue( XMLNS, "distributionID" ) ) != null ) {
                        metaData.put( IaOptionalParams.Key_Distribution_Id, val );
                    }

                    if( ( val = attrs.getAttributeValue( XMLNS, "gender" ) ) != null ) {
                        metaData.put( IaOptionalParams.Key_Gender, val );
                    }

                    if( ( val = attrs.getAttributeValue( XMLNS, "keywords" ) ) != null ) {
                        metaData.put( IaOptionalParams.Key_Keywords, val );
                    }

                    if( ( val = attrs.getAttributeValue( XMLNS, "testMode" ) ) != null ) {
                        metaData.put( IaOptionalParams.Key_TestMode, val );
                    }

                    int intVal = attrs.getAttributeIntValue( XMLNS, "refreshInterval", 60 );

                    if( rWidth > 0 ) {
                        metaData.put( IaOptionalParams.Key_RequiredAdWidth, Integer.toString( rWidth ) );
                    }

                    if( rHeight > 0 ) {
                        metaData.put( IaOptionalParams.Key_RequiredAdHeight, Integer.toString( rHeight ) );
                    }

                    intVal = attrs.getAttributeIntValue( XMLNS, "optionalAdWidth", -1 );
                    if( intVal > 0 ) {
                        metaData.put( IaOptionalParams.Key_OptionalAdWidth, Integer.toString( intVal ) );
                    }

                    intVal = attrs.getAttributeIntValue( XMLNS, "optionalAdHeight", -1 );
                    if( intVal > 0 ) {
                        metaData.put( IaOptionalParams.Key_OptionalAdHeight, Integer.toString( intVal ) );
                    }

                    int alignmentAttr = attrs.getAttributeIntValue( XMLNS, "adAlignment", -1 );
                    // XML gives the alignment as a number from 0 to 8, which is the ordinal of
                    // IaAdAlignment (0 is TOP_LEFT, 7 is CENTER, 8 is CENTER_RIGHT). It is stored
                    // as a decimal string, so the XML path reads it back with
                    // getIaAdAlignmentFromXMLAttr and not by enum name. Reordering the enum
                    // changes what existing layouts mean. A value outside the range is dropped,
                    // and CENTER applies.
                    if( alignmentAttr >= 0 && alignmentAttr <= 8 ) {
                        metaData.put( IaOptionalParams.Key_Alignment, Integer.toString( alignmentAttr ) );
                    }

                    int adTypeAttr = attrs.getAttributeIntValue( XMLNS, "adType", -1 );
                    // In XML, adType is the IaAdType ordinal: 0 Banner, 1 Text, 2 Interstitial, 3
                    // Rectangle. Any other value, including the absent default -1, logs an error
                    // and leaves the view with no adView. Every later call that needs the ad view
                    // then falls into its catch or null check.
                    if( adTypeAttr >= 0 && adTypeAttr <= 3 ) {
                        IaAdType adType = IaAdType.values()[adTypeAttr];

                        if( adType == IaAdType.Interstitial ) {
                            initInterstitial( context, appID, metaData );
                        }
                        else {

                            // When the attribute is missing, -1 is passed to both the ad view and
                            // setRefreshInterval.
                            int refreshInt = attrs.getAttributeIntValue( XMLNS, "refreshInterval", -1 );

                            adView = new MiterixAdView( context, appID, adType, refreshInt, getDistID( metaData ) , getOptionalParams( metaData, adType ), testMode( metaData ), getIaAdAlignmentFromXMLAttr( metaData ));
                            registerScreenStateBroadcastReceiver();
                            setRefreshInterval( refreshInt );

                            if( ( adType == IaAdType.Text ) || ( adType == IaAdType.Rectangle ) ) {
                                if( adType == IaAdType.Rectangle ) {
                                    adView.calcAdHeight( 250 );
                                    adView.calcAdWidth( 300 );
                                    ViewGroup.LayoutParams adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                                    // Setting GONE here passes through onVisibilityChanged, which
                                    // pauses auto-refresh. adView has to be assigned first, or
                                    // that callback returns early. A later switch to VISIBLE
                                    // starts the request.
                                    setVisibility( View.GONE );
                                    addView( adView, 0, adViewParams );
                                }
                                else {
                                    setVisibility( View.GONE );
                                    addView( adView, 0, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

                                }
                            }

                            else {
                                int oWidth = getOptionalWidthFromHashTable( metaData );
                                int oHeight = getOptionalHeightFromHashTable( metaData );
                                int retrievedW = adView.getRetrievedAdWidth();
                                int retrievedH = adView.getRetrievedAdHeight();
                                boolean isRwidth = false;
                                boolean isRheight = false;
                                boolean isRetrievedW = false;
                                boolean isRetrievedH = false;

                                if( rWidth > 0 ) {
                                    setRequiredAdWidth( rWidth );
                                    isRwidth = true;
                                }

                                if( rHeight > 0 ) {
                                    setRequiredAdHeight( rHeight );
                                    isRheight = true;
                                }

                                if( oWidth > 0 ) {
                                    setOptionalAdWidth( oWidth );
                                }

                                if( oHeight > 0 ) {
                                    setOptionalAdHeight( oHeight );
                                }

                                if( retrievedW > 0 ) {
                                    isRetrievedW = true;
                                }
                                if( retrievedH > 0 ) {
                                    isRetrievedH = true;
                                }

                                ViewGroup.LayoutParams adViewParams;

                                // Size precedence: a dimension reported by the ad view wins over
                                // the required one, and a side that is neither reported nor
                                // required stays WRAP_CONTENT. For example, reported width 320, no
                                // reported height and required height 50 size the view from
                                // calcAdWidth(320) and calcAdHeight(50). The same table appears in
                                // the programmatic constructor and in displayAd; keep all three in
                                // step.
                                if( isRetrievedW && isRetrievedH ) {
                                    adView.calcAdWidth( retrievedW );
                                    adView.calcAdHeight( retrievedH );
                                    adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                                }

                                else if( isRetrievedW ) {
                                    if( isRheight ) {
                                        adView.calcAdWidth( retrievedW );
                                        adView.calcAdHeight( rHeight );
                                        adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                                    }
                                    else {
                                        adView.calcAdWidth( retrievedW );
                                        adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), ViewGroup.LayoutParams.WRAP_CONTENT );
                                    }
                                }

                                else if( isRetrievedH ) {
                                    if( isRwidth ) {
                                        adView.calcAdWidth( rWidth );
                                        adView.calcAdHeight( retrievedH );
                                        adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                                    }
                                    else {
                                        adView.calcAdHeight( retrievedH );
                                        adViewParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight() );
                                    }
                                }
                                else {
                                    if( isRwidth && isRheight ) {
                                        adView.calcAdWidth( rWidth );
                                        adView.calcAdHeight( rHeight );
                                        adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                                    }
                                    else if( isRwidth ) {
                                        adView.calcAdWidth( rWidth );
                                        adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), ViewGroup.LayoutParams.WRAP_CONTENT );
                                    }
                                    else if( isRheight ) {
                                        adView.calcAdHeight( rHeight );
                                        adViewParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight() );
                                    }
                                    else {
                                        adViewParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                                    }
                                }

                                setVisibility( View.GONE );
                                addView( adView, 0, adViewParams );
                            }

                            // The internal listener is attached after the view has been sized and
                            // added. This constructor sets no external listener.
                            adView.setInternalListener( this );
                        }
                    }
                    else {
                        Log.e( "MiterixAd", "adType is not valid" );
                    }
                }
            }
            else {
                Log.e( "MiterixAd", "AttributeSet is null" );
            }
        }
        else {
            Log.e( "MiterixAd", "Context is null" );
        }
    }

    /**
     * Used for instantiating an ad PROGRAMMATICALLY.
     */
    public MiterixAd( Context appContext, String appID, IaAdType adType, int refreshInterval ) {
        this(appContext, appID, adType, refreshInterval, null, null);
    }

    /**
     * Used for instantiating an ad PROGRAMMATICALLY.<br>
     * This constructor is called by the other programmatic constructors.
     */
    public MiterixAd( Context appContext, String appID, IaAdType adType, int refreshInterval, Hashtable<IaOptionalParams, String> metaData,
                          MiterixAdListener listener ) {
        super(appContext);
        this.appContext = appContext;
        isXML = false;
        fixLayoutType();

        int rWidth = -1;
        int rHeight = -1;

        // Text ads skip the size keys, so invalid size values cannot fail validation for them.
        // Rectangle still reads the keys and can be rejected, even though its size is fixed.
        if( adType != IaAdType.Text ) {
            rWidth = getRequiredWidthFromHashTable( metaData );
            rHeight = getRequiredHeightFromHashTable( metaData );
        }

        if( validateParams( appContext, appID, rWidth, rHeight ) ) {
            if( adType == IaAdType.Interstitial ) {
                initInterstitial( appContext, appID, metaData );
                // The listener is stored in a static field of MiterixFullScreenView and
                // replaces any listener set before for any ad.
                MiterixFullScreenView.iaAdListener = listener;
            }
            else {
                adView = new MiterixAdView( appContext, appID, adType, refreshInterval, getDistID( metaData ), getOptionalParams( metaData, adType ), testMode( metaData ), getIaAdAlignmentFromHashTable( metaData ) );
                setRefreshInterval( refreshInterval );
                registerScreenStateBroadcastReceiver();

                if( ( adType == IaAdType.Text ) || ( adType == IaAdType.Rectangle ) ) {
                    if( adType == IaAdType.Rectangle ) {
                        adView.calcAdHeight( 250 );
                        adView.calcAdWidth( 300 );
                        ViewGroup.LayoutParams adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                        setVisibility( View.GONE );

                        addView( adView, 0, adViewParams );
                    }
                    else {
                        setVisibility( View.GONE );
                        addView( adView, 0, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
                    }
                }
                else {
                    int oWidth = getOptionalWidthFromHashTable( metaData );
                    int oHeight = getOptionalHeightFromHashTable( metaData );
                    int retrievedW = adView.getRetrievedAdWidth();
                    int retrievedH = adView.getRetrievedAdHeight();
                    boolean isRwidth = false;
                    boolean isRheight = false;
                    boolean isRetrievedW = false;
                    boolean isRetrievedH = false;

                    if( rWidth > 0 ) {
                        setRequiredAdWidth( rWidth );
                        isRwidth = true;
                    }

                    if( rHeight > 0 ) {
                        setRequiredAdHeight( rHeight );
                        isRheight = true;
                    }

                    if( oWidth > 0 ) {
                        setOptionalAdWidth( oWidth );
                    }

                    if( oHeight > 0 ) {
                        setOptionalAdHeight( oHeight );
                    }

                    if( retrievedW > 0 ) {
                        isRetrievedW = true;
                    }
                    if( retrievedH > 0 ) {
                        isRetrievedH = true;
                    }

                    ViewGroup.LayoutParams adViewParams;

                    // Same precedence as in the XML constructor: a reported size wins over a
                    // required one, and WRAP_CONTENT is used for a side that has neither.
                    if( isRetrievedW && isRetrievedH ) {
                        adView.calcAdWidth( retrievedW );
                        adView.calcAdHeight( retrievedH );
                        adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                    }

                    else if( isRetrievedW ) {
                        if( isRheight ) {
                            adView.calcAdWidth( retrievedW );
                            adView.calcAdHeight( rHeight );
                            adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                        }
                        else {
                            adView.calcAdWidth( retrievedW );
                            adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), ViewGroup.LayoutParams.WRAP_CONTENT );
                        }
                    }

                    else if( isRetrievedH ) {
                        if( isRwidth ) {
                            adView.calcAdWidth( rWidth );
                            adView.calcAdHeight( retrievedH );
                            adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                        }
                        else {
                            adView.calcAdHeight( retrievedH );
                            adViewParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight() );
                        }
                    }
                    else {
                        if( isRwidth && isRheight ) {
                            adView.calcAdWidth( rWidth );
                            adView.calcAdHeight( rHeight );
                            adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                        }
                        else if( isRwidth ) {
                            adView.calcAdWidth( rWidth );
                            adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), ViewGroup.LayoutParams.WRAP_CONTENT );
                        }

                        else if( isRheight ) {
                            adView.calcAdHeight( rHeight );
                            adViewParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight() );
                        }
                        else {
                            adViewParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                        }
                    }
                    setVisibility( View.GONE );
                    addView( adView, 0, adViewParams );
                }
                adView.setInternalListener( this );
                // Passes on the caller's listener. Because adView is set, this also attaches this
                // object again as the internal listener.
                setMiterixListener( listener );
            }
        }
    }

    /**
     * Used for instantiating an ad PROGRAMMATICALLY.
     */
    public MiterixAd( Context appContext, String appID, IaAdType adType, int refreshInterval, Hashtable<IaOptionalParams, String> metaData ) {
        this(appContext, appID, adType, refreshInterval, metaData, null);
    }

    /**
     * Used for instantiating an ad PROGRAMMATICALLY.
     */
    public MiterixAd( Context appContext, String appID, IaAdType adType, int refreshInterval, MiterixAdListener listener ) {
        this(appContext, appID, adType, refreshInterval, null, listener);
    }

    /**
     * This method is an alternative way of displaying an ad, other than instantiating a new MiterixAd object. <br>
     * A new ad is created and added to the given layout.
     *
     * @param appContext
     *            { @inheritDoc}.
     * @param layout
     *            is a ViewGroup that supports addView method.
     * @param appID
     *            { @inheritDoc}.
     * @param adType
     *            { @inheritDoc}.
     * @param refreshInterval
     *            { @inheritDoc}.
     * @return <code>true</code> on success and false on failure.
     */
    public static boolean displayAd( Context appContext, ViewGroup layout, String appID, IaAdType adType, int refreshInterval ) {
        return displayAd( appContext, layout, appID, adType, refreshInterval, null, null );
    }

    /**
     * This method is an alternative way of displaying an ad, other than instantiating a new MiterixAd object. <br>
     * A new ad is created and added to the given layout.
     *
     * @param appContext
     *            { @inheritDoc}.
     * @param layout
     *            is a ViewGroup that supports addView method.
     * @param appID
     *            { @inheritDoc}.
     * @param adType
     *            { @inheritDoc}.
     * @param refreshInterval
     *            { @inheritDoc}.
     * @return <code>true</code> on success and false on failure.
     */
    public static boolean displayAd( Context appContext, ViewGroup layout, String appID, IaAdType adType, int refreshInterval,
            Hashtable<IaOptionalParams, String> metaData ) {
        return displayAd( appContext, layout, appID, adType, refreshInterval, metaData, null );
    }

    /**
     * This method is an alternative way of displaying an ad, other than instantiating a new MiterixAd object. <br>
     * A new ad is created and added to the given layout.
     *
     * @param appContext
     *            { @inheritDoc}.
     * @param layout
     *            is a ViewGroup that supports addView method.
     * @param appID
     *            { @inheritDoc}.
     * @param adType
     *            { @inheritDoc}.
     * @param refreshInterval
     *            { @inheritDoc}.
     * @return <code>true</code> on success and false on failure.
     */
    public static boolean displayAd( Context appContext, ViewGroup layout, String appID, IaAdType adType, int refreshInterval,
            MiterixAdListener listener ) {
        return displayAd( appContext, layout, appID, adType, refreshInterval, null, listener );
    }

    /**
     * This method is an alternative way of displaying an ad, other than instantiating a new MiterixAd object. <br>
     * A new ad is created and added to the given layout. For interstitial ads the layout is not used.
     *
     * @param appContext
     *            { @inheritDoc}.
     * @param layout
     *            is a ViewGroup that supports addView method.
     * @param appID
     *            { @inheritDoc}.
     * @param adType
     *            { @inheritDoc}.
     * @param refreshInterval
     *            { @inheritDoc}.
     * @param metaData
     *            { @inheritDoc}.
     * @return <code>true</code> on success and false on failure.
     */
    public static boolean displayAd( Context appContext, ViewGroup layout, String appID, IaAdType adType, int refreshInterval,
                                     Hashtable<IaOptionalParams, String> metaData, MiterixAdListener listener ) {
        int rWidth = -1;
        int rHeight = -1;

        if( adType != IaAdType.Text ) {
            rWidth = getRequiredWidthFromHashTable( metaData );
            rHeight = getRequiredHeightFromHashTable( metaData );
        }

        if( !validateParams( appContext, appID, rWidth, rHeight ) ) {
            return false;
        }
        if( adType == IaAdType.Interstitial ) {
            // Interstitials need no view tree. A bare instance only launches the activity, layout
            // and refreshInterval are not used, and the instance is not kept.
            MiterixAd iaAd = new MiterixAd(appContext, true);
            if( !iaAd.initInterstitial( appContext, appID, metaData ) ) {
                return false;
            }
            MiterixFullScreenView.iaAdListener = listener;
        }
        else {
            if( layout != null ) {
                // Uses the package constructor, which skips XML parsing and marks the ad as
                // programmatic; the ad view is then wired in by setter. setMiterixAdView must
                // come before the refresh and receiver calls, because both need the ad view.
                MiterixAd iaAd = new MiterixAd(appContext, true);
                MiterixAdView adView = new MiterixAdView( appContext, appID, adType, refreshInterval, getDistID( metaData ), getOptionalParams( metaData, adType ), testMode( metaData ), getIaAdAlignmentFromHashTable( metaData ) );
                iaAd.setContext( appContext );
                iaAd.setMiterixAdView( adView );
                iaAd.setRefreshInterval( refreshInterval );
                iaAd.registerScreenStateBroadcastReceiver();

                if( ( adType == IaAdType.Text ) || ( adType == IaAdType.Rectangle ) ) {
                    if( adType == IaAdType.Rectangle ) {
                        adView.calcAdHeight( 250 );
                        adView.calcAdWidth( 300 );

                        ViewGroup.LayoutParams adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                        iaAd.setVisibility( View.GONE );
                        iaAd.addView( adView, 0, adViewParams );
                    }
                    else {
                        iaAd.setVisibility( View.GONE );
                        iaAd.addView( adView, 0, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
                    }
                }
                else {
                    int oWidth = getOptionalWidthFromHashTable( metaData );
                    int oHeight = getOptionalHeightFromHashTable( metaData );
                    int retrievedW = adView.getRetrievedAdWidth();
                    int retrievedH = adView.getRetrievedAdHeight();
                    boolean isRwidth = false;
                    boolean isRheight = false;
                    boolean isRetrievedW = false;
                    boolean isRetrievedH = false;

                    if( rWidth > 0 ) {
                        iaAd.setRequiredAdWidth( rWidth );
                        isRwidth = true;
                    }

                    if( rHeight > 0 ) {
                        iaAd.setRequiredAdHeight( rHeight );
                        isRheight = true;
                    }

                    if( oWidth > 0 ) {
                        iaAd.setOptionalAdWidth( oWidth );
                    }

                    if( oHeight > 0 ) {
                        iaAd.setOptionalAdHeight( oHeight );
                    }

                    if( retrievedW > 0 ) {
                        isRetrievedW = true;
                    }
                    if( retrievedH > 0 ) {
                        isRetrievedH = true;
                    }

                    ViewGroup.LayoutParams adViewParams;

                    // Same precedence table as in the constructors: reported size first, then
                    // required size, then WRAP_CONTENT.
                    if( isRetrievedW && isRetrievedH ) {
                        adView.calcAdWidth( retrievedW );
                        adView.calcAdHeight( retrievedH );
                        adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                    }

                    else if( isRetrievedW ) {
                        if( isRheight ) {
                            adView.calcAdWidth( retrievedW );
                            adView.calcAdHeight( rHeight );
                            adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                        }
                        else {
                            adView.calcAdWidth( retrievedW );
                            adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), ViewGroup.LayoutParams.WRAP_CONTENT );
                        }
                    }

                    else if( isRetrievedH ) {
                        if( isRwidth ) {
                            adView.calcAdWidth( rWidth );
                            adView.calcAdHeight( retrievedH );
                            adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                        }
                        else {
                            adView.calcAdHeight( retrievedH );
                            adViewParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight() );
                        }
                    }
                    else {
                        if( isRwidth && isRheight ) {
                            adView.calcAdWidth( rWidth );
                            adView.calcAdHeight( rHeight );
                            adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() );
                        }
                        else if( isRwidth ) {
                            adView.calcAdWidth( rWidth );
                            adViewParams = new ViewGroup.LayoutParams( adView.getCalcAdWidth(), ViewGroup.LayoutParams.WRAP_CONTENT );
                            adView.setLayoutParams( adViewParams );

                        }
                        else if( isRheight ) {
                            adView.calcAdHeight( rHeight );
                            adViewParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight() );
                        }
                        else {
                            adViewParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                        }
                    }
                    iaAd.setVisibility( View.GONE );
                    iaAd.addView( adView, 0, adViewParams );
                }
                adView.setInternalListener( iaAd );
                iaAd.setMiterixListener( listener );

                // Index 0 puts the ad first among the layout's children, so in overlapping layouts
                // later children draw over it. calcLayoutAdSize replaces these WRAP_CONTENT params
                // if it runs later.
                layout.addView( iaAd, 0, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

            }
            else {
                Log.e( "MiterixAd", "layout is null" );
                return false;
            }
        }
        return true;
    }

    /**
     * Simple static method that obtains the dist ID, if inserted into the meta-data hashtable.
     */
    static String getDistID( Hashtable<IaOptionalParams, String> metaData ) {
        String distID = "";
        if( ( metaData != null ) && metaData.containsKey( IaOptionalParams.Key_Distribution_Id ) ) {
            distID = metaData.get( IaOptionalParams.Key_Distribution_Id );
            // Removes all spaces, so " 12 34 " becomes "1234". An absent key or a null table gives
            // the empty string.
            distID = distID.replace( " ", "" );
        }
        return distID;
    }

    /**
     * Simple static method that gets alignment from XML attribute set. If no attribute is defined, the default CENTER will be returned.
     */
    static IaAdAlignment getIaAdAlignmentFromXMLAttr( Hashtable<IaOptionalParams, String> metaData ) {
        IaAdAlignment alignment = IaAdAlignment.CENTER;

        if( ( metaData != null ) && metaData.containsKey( IaOptionalParams.Key_Alignment ) ) {
            // The XML constructor writes these values with Integer.toString, so they are decimal.
            // A non-numeric string would throw NumberFormatException out of this method. The range
            // check repeats the one made at parse time.
            int alignmentInt = Integer.valueOf( metaData.get( IaOptionalParams.Key_Alignment ) );
            if( alignmentInt >= 0 && alignmentInt <= 8 ) {
                alignment = IaAdAlignment.values()[alignmentInt];
            }
        }
        return alignment;
    }

    /**
     * Simple static method that gets alignment from HashTable. If no attribute is defined, the default CENTER will be returned.
     */
    static IaAdAlignment getIaAdAlignmentFromHashTable( Hashtable<IaOptionalParams, String> metaData ) {
        IaAdAlignment alignment = IaAdAlignment.CENTER;

        if( ( metaData != null ) && metaData.containsKey( IaOptionalParams.Key_Alignment ) ) {
            String alignmentStr = metaData.get( IaOptionalParams.Key_Alignment );
            if( alignmentStr != null ) {
                // Unlike the XML path, the programmatic table holds the enum constant name, such
                // as "TOP_RIGHT". valueOf is case-sensitive and throws IllegalArgumentException
                // for any other text, including an ordinal like "2". Nothing here catches it, so
                // the exception reaches the constructor or displayAd caller.
                alignment = MiterixAd.IaAdAlignment.valueOf( alignmentStr );
            }
        }
        return alignment;
    }

    /**
     * Simple static method that gets RequiredWidth from XML attribute set. If no attribute is defined, the default -1 will be returned.
     */
    static int getRequiredWidthFromXMLAttr( Hashtable<IaOptionalParams, String> metaData ) {
        int rWidth = -1;

        if( ( metaData != null ) && metaData.containsKey( IaOptionalParams.Key_RequiredAdWidth ) ) {
            try {
                rWidth = Integer.valueOf( metaData.get( IaOptionalParams.Key_RequiredAdWidth ) );
            }
            catch( Exception e ) {
                // -22 marks a value that was present but not a number, and keeps it apart from -1,
                // which means absent. validateParams accepts only -1 or a positive size. So "abc"
                // gives -22 and rejects the ad, while a missing key gives -1 and passes.
                rWidth = -22;
            }
        }
        return rWidth;
    }

    /**
     * Simple static method that gets RequiredHeight from XML attribute set. If no attribute is defined, the default -1 will be returned.
     */
    static int getRequiredHeightFromXMLAttr( Hashtable<IaOptionalParams, String> metaData ) {
        int rHeight = -1;
        if( ( metaData != null ) && metaData.containsKey( IaOptionalParams.Key_RequiredAdHeight ) ) {
            try {
                rHeight = Integer.valueOf( metaData.get( IaOptionalParams.Key_RequiredAdHeight ) );
            }
            catch( Exception e ) {
                rHeight = -22;
            }
        }
        return rHeight;
    }

    /**
     * Simple static method that gets OptionalWidth from XML attribute set. If no attribute is defined, the default -1 will be returned.
     */
    static int getOptionalWidthFromXMLAttr( Hashtable<IaOptionalParams, String> metaData ) {
        int oWidth = -1;

        if( ( metaData != null ) && metaData.containsKey( IaOptionalParams.Key_OptionalAdWidth ) ) {
            try {
                oWidth = Integer.valueOf( metaData.get( IaOptionalParams.Key_OptionalAdWidth ) );
            }
            catch( Exception e ) {
            }
        }
        return oWidth;
    }

    /**
     * Simple static method that gets OptionalHeight from XML attribute set. If no attribute is defined, the default -1 will be returned.
     */
    static int getOptionalHeightFromXMLAttr( Hashtable<IaOptionalParams, String> metaData ) {
        int oHeight = -1;
        if( ( metaData != null ) && metaData.containsKey( IaOptionalParams.Key_OptionalAdHeight ) ) {
            try {
                oHeight = Integer.valueOf( metaData.get( IaOptionalParams.Key_OptionalAdHeight ) );
            }
            catch( Exception e ) {
            }
        }

        return oHeight;
    }

    /**
     * Simple static method that gets RequiredWidth from HashTable. If no attribute is defined, the default -1 will be returned.
     */
    static int getRequiredWidthFromHashTable( Hashtable<IaOptionalParams, String> metaData ) {
        int rWidth = -1;

        if( ( metaData != null ) && metaData.containsKey( IaOptionalParams.Key_RequiredAdWidth ) ) {
            String rWidthStr = metaData.get( IaOptionalParams.Key_RequiredAdWidth );
            try {
                if( rWidthStr == null || rWidthStr.equals( "" ) ) {
                    // An empty string counts as invalid, not absent: "" gives -22 and validation
                    // fails, whereas a missing key gives -1. "0" and negative numbers parse, and
                    // validateParams then rejects them for being neither -1 nor positive.
                    rWidth = -22;
                }
                else {
                    rWidth = Integer.valueOf( rWidthStr );
                }

            }
            catch( Exception e ) {
                rWidth = -22;
            }

        }
        return rWidth;
    }

    /**
     * Simple static method that gets RequiredHeight from HashTable. If no attribute is defined, the default -1 will be returned.
     */
    static int getRequiredHeightFromHashTable( Hashtable<IaOptionalParams, String> metaData ) {
        int rHeight = -1;
        if( ( metaData != null ) && metaData.containsKey( IaOptionalParams.Key_RequiredAdHeight ) ) {
            String rHeightStr = metaData.get( IaOptionalParams.Key_RequiredAdHeight );
            try {
                if( rHeightStr == null || rHeightStr.equals( "" ) ) {
                    rHeight = -22;
                }
                else {
                    rHeight = Integer.valueOf( rHeightStr );
                }
            }
            catch( Exception e ) {
                rHeight = -22;
            }
        }
        return rHeight;
    }

    /**
     * Simple static method that gets OptionalWidth from HashTable. If no attribute is defined, the default -1 will be returned.
     */
    static int getOptionalWidthFromHashTable( Hashtable<IaOptionalParams, String> metaData ) {
        int oWidth = -1;

        if( ( metaData != null ) && metaData.containsKey( IaOptionalParams.Key_OptionalAdWidth ) ) {
            String oWidthStr = metaData.get( IaOptionalParams.Key_OptionalAdWidth );
            if( !( oWidthStr == null || oWidthStr.equals( "" ) ) ) {
                try {
                    // Unlike the required sizes, a bad optional size is treated as absent without
                    // any log. "abc" or "" leaves -1, and the constructors then skip
                    // setOptionalAdWidth.
                    oWidth = Integer.valueOf( oWidthStr );
                }
                catch( Exception e ) {
                }
            }
        }
        return oWidth;
    }

    /**
     * Simple static method that gets OptionalHeight from HashTable. If no attribute is defined, the default -1 will be returned.
     */
    static int getOptionalHeightFromHashTable( Hashtable<IaOptionalParams, String> metaData ) {
        int oHeight = -1;

        if( ( metaData != null ) && metaData.containsKey( IaOptionalParams.Key_OptionalAdHeight ) ) {
            String oHeightStr = metaData.get( IaOptionalParams.Key_OptionalAdHeight );
            if( !( oHeightStr == null || oHeightStr.equals( "" ) ) ) {
                try {
                    oHeight = Integer.valueOf( oHeightStr );
                }
                catch( Exception e ) {
                }
            }
        }
        return oHeight;
    }

    /**
     * Takes the optional parameters if such were inserted. If null hashtable - an empty string is returned. This function gets hashtable + adType because we only take the W/H if
     * IaAdType is neither Text nor Rectangle. We pass the width/height via rw,rh.
     */
    static String getOptionalParams( Hashtable<IaOptionalParams, String> metaData, IaAdType adType ) {
        // Builds the query fragment in a fixed order: a, g, k, rw, rh, ow, oh. For example, a
        // Banner with age "30", gender "m", keywords "x, y" and required width "320" gives
        // "&a=30&g=m&k=x,y&rw=320". Distribution ID, alignment and test mode are not part of this
        // string; the callers pass them separately.
        String metaStr = "";
        boolean isRequiredWidth = false;
        boolean isRequiredHeight = false;

        if( metaData != null ) {

            if( metaData.containsKey( IaOptionalParams.Key_Age ) ) {
                try {
                    int age = Integer.parseInt( metaData.get( IaOptionalParams.Key_Age ) );
                    // Only ages 2 to 119 are sent. 1, 120, anything outside that range and
                    // non-numeric text are all dropped without a log.
                    if( age < 120 ) {
                        if( age > 1 ) {
                            metaStr += "&a=";
                            metaStr += age; // /< age is int always
                        }
                    }
                }
                catch( NumberFormatException e ) {
                }
            }

            if( metaData.containsKey( IaOptionalParams.Key_Gender ) ) {
                String genderStr = metaData.get( IaOptionalParams.Key_Gender );
                // Eight exact spellings are accepted and sent as written, so "F" goes out as "F".
                // Any other spelling, such as "FEMALE", or "f " with a trailing space (checked
                // before the spaces are removed), is dropped without a log.
                if( genderStr.equals( "f" ) || genderStr.equals( "female" ) || genderStr.equals( "m" ) || genderStr.equals( "male" ) || genderStr.equals( "F" ) || genderStr.equals( "Female" )
                    || genderStr.equals( "M" ) || genderStr.equals( "Male" ) ) {

                    metaStr += "&g=";
                    metaStr += genderStr;
                }

            }

            if( metaData.containsKey( IaOptionalParams.Key_Keywords ) ) {
                metaStr += "&k=";
                // Keywords are appended as given, with no check or encoding beyond the space
                // removal at the end. An empty value still adds "&k=".
                metaStr += metaData.get( IaOptionalParams.Key_Keywords );
            }

            if( metaData.containsKey( IaOptionalParams.Key_RequiredAdWidth ) ) {
                if( adType != IaAdType.Text && adType != IaAdType.Rectangle ) {
                    try {
                        int requiredAdWidth = Integer.parseInt( metaData.get( IaOptionalParams.Key_RequiredAdWidth ) );
                        if( requiredAdWidth > 0 ) {
                            metaStr += "&rw=";
                            metaStr += requiredAdWidth;
                            isRequiredWidth = true;
                        }
                    }
                    catch( NumberFormatException e ) {
                        Log.e( "MiterixAd", " You are trying to set invalid value for Key_RequiredAdWidth" );
                    }
                }
            }

            if( metaData.containsKey( IaOptionalParams.Key_RequiredAdHeight ) ) {
                if( adType != IaAdType.Text && adType != IaAdType.Rectangle ) {
                    try {
                        int requiredAdHeight = Integer.parseInt( metaData.get( IaOptionalParams.Key_RequiredAdHeight ) );
                        if( requiredAdHeight > 0 ) {
                            metaStr += "&rh=";
                            metaStr += requiredAdHeight;
                            isRequiredHeight = true;
                        }
                    }
                    catch( NumberFormatException e ) {
                        Log.e( "MiterixAd", " You are trying to set invalid value for Key_RequiredAdHeight" );
                    }
                }
            }

            if( metaData.containsKey( IaOptionalParams.Key_OptionalAdWidth ) ) {
                if( adType != IaAdType.Text && adType != IaAdType.Rectangle ) {
                    // An optional width is sent only when no valid required width was sent, so rw
                    // and ow never both appear. A required width of "0" or "abc" sets no flag, and
                    // ow then goes through.
                    if( !isRequiredWidth ) {
                        try {
                            int optionalAdWidth = Integer.parseInt( metaData.get( IaOptionalParams.Key_OptionalAdWidth ) );
                            if( optionalAdWidth > 0 ) {
                                metaStr += "&ow=";
                                metaStr += optionalAdWidth;
                            }
                        }
                        catch( NumberFormatException e ) {
                            Log.e( "MiterixAd", " You are trying to set invalid value for Key_OptionalAdWidth" );
                        }
                    }
                }
            }

            if( metaData.containsKey( IaOptionalParams.Key_OptionalAdHeight ) ) {
                if( adType != IaAdType.Text && adType != IaAdType.Rectangle ) {
                    if( !isRequiredHeight ) {
                        try {
                            int optionalAdHeight = Integer.parseInt( metaData.get( IaOptionalParams.Key_OptionalAdHeight ) );
                            if( optionalAdHeight > 0 ) {
                                metaStr += "&oh=";
                                metaStr += optionalAdHeight;
                            }
                        }
                        catch( NumberFormatException e ) {
                            Log.e( "MiterixAd", " You are trying to set invalid value for Key_OptionalAdHeight" );
                        }
                    }
                }
            }

            if( adType == IaAdType.Rectangle ) {
                // Rectangle skips every size key above and always sends 300x250, which matches the
                // fixed 300 by 250 layout the constructors give it.
                metaStr += "&rw=300&rh=250";
            }

            // Removes every space from the finished string, keywords included, so keywords "First,
            // Second, Third" are sent as "First,Second,Third". Other whitespace, such as tabs, is
            // kept.
            metaStr = metaStr.replace( " ", "" );
        }
        return metaStr;
    }

    /**
     * Converting the testMode from string to byte
     */
    static byte testMode( Hashtable<IaOptionalParams, String> metaData ) {
        byte testMode = 0;

        if( ( metaData != null ) && metaData.containsKey( IaOptionalParams.Key_TestMode ) ) {
            try {
                byte test = Byte.parseByte( metaData.get( IaOptionalParams.Key_TestMode ) );
                switch( test ) {
                    case 0:
                        // An explicit 0 becomes -1, so it stays distinct from the 0 returned when
                        // the key is absent or unparsable. 1 to 6 pass through unchanged. Any
                        // other byte gives 0, and so does text outside -128..127 such as "200",
                        // because parseByte throws.
                        testMode = -1;
                        break;
                    case 1:
                        testMode = 1;
                        break;
                    case 2:
                        testMode = 2;
                        break;
                    case 3:
                        testMode = 3;
                        break;
                    case 4:
                        testMode = 4;
                        break;
                    case 5:
                        testMode = 5;
                        break;
                    case 6:
                        testMode = 6;
                        break;
                    default:
                        testMode = 0;
                }
            }
            catch( Exception e ) {
                testMode = 0;
            }

        }
        return testMode;
    }

    /**
     * Internal validator for the context, permissions, network state, app ID and required sizes.
     */
    static boolean validateParams( Context appContext, String appID, int requiredW, int requiredH ) {
        // make sure appContext != null
        if( appContext == null ) {
            Log.e( "MiterixAd", "appContext is null" );
            return false;
        }

        // Make sure INTERNET permission is available
        if( appContext.checkCallingOrSelfPermission( Manifest.permission.INTERNET ) == PackageManager.PERMISSION_DENIED ) {
            Log.e( "MiterixAd", "INTERNET permission is missing" );
            return false;
        }
        // Make sure ACCESS_NETWORK_STATE permission is available
        if( appContext.checkCallingOrSelfPermission( Manifest.permission.ACCESS_NETWORK_STATE ) == PackageManager.PERMISSION_DENIED ) {
            Log.e( "MiterixAd", "ACCESS_NETWORK_STATE permission is missing" );
            return false;
        }
        // Make sure READ_PHONE_STATE permission is given
        if( appContext.checkCallingOrSelfPermission( Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_DENIED ) {
            // Only a warning; the ad still loads without READ_PHONE_STATE.
            Log.w( "MiterixAd", "It is recomended to add the READ_PHONE_STATE permission for better targetting" );
        }

        // Reached only after both permission checks pass. Only the exact string "offline" blocks
        // the ad; any other value passes.
        String network = IaNetwork.getNetwork( appContext );
        if( network.equals( "offline" ) ) {
            Log.e( "MiterixAd", "No internet connection" );
            return false;
        }

        // make sure appID != null
        if( appID == null || appID.length() == 0 ) {
            Log.e( "MiterixAd", "appID is null or empty" );
            return false;
        }
        // validate the optional params.

        if( !( ( requiredW == -1 || requiredW > 0 ) && ( requiredH == -1 || requiredH > 0 ) ) ) {
            Log.e( "MiterixAd", "RequiredWidth and/or RequiredHeight are invalid" );
            return false;
        }

        return true;
    }

    /**
     * Used by the Java API in order to instantiate an Interstitial Ad. there will be no requiredW/H parameters since Interstitials ads only present ads in full-screen view.
     */
    boolean initInterstitial( Context appContext, String appID, Hashtable<IaOptionalParams, String> metaData ) {
        try {
            this.appContext = appContext;

            // Starting an intent and passing parameters to the fullscreen...
            Intent interstitialIntent = new Intent( appContext, MiterixFullScreenView.class );
            // Outside an activity, the screen can only be started in a new task.
            if( !( appContext instanceof Activity ) ) {
                interstitialIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            }

            // These extra keys and value types must match what MiterixFullScreenView reads.
            // TEST carries the byte from testMode.
            interstitialIntent.putExtra( "APP_ID", appID );
            interstitialIntent.putExtra( "DIST_ID", getDistID( metaData ) );
            interstitialIntent.putExtra( "OPT_PARAMS", getOptionalParams( metaData, IaAdType.Interstitial ) );
            interstitialIntent.putExtra( "TEST", testMode(metaData));
            interstitialIntent.putExtra( "BROWSER", false );
            interstitialIntent.putExtra( "EXPANDED", false );

            // requiredW/H parameters are not passed to the screen since we do not use re-sizing
            appContext.startActivity( interstitialIntent );
            return true;
        }
        catch( Exception e ) {
            // Any exception lands here, not only a missing manifest entry, and gets this message
            // and a false result.
            Log.e( "MiterixAd", "com.miterix.api.ads.MiterixFullScreenView activity isn't defined in the AndroidManifest.xml" );
            return false;
        }
    }

    /**
     * Part of the internal listener; does nothing in this class.
     */
    @Override
    public void closeFullScreen() {
    }

    /**
     * Callbacks are forwarded only once a listener is set; events that arrive earlier are dropped,
     * not queued. The XML constructor never sets a listener, so an XML ad reports nothing until
     * setMiterixListener is called.
     */
    @Override
    public void onIaAdReceived() {
        if( iaAdListener != null ) {
            iaAdListener.onIaAdReceived();
        }
    }

    @Override
    public void onIaDefaultAdReceived() {
        if( iaAdListener != null ) {
            iaAdListener.onIaDefaultAdReceived();
        }
    }

    @Override
    public void onIaAdFailed() {
        if( iaAdListener != null ) {
            iaAdListener.onIaAdFailed();
        }
    }

    @Override
    public void onIaAdClicked() {
        if( iaAdListener != null ) {
            iaAdListener.onIaAdClicked();
        }
    }

    @Override
    public void onIaAdResize() {
        if( iaAdListener != null ) {
            iaAdListener.onIaAdResize();
        }
    }

    @Override
    public void onIaAdResizeClosed() {
        if( iaAdListener != null ) {
            iaAdListener.onIaAdResizeClosed();
        }
    }

    @Override
    public void onIaAdExpand() {
        if( iaAdListener != null ) {
            iaAdListener.onIaAdExpand();
        }
    }

    @Override
    public void onIaAdExpandClosed() {
        if( iaAdListener != null ) {
            iaAdListener.onIaAdExpandClosed();
        }
    }

    @Override
    public void onIaDismissScreen() {
        if( iaAdListener != null ) {
            iaAdListener.onIaDismissScreen();
        }
    }

    /**
     * Static method for displaying interstitial ads without preparing an XML to handle the listener. Use like this:<br>
     * <code>MiterixAd.displayInterstitialAd( appContext, layout, appID ); </code> or <br>
     * <code>MiterixAd.displayInterstitialAd( appContext, layout, appID, listener ) </code>
     *
     * @param appContext
     *            { @inheritDoc}
     * @param layout
     *            { @inheritDoc}
     * @param appID
     *            { @inheritDoc}
     * @param listener
     *            { @inheritDoc}
     * @return { @inheritDoc}
     */
    public static boolean displayInterstitialAd( Context appContext, ViewGroup layout, String appID, Hashtable<IaOptionalParams, String> metaData, MiterixAdListener listener ) {
        // Interstitials do not use the layout or the refresh interval, so 0 is passed and layout
        // may be null.
        return displayAd( appContext, layout, appID, IaAdType.Interstitial, 0, metaData, listener );
    }

    /**
     * Static method for displaying interstitial ads without preparing an XML to handle the listener. Use like this:<br>
     * <code>MiterixAd.displayInterstitialAd( appContext, layout, appID ); </code> or <br>
     * <code>MiterixAd.displayInterstitialAd( appContext, layout, appID, listener ) </code>
     *
     * @param appContext
     *            { @inheritDoc}
     * @param layout
     *            { @inheritDoc}
     * @param appID
     *            { @inheritDoc}
     * @return { @inheritDoc}
     */
    public static boolean displayInterstitialAd( Context appContext, ViewGroup layout, String appID ) {
        return displayAd( appContext, layout, appID, IaAdType.Interstitial, 0, null, null );
    }

    /**
     * Static method for displaying interstitial ads without preparing an XML to handle the listener. Use like this:<br>
     * <code>MiterixAd.displayInterstitialAd( appContext, layout, appID ); </code> or <br>
     * <code>MiterixAd.displayInterstitialAd( appContext, layout, appID, listener ) </code>
     *
     * @param appContext
     *            { @inheritDoc}
     * @param layout
     *            { @inheritDoc}
     * @param appID
     *            { @inheritDoc}
     * @param listener
     *            { @inheritDoc}
     * @return { @inheritDoc}
     */
    public static boolean displayInterstitialAd( Context appContext, ViewGroup layout, String appID, MiterixAdListener listener ) {
        return displayAd( appContext, layout, appID, IaAdType.Interstitial, 0, null, listener );
    }

/*
 * ********************************************************** GETTERS AND SETTERS **********************************************************
 */

    /**
     * Use this method if you need to know the current app ID in use<br>
     *
     * @return the app ID, or an empty string if it cannot be obtained
     */
    public String getAppID() {
        try {
            // Throws NullPointerException when there is no ad view, as for interstitials; the
            // catch turns that into an empty string.
            return getAdView().getAppID();
        }
        catch( Exception e ) {
            Log.e( "MiterixAd", "Your AppId is probably null!" );
            return "";
        }
    }

    protected MiterixAdView getAdView() {
        return adView;
    }

    /**
     * Used to get the current ad align<br>
     * etc.: top_left, bottom_center, center etc.
     * this method returns the default value of the adAlignment (CENTER) when there's something wrong with the ad
     */
    public IaAdAlignment getAdAlignment() {
        try {
            return getAdView().getAdAlignment();
        }
        catch( Exception e ) {
            Log.e( "MiterixAd", "Something went wrong. The default (CENTER) will be returned" );
            return IaAdAlignment.CENTER;
        }
    }

    /**
     * Use this method to align the ad<br>
     * The possibilities are: TOP_LEFT (etc.) the available values appear in the enum IaAdAlignment<br>
     * for example: MiterixAd.IaAdAlignment.TOP_RIGHT<br>
     * This method must be called only after the adView initialized
     *
     * @param adAlignment
     *            the new ad align
     */
    public void setAdAlignment( IaAdAlignment adAlignment ) {
        Log.i( "MiterixAd", "setAdAlignment - adAlignment = " + adAlignment );
        try {
            getAdView().setAdAlignment( adAlignment );
        }
        catch( Exception e ) {
            Log.e( "MiterixAd", "Something went wrong. The adAlignment won't change!" );
        }
    }

    /**
     * Use this method to set the keywords of the ad<br>
     * format: first, second etc. (as string).
     *
     * @param keywords
     *            the new keywords
     */
    public void setAdKeywords( String keywords ) {
        if( keywords != null ) {
            Log.i( "MiterixAd", "setAdKeywords - keywords = " + keywords );
            try {
                getAdView().setAdKeywords( keywords );
            }
            catch( Exception e ) {
                Log.e( "MiterixAd", "Something went wrong. The keywords won't change!" );
            }

        }
        else {
            Log.e( "MiterixAd", "You're trying to set NULL as keywords" );
        }
    }

    /**
     * Use this method to return the current rate of refresh<br>
     * Returns 60 if it cannot be obtained.
     *
     * @return refreshInterval
     */
    public int getRefreshInterval() {
        try {
            return getAdView().getOriginalRefreshInterval();
        }
        catch( Exception e ) {
            // Fallback when no ad view exists.
            return 60;
        }
    }

    /**
     * Use this method to set the refresh rate to your ads<br>
     *
     * @param refreshInterval
     *            (in seconds)
     */
    public synchronized void setRefreshInterval( int refreshInterval ) {

        try {
            getAdView().setOriginalRefreshInterval( refreshInterval );
        }
        catch( Exception e ) {
        }
    }

    /**
     * Simple setter for the {@link MiterixAdView} that this object holds.
     */
    void setMiterixAdView( MiterixAdView adView ) {
        synchronized (this) {
            this.adView = adView;
        }
    }

    /**
     * Setting the width that must match the retrieved ad - if not, there will be no filling. <br>
     *
     * @param width
     *            { @inheritDoc}
     */
    void setRequiredAdWidth( int width ) {
        // Widths of zero or less are refused here. With no ad view, the call fails inside the
        // catch without a log.
        if( width > 0 ) {
            Log.i( "MiterixAd", "set Required Width - width = " + width );

            try {
                getAdView().setRequiredAdWidth( width );
            }
            catch( Exception e ) {

            }
        }
        else {
            Log.e( "MiterixAd", "you're trying to set required width that is <= 0" );
        }

    }

    /**
     * Setting the height that must match the retrieved ad - if not, there will be no filling.<br>
     * * @param height { @inheritDoc}
     */
    void setRequiredAdHeight( int height ) {
        if( height > 0 ) {
            try {
                getAdView().setRequiredAdHeight( height );
                // Recomputes this view's layout params from the new required height. The width
                // setter does not do this, so setting only a width leaves the layout as it was
                // until a height is set.
                calcLayoutAdSize();

            }
            catch( Exception e ) {
                Log.e( "MiterixAd", "Something went wrong while trying to set the required height. maybe the MiterixAd is null?" );
            }
        }
        else {
            Log.e( "MiterixAd", "you are trying to set required height that is <= 0" );
        }
    }

    /**
     * Use this method to set up the banner width according to your layout parameters.
     *
     * @param width
     *            the banner's width (in pixels) that you want to set.
     */
    public void setOptionalAdWidth( int width ) {
        if( width > 0 ) {

            try {
                getAdView().setOptionalAdWidth( width );
            }
            catch( Exception e ) {
                Log.e( "MiterixAd", "Something went wrong while trying to set the optional width. maybe the MiterixAd is null?" );
            }

        }
        else {
            Log.e( "MiterixAd", "you are trying to set optional width that is <=0 " );
        }
    }

    /**
     * Use this method to set up the banner height according to your layout parameters.
     *
     * @param height
     *            the banner's height (in pixels) that you want to set.
     */
    public void setOptionalAdHeight( int height ) {
        if( height > 0 ) {
            try {
                getAdView().setOptionalAdHeight( height );

            }
            catch( Exception e ) {
                Log.e( "MiterixAd", "Something went wrong while trying to set the optional height. maybe the MiterixAd is null?" );
            }
        }
        else {
            Log.e( "MiterixAd", "you are trying to set optional height to 0" );
        }
    }

    /**
     * Use this method to set the age of the user<br>
     * <ul> <b>Attentions:</b>
     * <li>This method have to be called only after the adView initialized</li>
     * <li>the age must be greater than 1 and lower than 120</li>
     * </ul>
     *
     * @param age
     *            age of the user
     */
    public void setAge( int age ) {
        // The same 2 to 119 range as the age key in getOptionalParams. Values outside it are
        // logged and not passed on.
        if( ( age > 1 ) && ( age < 120 ) ) {
            try {
                getAdView().setAge( age );
            }
            catch( Exception e ) {
                Log.e( "MiterixAd", "Something went wrong while trying to set the age. maybe the MiterixAd is null?" );
            }

        }
        else {
            Log.e( "MiterixAd", "age  should be greater than 1 and lower than 120" );
        }

    }

    /**
     * Use this method to set the gender of the user (f/m)
     *
     * @param gender
     *            like "m" or "Male" etc..
     */
    public void setGender( String gender ) {

        if( gender != null ) {
            try {
                getAdView().setGender( gender );
            }
            catch( Exception e ) {
                Log.e( "MiterixAd", "Gender's setting went wrong..." );
            }
        }
        else {
            Log.e( "MiterixAd", "gender is NULL" );
        }
    }

    /**
     * Setter for the inner application context. <br>
     *
     * @param appContext
     *            The application context.
     */
    void setContext( Context appContext ) {
        this.appContext = appContext;
    }

    /**
     * Call this method upon object destruction to prevent memory issues and threads that might harm user experience, otherwise they will go on even after the object is destroyed.
     */
    public void cleanUp() {
        // Unregisters the receiver first, then cleans up the ad view. Each step's failure is
        // caught on its own, so one failure does not skip the other. This also lets the method run
        // on interstitial instances that have no ad view.
        unregisterScreenStateBroadcastReceiver();
        try {
            getAdView().cleanUp();
        }
        catch( Exception e ) {

        }
    }

    /**
     * Registers a receiver that pauses the refresh when the screen turns off and restores it when the user is present again.
     */
    @SuppressLint ( "NewApi" )
    void registerScreenStateBroadcastReceiver() {
        // adView must be assigned before this is called. Interstitials have no ad view and never
        // register a receiver.
        if( adView == null ) {
            return;
        }

        screenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                if( intent.getAction().equals( Intent.ACTION_SCREEN_OFF ) ) {
                    if( isInForeground && adView != null ) { // Don't act if we're not in foreground
                        // Screen off: records whether auto-refresh was on, then pauses through the
                        // -22 call. This runs only in the foreground. An ad in the background has
                        // already been paused by the visibility callbacks and is left alone.
                        previousAutorefreshSetting = adView.isAutorefreshEnabled();
                        adView.setRefreshInterval( -22, false );
                    }
                }
                else if( intent.getAction().equals( Intent.ACTION_USER_PRESENT )
                         || intent.getAction().equals( Intent.ACTION_SCREEN_ON ) ) {
                    if( isInForeground && adView != null ) { // Don't act if we're not in foreground
                        // Restores the setting saved at screen off. If screen-on arrives without a
                        // screen-off before it, previousAutorefreshSetting still has its initial
                        // false, and auto-refresh is turned off.
                        adView.setAutorefreshEnabled( previousAutorefreshSetting );

                        // Schedules a refresh after 1 only when the task exists and is idle and
                        // nothing is refreshing, so unlocking during a request does not start
                        // another one.
                        if( ( adView.refreshTask != null ) && !adView.refreshTask.getIsBusy() && !adView.isRefreshing() ) {
                            adView.setRefreshInterval( 1, true );
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter( Intent.ACTION_SCREEN_OFF );
        filter.addAction( Intent.ACTION_USER_PRESENT );
        // The receiver is registered on appContext, so its life follows that context, not this
        // view. cleanUp, or the window becoming hidden, unregisters it.
        appContext.registerReceiver( screenStateReceiver, filter );

    }

    /**
     * Unregister receivers
     */
    private void unregisterScreenStateBroadcastReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, for
            // example on a second call or for an interstitial. The catch makes repeated calls
            // harmless.
            appContext.unregisterReceiver( screenStateReceiver );
        }
        catch( Exception e ) {
        }
    }

    /**
     * This method will register the transition of the window into background and foreground, so we may respectively stop and resume the refresh mechanism.
     */
    @Override
    protected void onWindowVisibilityChanged( int visibility ) {
        if( adView == null ) {
            return;
        }

        // Window visibility follows the app moving to the background and back. Hidden stops
        // auto-refresh and unregisters the screen receiver; visible only turns auto-refresh back
        // on.
        if( visibility == View.VISIBLE ) {
            isInForeground = true;
            if( adView != null ) {
                adView.setAutorefreshEnabled( true );
            }
        }
        else { // visibility == View.GONE || visibility == View.INVISIBLE
            isInForeground = false;

            if( adView != null ) {
                adView.setAutorefreshEnabled( false );
                adView.setRefreshInterval( -22, false );
                unregisterScreenStateBroadcastReceiver();
            }
        }
    }

    /**
     * This method will register the change in visibility of the ad view and refresh the ad accordingly when the visibility changes from GONE or INVISIBLE to VISIBLE. This is important
     * especially for XML defined ads that get instantiated as "invisible" by default.
     */
    @TargetApi ( Build.VERSION_CODES.HONEYCOMB )
    @Override
    protected void onVisibilityChanged( View changedView, int visibility ) {
        // Only changes to this view itself count; visibility changes of ancestors, which also
        // arrive here, are ignored.
        if( changedView == this ) {
            if( adView == null ) {
                return;
            }

            if( isXML ) {
                // For XML ads, a visibility is acted on only when it differs from the last one
                // seen. currentVisibility starts as INVISIBLE, so the first switch to VISIBLE
                // counts as a change. Repeated calls with the same value only clear the flag.
                if( currentVisibility == visibility ) {
                    isXmlVisibilityChanged = false;
                    super.onVisibilityChanged( changedView, visibility );
                }
                else {
                    currentVisibility = visibility;
                    isXmlVisibilityChanged = true;
                }
            }
            if( ( ( visibility == View.VISIBLE ) && ( !isXML ) ) || ( ( isXML ) && ( isXmlVisibilityChanged ) && ( visibility == View.VISIBLE ) && ( !isXmlRefreshed ) ) ) { // we're not going to
                // throw a new performHTTPRequest
                // if there'r is one being run
                // at the moment
                isInForeground = true;

                if( adView != null ) {
                    adView.setAutorefreshEnabled( true );

                    // Programmatic ads request at once, but only when the refresh task exists and
                    // is idle and no refresh is in flight, so a second concurrent request is not
                    // started.
                    if( ( !isXML ) && ( adView.refreshTask != null ) && !adView.refreshTask.getIsBusy() && !adView.isRefreshing() ) {
                        adView.performHttpRequest();
                    }
                    else if( ( isXML ) && ( !isXmlRefreshed ) ) {
                        // isXmlRefreshed lets an XML ad send one request each time it turns
                        // VISIBLE, and it is cleared again when the view is hidden. If a refresh
                        // is already running, the flag stays false, so a later VISIBLE call can
                        // still trigger a request.
                        if( !adView.isRefreshing() ) {
                            adView.setRefreshInterval( 1, true );
                            isXmlRefreshed = true;

                        }

                    }
                }
            }
            else {
                isInForeground = false;
                if( adView != null ) {
                    adView.setAutorefreshEnabled( false );
                    adView.setRefreshInterval( -22, false );
                    isXmlRefreshed = false;
                }
            }
        }
    }

    /**
     * This method calculates the layout (RequiredAdWidth & RequiredAdHeight) sizes
     */
    void calcLayoutAdSize() {
        // Reads the sizes back from the ad view, so the ad view must exist. With no adView this
        // first line throws NullPointerException, which setRequiredAdHeight catches.
        int rWidth = getAdView().getRequiredAdWidth();
        int rHeight = getAdView().getRequiredAdHeight();
        int retrievedWidth = getAdView().getRetrievedAdWidth();
        int retrievedHeight = getAdView().getRetrievedAdHeight();

        boolean isRwidth = false;
        boolean isRheight = false;
        boolean isRetrievedW = false;
        boolean isRetrievedH = false;
        // Existing params are edited in place so that a parent-specific subclass, with its rules
        // and margins, is kept. A plain ViewGroup.LayoutParams is built only when the view has
        // none yet.
        ViewGroup.LayoutParams params = getLayoutParams();

        if( rWidth > 0 ) {
            isRwidth = true;
        }
        if( rHeight > 0 ) {
            isRheight = true;
        }
        if( retrievedWidth > 0 ) {
            isRetrievedW = true;
        }
        if( retrievedHeight > 0 ) {
            isRetrievedH = true;
        }

        if( isRetrievedW && isRetrievedH ) {
            adView.calcAdWidth( retrievedWidth );
            adView.calcAdHeight( retrievedHeight );
            if( params != null ) {
                params.width = adView.getCalcAdWidth();
                params.height = adView.getCalcAdHeight();
                setLayoutParams( params );
            }
            else {
                setLayoutParams( new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() ) );
            }

        }

        else if( isRetrievedW ) {
            if( isRheight ) {
                adView.calcAdWidth( retrievedWidth );
                adView.calcAdHeight( rHeight );
                if( params != null ) {
                    params.width = adView.getCalcAdWidth();
                    params.height = adView.getCalcAdHeight();
                    setLayoutParams( params );
                }
                else {
                    setLayoutParams( new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() ) );
                }
            }
            else {
                adView.calcAdWidth( retrievedWidth );

                if( params != null ) {
                    params.width = adView.getCalcAdWidth();
                    // With a width known but no height, this method falls back to a height of 50,
                    // where the constructors use WRAP_CONTENT instead. For example, reported width
                    // 320 and no heights give calcAdWidth(320) and calcAdHeight(50).
                    adView.calcAdHeight( 50 );
                    params.height = adView.getCalcAdHeight();
                    setLayoutParams( params );
                }
                else {
                    adView.calcAdHeight( 50 );
                    setLayoutParams( new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() ) );
                }
            }
        }

        else if( isRetrievedH ) {
            if( isRwidth ) {
                adView.calcAdWidth( rWidth );
                adView.calcAdHeight( retrievedHeight );
                if( params != null ) {
                    params.width = adView.getCalcAdWidth();
                    params.height = adView.getCalcAdHeight();

                    setLayoutParams( params );
                }
                else {
                    setLayoutParams( new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() ) );
                }
            }
            else {
                adView.calcAdHeight( retrievedHeight );

                if( params != null ) {
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height = adView.getCalcAdHeight();
                    setLayoutParams( params );
                }
                else {
                    setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight() ) );
                }
            }
        }

        else {
            if( isRwidth && isRheight ) {
                adView.calcAdWidth( rWidth );
                adView.calcAdHeight( rHeight );
                if( params != null ) {
                    params.width = adView.getCalcAdWidth();
                    params.height = adView.getCalcAdHeight();

                    setLayoutParams( params );
                }
                else {
                    setLayoutParams( new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() ) );
                }
            }

            else if( isRwidth ) {
                adView.calcAdWidth( rWidth );

                if( params != null ) {
                    params.width = adView.getCalcAdWidth();
                    adView.calcAdHeight( 50 );
                    params.height = adView.getCalcAdHeight();

                    setLayoutParams( params );
                }
                else {
                    adView.calcAdHeight( 50 );
                    setLayoutParams( new ViewGroup.LayoutParams( adView.getCalcAdWidth(), adView.getCalcAdHeight() ) );
                }
            }

            else if( isRheight ) {
                adView.calcAdHeight( rHeight );

                if( params != null ) {
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height = adView.getCalcAdHeight();

                    setLayoutParams( params );
                }
                else {
                    setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight() ) );
                }

            }
            else { // default
                // Neither side is known: the width is WRAP_CONTENT and the height uses the 50
                // fallback.
                adView.calcAdHeight( 50 );
                setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight() ) );
            }
        }
    }

}
