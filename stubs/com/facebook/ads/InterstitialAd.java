package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the facebook ads SDK (see StandInNetwork): an interstitial, shown as a full-screen dialog with the
 * ad's text; a tap is its click, and closing the dialog dismisses it.
 */
public class InterstitialAd implements Ad {

    private final Context context;
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private Dialog dialog;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        StandInNetwork.load(this, placementId, () -> listener, () -> loaded = true);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Shows the loaded ad once.
     */
    public void show() {
        // Shows even with nothing loaded and returns nothing; the SDK's show returns whether it
        // showed.
        TextView text = new TextView(context);
        text.setText("Stand-in network interstitial " + placementId);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(0xff3b5998);
        text.setTextColor(0xffffffff);
        text.setOnClickListener(view -> listener.onAdClicked(this));
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(text);
        dialog.setOnDismissListener(closed -> {
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        });
        loaded = false;
        dialog.show();
        listener.onInterstitialDisplayed(this);
    }

    public void destroy() {
        listener = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
