package com.miterix.api.ads.sdk;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A text control over a video: the remaining time, or a button such as the call to action.
 */
class OverlayButton extends TextView {

    /**
     * @param textColor   the text colour; -1 (no theme colour) is opaque white
     * @param bgColor     the background colour; 0 gives translucent black, so that the text stays readable
     * @param buttonStyle true for a button with rounded corners, false for a plain label
     */
    OverlayButton(Context context, int textColor, int bgColor, int textSizeSp, boolean buttonStyle) {
        super(context);
        setTextColor(textColor);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        setGravity(Gravity.CENTER);
        // The horizontal padding is this value and the vertical padding is half of it. A button
        // gets 8dp by 4dp and a label 4dp by 2dp; at density 3 a button gets 24px by 12px.
        int padding = UrlUtils.dpToPx(context, buttonStyle ? 8 : 4);
        setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        // Alpha 0x99 is 153 of 255, about 60 percent opaque.
        background.setColor(bgColor != 0 ? bgColor : 0x99000000);
        // A label gets square corners.
        background.setCornerRadius(buttonStyle ? UrlUtils.dpToPx(context, 4) : 0);
        IAAndroidConfig.setBackgroundCompat(this, background);
    }

    /**
     * Shows the remaining time as m:ss followed by the text.
     */
    void update(int remainingSeconds, String suffix) {
        setText(BaseVideoView.formatTime(remainingSeconds, suffix));
    }
}
