/*
 * Abstract base for a component that hosts the video surface view and binds a media player to it.
 * Subclasses supply the view, readiness, visibility handling and frame capture, while the base
 * fits the video into a bounding box and reports the view's measured size. The listener receives
 * surface lifecycle callbacks and clicks.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

abstract class IAsurfaceManagerBase {
   protected IAMediaPlayer mediaPlayer;
   /**
    * Caps the scale factor computeScaledSize may apply, so a small video is enlarged at most ten
    * times.
    */
   protected float maxZoom = 10.0F;
   IAsurfaceManagerBase.SurfaceManagerListener listener;

   IAsurfaceManagerBase(Context context) {
   }

   abstract boolean attachTo(ViewGroup parent);

   abstract void setMediaPlayer(IAMediaPlayer player);

   abstract void setVisibilityFlag(int visibility);

   abstract boolean isReady();

   protected abstract View getSurfaceView();

   protected abstract void bindPlayer(IAMediaPlayer player);

   abstract Bitmap captureFrame();

   /**
    * True when the ratio is within 0.1 of 1.7777778 or 1.3333334 (16:9 and 4:3); for example 1.8
    * gives true and 1.5 gives false.
    */
   static boolean isStandardAspectRatio(float ratio) {
      if(!(Math.abs(ratio - 1.7777778F) < 0.1F) && !(Math.abs(ratio - 1.3333334F) < 0.1F)) {
         return false;
      }
      return true;
   }

   /**
    * Returns the bounding box unchanged when there is no player, the surface is not ready or a
    * video dimension is not positive.
    */
   protected final Point computeScaledSize(int maxWidth, int maxHeight) {
      int width = maxWidth;
      int height = maxHeight;
      if(this.mediaPlayer != null && this.isReady()) {
         int videoWidth = this.mediaPlayer.getVideoWidth();
         int videoHeight = this.mediaPlayer.getVideoHeight();
         if(videoWidth > 0 && videoHeight > 0) {
            float aspectRatio = (float)videoWidth / (float)videoHeight;
            isStandardAspectRatio(aspectRatio);

            // Width is fitted first. With a 1000x800 box and a 400x200 video the scale is 2.5 and
            // 500 fits under 800, giving 1000x500. With a 1000x300 box the height does not fit, so
            // the height scale of 1.5 gives 600x300.
            float scale = Math.min((float)maxWidth / (float)videoWidth, this.maxZoom);
            if((float)maxHeight > scale * (float)videoHeight) {
               width = (int)(scale * (float)videoWidth);
               height = (int)(scale * (float)videoHeight);
            } else {
               float heightScale = Math.min((float)maxHeight / (float)videoHeight, this.maxZoom);
               width = (int)(heightScale * (float)videoWidth);
               height = (int)(heightScale * (float)videoHeight);
            }
         }
      }

      return new Point(width, height);
   }

   /**
    * Both sizes are 0 when there is no surface view, and also before it has been measured.
    */
   final int getSurfaceWidth() {
      return this.getSurfaceView() == null?0:this.getSurfaceView().getMeasuredWidth();
   }

   final int getSurfaceHeight() {
      return this.getSurfaceView() == null?0:this.getSurfaceView().getMeasuredHeight();
   }

   public interface SurfaceManagerListener {
      void surfaceCreated();

      void surfaceChanged();

      void surfaceDestroyed();

      void onClick(View view);
   }
}
