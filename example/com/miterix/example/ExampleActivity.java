/*
 * Sets up an activity that shows three kinds of ads at once: banners reported through named
 * printing listeners, an interstitial, and two native ads, one of them video, drawn into the
 * activity's own layout. onCreate starts every request, and the native ads answer later through
 * NativeListener. NativeListener binds each ready ad with a view binder and adds its view to
 * layout, at the front for the video and at the end otherwise. The public fields let ExampleRunner
 * reach the layout, both native ads and their binders. The binders stay null until binding
 * succeeds, so the runner can poll them.
 */
package com.miterix.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.miterix.api.ads.MiterixAd;
import com.miterix.api.ads.MiterixAdListener;
import com.miterix.api.ads.R;
import com.miterix.api.ads.sdk.IAnativeAdListener;
import com.miterix.api.ads.sdk.MiterixAdManager;
import com.miterix.api.ads.sdk.MiterixErrorCode;
import com.miterix.api.ads.sdk.MiterixGlobalConfig;
import com.miterix.api.ads.sdk.MiterixNativeAd;
import com.miterix.api.ads.sdk.MiterixNativeAdData;
import com.miterix.api.ads.sdk.MiterixNativeAdRequest;
import com.miterix.api.ads.sdk.MiterixNativeAdViewBinder;
import com.miterix.api.ads.sdk.MiterixNativeViewConfig;
import com.miterix.api.ads.sdk.MiterixVideoProgressListener;
import com.miterix.api.ads.sdk.data.types.MiterixNativeDataAssetType;
import com.miterix.api.ads.sdk.data.types.MiterixNativeImageAssetType;

import java.util.Hashtable;

/**
 * An app's activity: its layout declares a banner, it adds another at the top in code, shows an interstitial and a
 * native ad in its own views, and prints what its ads report.
 */
public class ExampleActivity extends Activity {

