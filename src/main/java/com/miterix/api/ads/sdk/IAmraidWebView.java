/*
 * Shows an MRAID ad and carries out what its page asks for. When the first page finishes loading,
 * the view moves from LOADING to DEFAULT, pushes its placement, size, screen size and visibility
 * into the page's mraid object, and then reports ready. Every link the page loads is caught. An
 * mraid: URL becomes a call that the inner controller handles directly or through a command from
 * IAmraidActionFactory, or it comes back to the page as an error event. Other links open only
 * after the user has touched the view. initialize has to run before markup loads, because it
 * creates the controller and installs the client that does all of this.
 */
package com.miterix.api.ads.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The web view of an MRAID ad. The ad's page calls the SDK by loading mraid://call?name=value URLs; the view turns
 * them into commands for its {@link MraidWebViewController} and tells its listener what the ad did.
 */
class IAmraidWebView extends IAbaseWebView {

    /**
     * With DISABLED, expand() sends the page an error event instead of filling the parent.
     */
    enum ExpandMode {
        ENABLED, DISABLED
    }

    /** Who shows the close control: the ad (which may draw its own), or the SDK always. */
    enum NativeCloseButtonMode {
        /**
         * Only AD_CONTROLLED lets useCustomClose reach the close-button listener; with
         * ALWAYS_VISIBLE that listener is never told.
         */
        AD_CONTROLLED, ALWAYS_VISIBLE
    }

    /**
     * Sent to the page in lower case as placementType and checked by every factory command;
     * INTERSTITIAL also lets the ad set the activity's orientation.
     */
    enum MraidPlacementType {
        INLINE, INTERSTITIAL
    }

    /**
     * Every call in this class checks for a null listener first, so events raised before
     * setListener are dropped.
     */
    interface WebViewListener {
        void onReady(IAbaseWebView view);

        void onDismissed();

        void onClose(IAbaseWebView view, IAviewState newViewState);

        void onFailure(IAbaseWebView view, MiterixErrorCode errorCode);

        void onClicked();

        void onAdWillOpenExternalApp();

        void onSuspiciousNoUserWebActionDetected(Object actionData);

        void onVisibilityChanged(boolean isVisible);

        void onInternalBrowserDismissed();
    }

    interface CloseButtonStateListener {
        void onCloseButtonStateChange(IAmraidWebView view, boolean enabled);
    }

    /**
     * Matched case-sensitively against Uri.getScheme() to tell the page's calls from ordinary
     * links.
     */
    static final String MRAID_SCHEME = "mraid";

    final MraidPlacementType placementType;
    private ExpandMode expandMode;
    private NativeCloseButtonMode closeButtonMode;
    private WebViewListener listener;
    private CloseButtonStateListener closeButtonStateListener;
    private MraidWebViewController controller;
    IAviewState viewState = IAviewState.LOADING;
    /**
     * Set by the first touch and never cleared; it decides whether a non-MRAID link opens or is
     * reported as suspicious.
     */
    private boolean touched;

    IAmraidWebView(Context context, AdSpotConfig adConfig, MraidPlacementType placementType) {
        super(context);
        this.placementType = placementType;
    }

