package com.miterix.api.ads.sdk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * The icons of the video controls, loaded from the images beside this class.
 */
enum IAdrawable {
    PLAY("play.png"), REPLAY("replay.png"), MUTE("mute.png"), UNMUTE("unmute.png");

    private final String fileName;

    IAdrawable(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @param color the theme colour that tints the icon; -1 (no theme colour) keeps its own colours
     */
    Drawable getDrawable(Context context, int color) {
        // The file name is resolved relative to this class's package, so the images must sit in
        // the same package path.
        InputStream in = IAdrawable.class.getResourceAsStream(fileName);
        try {
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
            if (color != -1) {
                // SRC_IN keeps the icon's alpha shape and replaces its colours with the tint.
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            return drawable;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Logger.debug("icon " + fileName + " not closed: " + e);
            }
        }
    }
}
