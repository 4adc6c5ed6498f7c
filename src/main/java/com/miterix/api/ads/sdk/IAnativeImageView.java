package com.miterix.api.ads.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

/**
 * The main image of a native image ad in the app's content host. As the app's list scrolls, it counts the ad's
 * impression once at least half of the image is on screen.
 */
class IAnativeImageView extends ImageView {

    private MiterixNativeAd nativeAd;

    IAnativeImageView(Context context, MiterixNativeAd nativeAd) {
        super(context);
        this.nativeAd = nativeAd;
        setScaleType(ScaleType.FIT_CENTER);
    }

    void setNativeAd(MiterixNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    View getClickableView() {
        return this;
    }

    /**
     * Runs on each scroll the host reports, and can call nativeAdImpression on every scroll that
     * qualifies.
     */
    void onScrollChanged() {
        Rect visible = new Rect();
        // The longs keep the area product from overflowing. A 400x300 view with 400x150 visible
        // gives 120000 >= 120000, so it counts.
        if (nativeAd != null && nativeAd.getNativeAdData() != null && isShown() && getLocalVisibleRect(visible)
            && 2L * visible.width() * visible.height() >= (long) getWidth() * getHeight()) {
            nativeAd.nativeAdImpression(nativeAd.getNativeAdData());
        }
    }

    void destroy() {
        // With the ad dropped, later scrolls report nothing.
        setImageBitmap(null);
        nativeAd = null;
    }
}