    void initialize(ExpandMode expandMode, NativeCloseButtonMode closeButtonMode) {
        this.expandMode = expandMode;
        this.closeButtonMode = closeButtonMode;
        this.controller = new MraidWebViewController();
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire again; only the first time, while still LOADING, sends
                // properties and reports ready.
                if (viewState != IAviewState.LOADING) {
                    return;
                }
                viewState = IAviewState.DEFAULT;
                // The && makes this do nothing on a page without window.mraid. Sizes are in dp: a
                // view 960 px wide at density 3.0 is sent as 320.
                loadUrl("javascript:window.mraid && mraid.setProperties({placementType: '" + IAmraidWebView.this.placementType.name().toLowerCase()
                    + "', " + AdSize.of(toDp(getWidth()), toDp(getHeight())).describe() + ", "
                    + MaxSize.of(controller.mScreenWidth, controller.mScreenHeight).describe() + ", " + Viewable.of(getIsVisible()).describe() + "});");
                if (listener != null) {
                    listener.onReady(IAmraidWebView.this);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (MRAID_SCHEME.equals(uri.getScheme())) {
                    handleMraidCall(uri);
                } else if (!touched) {
                    // A page that leaves by itself, with no user's touch.
                    if (listener != null) {
                        // The blocked URL itself is passed on as the action data.
                        listener.onSuspiciousNoUserWebActionDetected(url);
                    }
                } else {
                    // After a touch, the link is treated as a click through controller.open.
                    controller.open(url);
                }
                // Returning true for every URL means the web view itself never navigates away from
                // the ad.
                return true;
            }
        });
    }

    MraidWebViewController getMraidWebViewController() {
        return controller;
    }

    void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    void setOnCloseButtonStateChange(CloseButtonStateListener closeButtonStateListener) {
        this.closeButtonStateListener = closeButtonStateListener;
    }

    /**
     * Shows the ad's markup; without any there is no ad.
     */
    void loadHtmlData(String baseUrl, String html, String encoding) {
        // Null or empty markup is a bad server response; nothing is loaded.
        if (TextUtils.isEmpty(html)) {
            if (listener != null) {
                listener.onFailure(this, MiterixErrorCode.SERVER_INVALID_RESPONSE);
            }
            return;
        }
        loadDataWithBaseURL(baseUrl, html, "text/html", encoding, null);
    }

    boolean getIsVisible() {
        // True only when this view and all its ancestors are shown and its window is visible.
        return isShown() && getWindowVisibility() == View.VISIBLE;
    }

    /**
     * Tells the ad's page that one of its calls failed.
     */
    void fireErrorEvent(IAmraidActionFactory.MraidJavascriptCommand command, String message) {
        // JSONObject.quote escapes both values into JavaScript string literals, so quotes in the
        // message cannot break the script.
        loadUrl("javascript:window.mraid && mraid.fireErrorEvent(" + JSONObject.quote(message) + ", " + JSONObject.quote(command.javascriptName) + ");");
    }

    private int toDp(int pixels) {
        // Divides by density and rounds: 1080 px at density 2.625 is 411.43, sent as 411.
        return Math.round(pixels / getResources().getDisplayMetrics().density);
    }

    /**
     * Carries out a call of the ad's page, as far as its placement allows it.
     */
    void handleMraidCall(Uri call) {
        IAmraidActionFactory.MraidJavascriptCommand command = IAmraidActionFactory.MraidJavascriptCommand.fromJavascriptName(call.getHost());
        Map<String, String> params = new HashMap<String, String>();
        for (String name : call.getQueryParameterNames()) {
            // getQueryParameter returns the first value, so a repeated name keeps its first value.
            params.put(name, call.getQueryParameter(name));
        }
        // open, close and expand skip the placement check and go straight to the controller.
        if (command == IAmraidActionFactory.MraidJavascriptCommand.OPEN) {
            controller.open(params.get("url"));
        } else if (command == IAmraidActionFactory.MraidJavascriptCommand.CLOSE) {
            controller.close();
        } else if (command == IAmraidActionFactory.MraidJavascriptCommand.EXPAND) {
            controller.expand();
        } else {
            MraidCommand mraidCommand = IAmraidActionFactory.create(command, params, this);
            // The factory returns null for UNSPECIFIED and for every call it has no command for.
            if (mraidCommand == null) {
                fireErrorEvent(command, "Unknown command " + call.getHost());
            } else if (!mraidCommand.isPlacementSupported(placementType)) {
                // For example, "setOrientationProperties is not supported for a inline ad".
                fireErrorEvent(command, command.javascriptName + " is not supported for a " + placementType.name().toLowerCase() + " ad");
            } else {
                mraidCommand.execute();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch counts as the user's presence, whether or not the web view handles it.
        touched = true;
        return super.onTouchEvent(event);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Reports the combined visibility from getIsVisible, not just the window's new state.
        if (listener != null) {
            listener.onVisibilityChanged(getIsVisible());
        }
    }

    /**
     * Carries out the MRAID calls that change the ad's view.
     */
    final class MraidWebViewController {

        /** The screen's size, in dp. */
        int mScreenWidth;
        /**
         * Both are measured once, when the controller is made, and are sent as maxSize.
         */
        int mScreenHeight;
        boolean allowOrientationChange = true;
        /**
         * A null argument to setOrientationProperties resets this to "none".
         */
        String forceOrientation = "none";
        boolean resizePropertiesSet;
        boolean customClose;

        MraidWebViewController() {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            mScreenWidth = toDp(metrics.widthPixels);
            mScreenHeight = toDp(metrics.heightPixels);
        }

        /**
         * Keeps the orientation the ad asks for; a full-screen ad's activity takes it at once.
         */
        void setOrientationProperties(boolean allowOrientationChange, String forceOrientation) {
            this.allowOrientationChange = allowOrientationChange;
            this.forceOrientation = forceOrientation == null ? "none" : forceOrientation;
            // Only an interstitial whose context is an Activity changes the real orientation;
            // otherwise the values are only stored.
            if (placementType == MraidPlacementType.INTERSTITIAL && getContext() instanceof Activity) {
                int orientation;
                if ("portrait".equals(this.forceOrientation)) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else if ("landscape".equals(this.forceOrientation)) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    // Without a forced side, UNSPECIFIED lets the device rotate, while LOCKED
                    // keeps the current orientation.
                    orientation = allowOrientationChange ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_LOCKED;
                }
                ((Activity) getContext()).setRequestedOrientation(orientation);
            }
        }

        /**
         * Gives the ad the size, in dp, that it asks for.
         */
        void resize(int width, int height, int offsetX, int offsetY, boolean allowOffscreen, String customClosePosition) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params == null) {
                // A view with no layout params yet gets 0×0 ones, and both sizes are set just
                // below.
                params = new ViewGroup.LayoutParams(0, 0);
            }
            float density = getResources().getDisplayMetrics().density;
            // The ad asks in dp, the layout wants px: 320 dp at density 2.0 becomes 640 px.
            params.width = Math.round(width * density);
            params.height = Math.round(height * density);
            setLayoutParams(params);
            // Offsets are applied as translation, so the parent's layout does not move the view.
            setTranslationX(offsetX * density);
            setTranslationY(offsetY * density);
            viewState = IAviewState.RESIZED;
        }

        void setResizeProperties() {
            resizePropertiesSet = true;
        }

        /**
         * Asks the user whether to store the ad's picture, and downloads it if so.
         */
        void displayDownloadImageAlert(final String url) {
            // Cancel has no listener, so it only dismisses the dialog.
            new AlertDialog.Builder(getContext()).setMessage("Save this picture?").setNegativeButton("Cancel", null)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        // The system shows a notification when the download has finished.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        ((DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                    }
                }).show();
        }

        /**
         * The ad draws its own close control, or leaves it to the SDK.
         */
        void useCustomClose(boolean useCustomClose) {
            customClose = useCustomClose;
            if (closeButtonMode == NativeCloseButtonMode.AD_CONTROLLED && closeButtonStateListener != null) {
                // The SDK button is enabled exactly when the ad does not draw its own: true from
                // the ad means false here.
                closeButtonStateListener.onCloseButtonStateChange(IAmraidWebView.this, !useCustomClose);
            }
        }

        /**
         * The user's click on the ad: its page opens outside the ad.
         */
        void open(String url) {
            if (listener != null) {
                // The click is reported before the open and even if opening fails; the
                // external-app event follows only when UrlUtils.openUrl returns true.
                listener.onClicked();
            }
            if (UrlUtils.openUrl(getContext(), url) && listener != null) {
                listener.onAdWillOpenExternalApp();
            }
        }

        void close() {
            // The HIDDEN state is passed to the listener, which decides what closing means for
            // this placement.
            viewState = IAviewState.HIDDEN;
            if (listener != null) {
                listener.onClose(IAmraidWebView.this, viewState);
            }
        }

        void expand() {
            if (expandMode == ExpandMode.DISABLED) {
                fireErrorEvent(IAmraidActionFactory.MraidJavascriptCommand.EXPAND, "This ad cannot expand");
                return;
            }
            ViewGroup.LayoutParams params = getLayoutParams();
            // Without layout params the view keeps its size, but its state below still becomes
            // EXPANDED.
            if (params != null) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                setLayoutParams(params);
            }
            viewState = IAviewState.EXPANDED;
        }
    }
}
