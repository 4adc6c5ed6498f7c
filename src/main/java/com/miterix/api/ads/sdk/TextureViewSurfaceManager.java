/*
 * Puts the video on a TextureView whose measured size comes from the base class's
 * computeScaledSize, and passes the texture's lifecycle (available, resized, destroyed) and its
 * clicks on to the base class's listener. attachTo adds the view to a parent once, as its first
 * child. bindPlayer hands the view to the player and asks for a new layout, so the measured size
 * can follow the video. release takes the view out of its parent and drops the player. The
 * listener may be null, so the callbacks that use it check it first.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Shows the video on a {@link TextureView}, centred and sized to the video's aspect ratio within its parent.
 */
class TextureViewSurfaceManager extends IAsurfaceManagerBase implements TextureView.SurfaceTextureListener {

    private final TextureView textureView;

    TextureViewSurfaceManager(Context context) {
        super(context);
        // The anonymous subclass replaces normal measuring: it takes the largest size the parent
        // allows, whatever the spec mode, and asks computeScaledSize to fit the video inside it,
        // so wrap_content still gives the scaled size.
        textureView = new TextureView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                Point size = computeScaledSize(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
                setMeasuredDimension(size.x, size.y);
            }
        };
        textureView.setSurfaceTextureListener(this);
        textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(view);
                }
            }
        });
    }

    /**
     * @return false when the view already has a parent, where it stays
     */
    @Override
    boolean attachTo(ViewGroup parent) {
        // An attached view is not moved: the caller must release it first to put it into another
        // parent.
        if (textureView.getParent() != null) {
            return false;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Index 0 puts the video behind the parent's other children, so overlays draw on top of
        // it. Outside a RelativeLayout the centring rule is lost, and only the wrap_content width
        // and height are copied.
        parent.addView(textureView, 0, parent instanceof RelativeLayout ? params : new ViewGroup.LayoutParams(params));
        return true;
    }

    /**
     * Only stores the player, unlike bindPlayer, which also gives it the texture view.
     */
    @Override
    void setMediaPlayer(IAMediaPlayer player) {
        mediaPlayer = player;
    }

    @Override
    void setVisibilityFlag(int visibility) {
        textureView.setVisibility(visibility);
    }

    @Override
    boolean isReady() {
        return textureView.isAvailable();
    }

    @Override
    protected View getSurfaceView() {
        return textureView;
    }

    @Override
    protected void bindPlayer(IAMediaPlayer player) {
        mediaPlayer = player;
        if (player != null) {
            player.setTextureView(textureView);
        }
        // The new layout reruns onMeasure, so the view's size is computed again for the newly
        // bound player.
        textureView.requestLayout();
    }

    @Override
    Bitmap captureFrame() {
        // getBitmap needs a live surface, so this is null before onSurfaceTextureAvailable and
        // after the surface is destroyed.
        return textureView.isAvailable() ? textureView.getBitmap() : null;
    }

    /**
     * Removes the surface from its parent and lets the player go.
     */
    void release() {
        UrlUtils.removeFromParent(textureView);
        mediaPlayer = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (listener != null) {
            listener.surfaceCreated();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (listener != null) {
            listener.surfaceChanged();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (listener != null) {
            listener.surfaceDestroyed();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    /**
     * Nothing is done per frame.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
