package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the facebook ads SDK (see StandInNetwork): a native ad, its texts, rating and images (on the
 * ad-server stand-in); a tap on a registered view is its click.
 */
public class NativeAd implements Ad {

    private static final String IMAGES = "http://wv.adserver.example/img/";

    private final String placementId;
    private AdListener listener;
    private boolean loaded;

    /**
     * The context is ignored in this stub, and loadAd makes no network request.
     */
    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        StandInNetwork.load(this, placementId, () -> listener, () -> loaded = true);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * This getter and those below return fixed values whether or not the ad has loaded, unlike the
     * real SDK, whose ad content comes from the network's answer.
     */
    public String getAdTitle() {
        return "Stand-in network ad";
    }

    public String getAdBody() {
        return "An ad of the stand-in network for " + placementId;
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public String getAdSocialContext() {
        return "Stand-in network";
    }

    public Rating getAdStarRating() {
        return new Rating(4.5, 5.0);
    }

    public Image getAdIcon() {
        return new Image(IMAGES + "80x80.png");
    }

    public Image getAdCoverImage() {
        return new Image(IMAGES + "1200x627.png");
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(tapped -> {
                if (listener != null) {
                    listener.onAdClicked(this);
                }
            });
        }
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }

    public static class Rating {

        private final double value;
        private final double scale;

        Rating(double value, double scale) {
            this.value = value;
            this.scale = scale;
        }

        public double getValue() {
            return value;
        }

        public double getScale() {
            return scale;
        }
    }

    public static class Image {

        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
