package com.facebook.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the facebook ads SDK (see StandInNetwork): a banner, a solid block with the ad's text; a tap is its
 * click.
 */
public class AdView extends TextView implements Ad {

    private final String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
        setMinimumHeight((int) (size.height * context.getResources().getDisplayMetrics().density));
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xff3b5998);
        setTextColor(0xffffffff);
        setOnClickListener(view -> {
            if (listener != null) {
                listener.onAdClicked(this);
            }
        });
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // Fetches nothing, unlike the SDK: it only sets a fixed text.
        StandInNetwork.load(this, placementId, () -> listener, () -> setText("Stand-in network ad " + placementId));
    }

    public void destroy() {
        listener = null;
    }
}