    /**
     * The container handed to displayAd and displayInterstitialAd and to which bound native views
     * are added; ExampleRunner reads children 0 and 1 as banners by index, so the order of
     * additions matters.
     */
    public LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_activity);
        layout = findViewById(R.id.example_layout);
        ((MiterixAd) findViewById(R.id.xml_banner)).setMiterixListener(new PrintingListener("xml banner"));

        // Targeting for the code-added banner: age 34, two keywords and a required 320 by 50 size,
        // each value given as a string even where it is a number.
        Hashtable<MiterixAd.IaOptionalParams, String> targeting = new Hashtable<>();
        targeting.put(MiterixAd.IaOptionalParams.Key_Age, "34");
        targeting.put(MiterixAd.IaOptionalParams.Key_Keywords, "travel, food");
        targeting.put(MiterixAd.IaOptionalParams.Key_RequiredAdWidth, "320");
        targeting.put(MiterixAd.IaOptionalParams.Key_RequiredAdHeight, "50");
        MiterixAd.displayAd(this, layout, "example-app", MiterixAd.IaAdType.Banner, 60, targeting, new PrintingListener("banner"));
        MiterixAd.displayInterstitialAd(this, layout, "example-app", new PrintingListener("interstitial"));

        // The native part: start the SDK, load a native ad and show it in the app's own views.
        MiterixAdManager.initialize(this, new MiterixGlobalConfig().setAppId("example-app"));
        System.out.println("sdk: version " + MiterixAdManager.getVersion());
        // initialize is called before the first createNativeAd; the runner keeps the same order
        // when it starts a second session with another app id.
        nativeAd = MiterixAdManager.createNativeAd(this);
        nativeAd.addListener(new NativeListener());
        nativeAd.requestAd(new MiterixNativeAdRequest("example-content").setIsInFeed(false));

        // A video ad, shown the same way.
        videoAd = MiterixAdManager.createNativeAd(this);
        videoAd.addListener(new NativeListener());
        // Reports progress and duration as whole seconds, printed as received.
        videoAd.setVideoProgressListener(new MiterixVideoProgressListener() {
            @Override
            public void onProgressVideoInSeconds(int progress, int duration) {
                System.out.println("video: " + progress + " of " + duration + " s");
            }
        });
        // requestAd comes after videoAd is assigned, so any ready callback finds the field set for
        // the identity check in onAdReady.
        videoAd.requestAd(new MiterixNativeAdRequest("video").setIsInFeed(false));
    }

    public MiterixNativeAd videoAd;
    /**
     * Set by onAdReady only once the video ad's view is bound and inserted; the runner waits on it
     * before playing the video.
     */
    public MiterixNativeAdViewBinder videoBinder;

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause: the SDK hears of the resume after the activity
        // has resumed, and of the pause before the activity pauses.
        MiterixAdManager.activityResumed();
    }

    @Override
    protected void onPause() {
        MiterixAdManager.activityPaused();
        super.onPause();
    }

    public MiterixNativeAd nativeAd;
    /**
     * Non-null only after the non-video ad's view has been bound and appended to layout;
     * ExampleRunner polls it to know the native ad is on screen.
     */
    public MiterixNativeAdViewBinder binder;

    /** Prints the native ad's events, and binds the ad into the app's layout when it is ready. */
    class NativeListener implements IAnativeAdListener {

        @Override
        public void onAdReady(MiterixNativeAd ad) {
            // The loaded icon and main image bitmaps are read only to print their pixel sizes.
            MiterixNativeAdData data = ad.getNativeAdData();
            Bitmap icon = data.getLoadedImageAsset(MiterixNativeImageAssetType.ICON).getBitmap();
            Bitmap main = data.getLoadedImageAsset(MiterixNativeImageAssetType.LARGE_MAIN).getBitmap();
            System.out.println("native: onAdReady " + (ad.isVideoAd() ? "video ad " : "") + "title=\"" + data.getTitle() + "\" description=\""
                    + data.getDataAssetValue(MiterixNativeDataAssetType.DESCRIPTION) + "\" cta=\""
                    + data.getDataAssetValue(MiterixNativeDataAssetType.CTA_TEXT) + "\" icon=" + icon.getWidth() + "x" + icon.getHeight()
                    + " main image=" + main.getWidth() + "x" + main.getHeight());
            // A fresh binder for each ready ad, inflating native_ad and mapping its icon, title,
            // description, content host and action button views.
            MiterixNativeAdViewBinder adBinder = new MiterixNativeAdViewBinder.Builder(ExampleActivity.this, R.layout.native_ad).setIconViewId(R.id.native_icon)
                    .setTitleViewId(R.id.native_title).setDescriptionViewId(R.id.native_description)
                    .setContentHostViewId(R.id.native_content).setActionButtonViewId(R.id.native_action).build();
            // A bind that throws leaves the ad's view out of layout and its binder field null, so
            // the runner's condition on that field is never met.
            try {
                adBinder.bind(ad, new MiterixNativeViewConfig().setInFeed(false));
                // Compared by reference: both ads share this listener class, and only identity
                // with videoAd tells the video ad apart.
                if (ad == videoAd) {
                    // The video goes on top, fully on screen, where it plays.
                    layout.addView(adBinder.getBoundedView(), 0);
                    videoBinder = adBinder;
                } else {
                    layout.addView(adBinder.getBoundedView());
                    binder = adBinder;
                }
            } catch (Exception e) {
                System.out.println("native: not bound: " + e);
            }
        }

        /**
         * The remaining callbacks only print; a failed native ad leaves its binder field null.
         */
        @Override public void onAdFailed(MiterixErrorCode errorCode) { System.out.println("native: onAdFailed " + errorCode); }
        @Override public void onImpression(MiterixNativeAd ad) { System.out.println("native: onImpression"); }
        @Override public void onClicked(MiterixNativeAd ad) { System.out.println("native: onClicked"); }
        @Override public void onVideoAdCompleted(MiterixNativeAd ad) { System.out.println("native: onVideoAdCompleted"); }
        @Override public void onVideoAdPlayingStateChanged(boolean isPlaying) { System.out.println("native: playing " + isPlaying); }
    }

    /** Prints each ad event. */
    public static class PrintingListener implements MiterixAdListener {

        /**
         * Printed before every event so that the lines of the several listeners can be told apart.
         */
        private final String name;

        public PrintingListener(String name) {
            this.name = name;
        }

        private void print(String event) {
            System.out.println(name + ": " + event);
        }

        @Override public void onIaAdReceived() { print("onIaAdReceived"); }
        @Override public void onIaDefaultAdReceived() { print("onIaDefaultAdReceived"); }
        @Override public void onIaAdFailed() { print("onIaAdFailed"); }
        @Override public void onIaAdClicked() { print("onIaAdClicked"); }
        @Override public void onIaAdResize() { print("onIaAdResize"); }
        @Override public void onIaAdResizeClosed() { print("onIaAdResizeClosed"); }
        @Override public void onIaAdExpand() { print("onIaAdExpand"); }
        @Override public void onIaAdExpandClosed() { print("onIaAdExpandClosed"); }
        @Override public void onIaDismissScreen() { print("onIaDismissScreen"); }
    }
}
