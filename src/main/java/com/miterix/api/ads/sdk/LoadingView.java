package com.miterix.api.ads.sdk;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The spinner that a native ad's content host shows until the ad is ready.
 */
class LoadingView extends ProgressBar {

    LoadingView(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
