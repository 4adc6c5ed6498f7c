package com.miterix.api.ads.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

/**
 * The full-screen activity of the SDK's ads: a video plays on here from the player it was given, in the overlays
 * and orientation of the app's {@link MiterixFullscreenVideoConfig}; closing it returns to where it was started.
 */
public class MiterixInterstitialAdActivity extends Activity implements VideoAdView.Listener {

    private static AdSpotConfig adConfig;
    private static boolean vastAd;
    private static IAmediaPlayerController playerController;

    InterstitialVideoView videoView;

    static void setConfig(AdSpotConfig config, boolean isVast) {
        adConfig = config;
        vastAd = isVast;
    }

    static void setPlayerController(IAmediaPlayerController controller) {
        playerController = controller;
    }

    static void start(Context context) {
        Intent intent = new Intent(context, MiterixInterstitialAdActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static int toActivityOrientation(MiterixActivityOrientationMode mode) {
        if (mode == MiterixActivityOrientationMode.PORTRAIT) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        if (mode == MiterixActivityOrientationMode.LANDSCAPE) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiterixFullscreenVideoConfig config = DeviceSupport.getVideoParams() != null ? DeviceSupport.getVideoParams() : new MiterixFullscreenVideoConfig();
        setRequestedOrientation(toActivityOrientation(config.getActivityOrientationMode()));
        if (!vastAd || playerController == null) {
            finish();
            return;
        }
        videoView = new InterstitialVideoView(this, adConfig, playerController, config);
        videoView.setViewListener(this);
        videoView.initView();
        setContentView(videoView);
    }

    /**
     * The last frame stays with the player, as the poster of the view that plays on.
     */
    @Override
    protected void onDestroy() {
        if (videoView != null) {
            videoView.captureFrame();
            videoView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onReady(View view) {
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onFailure(View view, MiterixErrorCode errorCode) {
        Logger.debug("full-screen video failed: " + errorCode);
    }

    @Override
    public void onDismissed() {
        finish();
    }

    @Override
    public void onClicked() {
    }

    @Override
    public void onAdWillOpenExternalApp() {
    }

    @Override
    public void onInternalBrowserDismissed() {
    }
}
