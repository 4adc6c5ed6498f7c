package com.miterix.api.ads.sdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A progress bar in the colours of the video player's theme.
 */
class ThemedProgressBar extends ProgressBar {

    /**
     * @param styleRes       the bar's style, such as android.R.style.Widget_ProgressBar_Horizontal
     * @param backgroundColor the colour of the track
     * @param progressColor   the colour of the played part
     */
    ThemedProgressBar(Context context, AttributeSet attrs, int styleRes, int backgroundColor, int progressColor) {
        // A defStyleAttr of 0 makes styleRes alone supply the defaults. The four-argument
        // constructor and the tint lists below need API 21.
        super(context, attrs, 0, styleRes);
        setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        setProgressTintList(ColorStateList.valueOf(progressColor));
    }
}
