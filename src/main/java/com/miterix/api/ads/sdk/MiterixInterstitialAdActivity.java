/*
 * Full-screen host fed through static state: callers set the config (HTML or VAST), the listener
 * and, for video, the player controller, then call start. For HTML, preLoadAd builds and loads an
 * MRAID web view ahead of time and reports readiness, failure and clicks to the listener; onCreate
 * then moves that web view into a frame with a close icon. For VAST, onCreate builds an
 * InterstitialVideoView on the given controller. The orientation comes from the mode passed to
 * start, or else from the video config, and dismissal of the HTML ad is reported from onDestroy.
 */
package com.miterix.api.ads.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The full-screen activity of the SDK's ads: a video plays on here from the player it was given, in the overlays
 * and orientation of the app's {@link MiterixFullscreenVideoConfig}; an HTML interstitial, loaded beforehand, shows
 * here with a close control. Closing it returns to where it was started.
 */
public class MiterixInterstitialAdActivity extends Activity implements VideoAdView.Listener {

    /**
     * These fields are static: they carry state from the setters and preLoadAd to the activity
     * instance that start launches, and each new call overwrites them.
     */
    private static AdSpotConfig adConfig;
    private static boolean vastAd;
    private static IAmediaPlayerController playerController;
    private static BannerAdBase.BannerAdListener interfaceListener;
    private static IAmraidWebView preloadedWebView;
    private static MiterixActivityOrientationMode displayMode;
    /**
     * The activity currently showing the HTML ad, set in showWebView; the MRAID close callback
     * finishes it and onDestroy clears it.
     */
    private static MiterixInterstitialAdActivity shownActivity;

    InterstitialVideoView videoView;
    CloseIconView closeButton;

    static void setConfig(AdSpotConfig config, boolean isVast) {
        adConfig = config;
        vastAd = isVast;
    }

    static void setPlayerController(IAmediaPlayerController controller) {
        playerController = controller;
    }

    static void setInterfaceListener(BannerAdBase.BannerAdListener listener) {
        interfaceListener = listener;
    }

    /**
     * Loads the HTML interstitial of the config into its web view, off screen; the listener hears when it is ready.
     */
    static void preLoadAd(Context context) {
        // Only a non-VAST config with a response is preloaded; otherwise nothing changes,
        // including an earlier preloaded web view.
        if (adConfig == null || vastAd || adConfig.getAdResponse() == null) {
            return;
        }
        // Drops a previously preloaded web view but keeps the listener that this new load reports
        // to.
        onInvalidate(false);
        final IAmraidWebView webView = IAmraidWebViewFactory.createInstance(context, adConfig, IAmraidWebView.ExpandMode.DISABLED,
            IAmraidWebView.NativeCloseButtonMode.ALWAYS_VISIBLE, IAmraidWebView.MraidPlacementType.INTERSTITIAL);
        // Captured now, so this web view's callbacks keep going to the listener and config of this
        // preload even if the static fields change later.
        final BannerAdBase.BannerAdListener listener = interfaceListener;
        final AdSpotConfig config = adConfig;
        webView.setListener(new IAmraidWebView.WebViewListener() {
            @Override
            public void onReady(IAbaseWebView view) {
                if (listener != null) {
                    // No view is passed; the web view waits in preloadedWebView until the activity
                    // starts and shows it.
                    listener.onAdLoaded(null);
                }
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public void onClose(IAbaseWebView view, IAbaseWebView.IAviewState newViewState) {
                // An MRAID close from the ad finishes the showing activity; with none showing, it
                // does nothing.
                closeShownActivity();
            }

            @Override
            public void onFailure(IAbaseWebView view, MiterixErrorCode errorCode) {
                if (listener != null) {
                    listener.onAdFailed(errorCode);
                }
            }

            @Override
            public void onClicked() {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onAdWillOpenExternalApp() {
                if (listener != null) {
                    listener.onAdWillOpenExternalApp();
                }
            }

            @Override
            public void onSuspiciousNoUserWebActionDetected(Object actionData) {
                SuspiciousActionHandler.handle(webView.getContext(), actionData, config, config.getAdResponse());
            }

            @Override
            public void onVisibilityChanged(boolean isVisible) {
            }

            @Override
            public void onInternalBrowserDismissed() {
                if (listener != null) {
                    listener.onInternalBrowserDismissed();
                }
            }
        });
        webView.loadHtmlData(DeviceSupport.getBaseUrl(), adConfig.getAdResponse().getAdContent(), DeviceSupport.getEncoding());
        preloadedWebView = webView;
    }

    private static void closeShownActivity() {
        if (shownActivity != null) {
            shownActivity.finish();
        }
    }

    /**
     * Shows the loaded interstitial in the orientation given.
     */
    static void start(Context context, MiterixActivityOrientationMode mode) {
        // Read in onCreate; it is cleared again only when a showing HTML activity is destroyed.
        displayMode = mode;
        start(context);
    }

    /**
     * Lets the loaded HTML interstitial go.
     */
    static void onInvalidate() {
        onInvalidate(true);
    }

    /**
     * The web view is detached from any parent, unhooked from its listener and destroyed;
     * forgetListener false is the preload path, which keeps interfaceListener for the load that
     * follows.
     */
    private static void onInvalidate(boolean forgetListener) {
        if (preloadedWebView != null) {
            UrlUtils.removeFromParent(preloadedWebView);
            preloadedWebView.setListener(null);
            preloadedWebView.destroy();
            preloadedWebView = null;
        }
        if (forgetListener) {
            interfaceListener = null;
        }
    }

    static void start(Context context) {
        Intent intent = new Intent(context, MiterixInterstitialAdActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * PORTRAIT and LANDSCAPE map to fixed orientations; FULL_USER and null both fall through to
     * SCREEN_ORIENTATION_FULL_USER.
     */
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
        // A mode from start wins; with none, the config's mode applies.
        setRequestedOrientation(toActivityOrientation(displayMode != null ? displayMode : config.getActivityOrientationMode()));
        // The HTML path is taken whenever the config is not VAST and a web view was preloaded; a
        // VAST config without a controller, or HTML without a preload, closes at once.
        if (!vastAd && preloadedWebView != null) {
            showWebView();
            return;
        }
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
     * The HTML interstitial full screen, with the SDK's close control in its top right corner.
     */
    private void showWebView() {
        shownActivity = this;
        FrameLayout frame = new FrameLayout(this);
        // A view can have only one parent, so the web view is detached from wherever it was before
        // it is added to the frame.
        UrlUtils.removeFromParent(preloadedWebView);
        frame.addView(preloadedWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int size = UrlUtils.dpToPx(this, 30);
        closeButton = new CloseIconView(this, size, true);
        frame.addView(closeButton, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setContentView(frame);
        if (interfaceListener != null) {
            interfaceListener.onAdShown();
        }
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
        // Only the activity recorded in showWebView reports dismissal and resets the orientation
        // mode, so a video activity or a stale instance does neither.
        if (shownActivity == this) {
            shownActivity = null;
            displayMode = null;
            if (interfaceListener != null) {
                interfaceListener.onAdDismissed();
            }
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
        // The video view's dismissal from its close icon ends the activity; onDestroy then tears
        // the video view down.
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
