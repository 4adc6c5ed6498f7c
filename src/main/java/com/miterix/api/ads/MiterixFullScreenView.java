package com.miterix.api.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * The activity that shows an interstitial ad full screen. {@link MiterixAd#initInterstitial} starts it with the ad's
 * parameters as extras; it must be declared in the AndroidManifest.xml.
 */
public class MiterixFullScreenView extends Activity implements IaInternalListener {

    /**
     * The listener of every interstitial; the last one set wins.
     */
    static MiterixAdListener iaAdListener;

    protected MiterixAdView adView;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // These extra keys must match the ones MiterixAd#initInterstitial puts. A missing TEST
        // extra counts as 0.
        Intent intent = getIntent();
        // An interstitial requests its ad once: no refresh.
        adView = new MiterixAdView( this, intent.getStringExtra( "APP_ID" ), MiterixAd.IaAdType.Interstitial, 0, intent.getStringExtra( "DIST_ID" ),
                                    intent.getStringExtra( "OPT_PARAMS" ), intent.getByteExtra( "TEST", (byte) 0 ), MiterixAd.IaAdAlignment.CENTER );
        // Set before setContentView, because attaching the view starts the request and its events
        // must reach this activity.
        adView.setInternalListener( this );
        // The ad view requests its ad when it is attached.
        setContentView( adView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
    }

    @Override
    protected void onDestroy() {
        // The ad view is cleaned up on every destroy, including a configuration change, before any
        // dismissal is reported.
        adView.cleanUp();
        // Closed by the ad, by back or by a failed request; a configuration change is no dismissal.
        if( isFinishing() ) {
            onIaDismissScreen();
        }
        super.onDestroy();
    }

    @Override
    public void closeFullScreen() {
        // finish() leads to onDestroy, which reports the dismissal, so it is reported once per
        // close.
        finish();
    }

    /**
     * Each callback is forwarded to the shared listener and dropped when none is set.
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

    /**
     * With no ad there is nothing to show, so the screen closes.
     */
    @Override
    public void onIaAdFailed() {
        if( iaAdListener != null ) {
            iaAdListener.onIaAdFailed();
        }
        // onDestroy then reports a dismissal as well, so the app gets onIaAdFailed followed by
        // onIaDismissScreen.
        finish();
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
}
