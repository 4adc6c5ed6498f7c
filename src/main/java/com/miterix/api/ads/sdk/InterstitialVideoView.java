/*
 * Extends the base video view for full-screen play. After the base controls, it shows the visit-us
 * control and, when the video config gives a position for the skip/close overlay, a 30 dp close
 * icon that reports dismissal to the view listener. On completion it turns the play overlay into a
 * replay icon. Moat tracking is on only when the player controller yields a tracker, and the ad id
 * and params come from the ad response.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.view.View;

/**
 * The full-screen video player: the base player's overlays placed as its config says, a close control, and the
 * replay icon at the end.
 */
class InterstitialVideoView extends BaseVideoView {

    private static final int BUTTON_SIZE_DP = 10;

    CloseIconView closeButton;

    InterstitialVideoView(Context context, AdSpotConfig adConfig, IAmediaPlayerController playerController, MiterixFullscreenVideoConfig config) {
        super(context, adConfig, playerController, config);
    }

    @Override
    int getButtonSize() {
        return BUTTON_SIZE_DP;
    }

    @Override
    protected void addControls() {
        super.addControls();
        setVisitUsVisible(true);
        // A null position skips the close control entirely; the visit-us control set above stays.
        MiterixPlayerTimePosition position = videoConfig.getOverlayPosition(MiterixVideoPlayerOverlay.Skip_Close_Overlay);
        if (position == null) {
            return;
        }
        int size = UrlUtils.dpToPx(getContext(), 30);
        closeButton = new CloseIconView(getContext(), size, true);
        LayoutParams params = createLayoutParams(position, buttonMargin, buttonMargin);
        // Width and height are set after createLayoutParams so the icon is a 30 dp square whatever
        // the params held.
        params.width = size;
        params.height = size;
        addView(closeButton, params);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewListener() != null) {
                    getViewListener().onDismissed();
                }
            }
        });
    }

    /**
     * At the end the play overlay shows the replay icon.
     */
    @Override
    protected void handleCompletion() {
        super.handleCompletion();
        // Skipped once the view is destroyed, so no overlay is changed on a torn-down view.
        if (!destroyed) {
            setReplayIcon();
            setPlayOverlayVisible(true);
        }
    }

    @Override
    protected boolean isMoatEnabled() {
        return playerController != null && playerController.getMoatTracker(getContext()) != null;
    }

    @Override
    protected String getMoatAdId() {
        return adResponse == null ? null : adResponse.getSpotId();
    }

    @Override
    protected MoatReflectionProxy.ParamsBuilder getMoatParams() {
        // The response's ad data is cast to VastAdData to build the Moat parameters.
        return adResponse == null ? null : createMoatParams((VastAdData) adResponse.getAdData());
    }
}
