/*
 * Inline video ad view whose thumbnail poster, time display, play/replay overlay and snapshot
 * follow the state of the media player held by playerController. Player state changes arrive
 * through onStateChanged, which reposts one runnable so the overlay updates run on the view's
 * message queue, and that runnable picks what to show for Prepared, Playing, Paused and Completed.
 * A click either opens the click-through, when the snapshot is showing, or hands the same
 * controller to a fullscreen interstitial activity. suspend and resume store and restore
 * surfaceReleased and resumeRequested through the controller's paused data, and those two flags
 * decide canAutoResume.
 */
package com.miterix.api.ads.sdk;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class IAnativeVideoView extends VideoAdView {
   protected IAnativeVideoView.PlaybackCallback callback;
   private Runnable stateRunnable;
   /**
    * Set when the click-through is opened, which keeps a newly prepared player from autoplaying;
    * cleared on Playing, on Completed and in resume.
    */
   boolean openExternal;
   ImageView thumbnailView;
   /**
    * Set by updateVisibility; autoplay on prepare and the delayed resume both require
    * FullyVisible.
    */
   protected IAnativeVideoViewVisibility visibility;
   MiterixPlayerTimePosition overlayPosition;
   /**
    * canAutoResume checks surfaceReleased before this flag, and setSurfaceDestroyedState and
    * setResumeState always set the two flags to opposite values.
    */
   protected boolean resumeRequested;
   protected boolean surfaceReleased;
   /**
    * Set by onClick so that the suspend caused by the interstitial keeps the paused data saved at
    * the click; suspend clears it again.
    */
   private boolean interstitialLaunched;
   /**
    * Set to true by the constructor, so the delayed resume recomputes visibility before it decides
    * whether to resume.
    */
   protected boolean needsVisibilityCheck;
   /**
    * Set in resume when the keyguard restricts input, so the next suspend skips saving paused
    * data; suspend then clears it.
    */
   private boolean keyguardLocked;

   IAnativeVideoView(Context context, AdSpotConfig config, IAmediaPlayerController controller, MiterixPlayerTimePosition position, boolean autoResume, boolean interactive) {
      super(context, config, controller, autoResume, interactive);
      this.overlayPosition = MiterixPlayerTimePosition.Bottom_Left;
      this.resumeRequested = false;
      this.surfaceReleased = false;
      this.interstitialLaunched = false;
      this.needsVisibilityCheck = false;
      this.keyguardLocked = false;
      this.overlayPosition = position;
      this.needsVisibilityCheck = true;
   }

   final void setListener(IAnativeVideoView.PlaybackCallback listener) {
      this.callback = listener;
   }

   @Override
   final void populate() {
      // The time display is hidden once playback has completed.
      super.populate();
      IAMediaPlayer player = this.playerController.getMediaPlayer();
      if(player != null && this.surfaceManager != null) {
         // Without a time position there is no time display.
         if(this.progressReporter != null) {
            // Completed is checked before the configured position, so a finished video hides the
            // time display whatever corner it sits in.
            if(player.getPlayerState() == IAplayerState.Completed) {
               this.progressReporter.setVisibility(View.GONE);
            } else if(this.overlayPosition != MiterixPlayerTimePosition.None) {
               this.progressReporter.setVisibility(View.VISIBLE);
            }
         }
      }

      this.setOnClickListener(this);
   }

   @Override
   protected boolean setupViews() {
      // When the base setup fails, none of the children below are added and the state runnable
      // stays unset.
      if(!super.setupViews()) {
         return false;
      } else {
         // The thumbnail starts at zero size; refreshPoster resizes it to the surface's measured
         // size whenever it shows a frame.
         RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
         layoutParams.addRule(14);
         layoutParams.addRule(15);
         this.thumbnailView = new ImageView(this.getContext());
         this.thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
         this.addView(this.thumbnailView, layoutParams);
         this.thumbnailView.setVisibility(View.GONE);
         // The play overlay is raised so the thumbnail, which was added after it, does not cover
         // it.
         this.playOverlay.bringToFront();
         this.setOnClickListener(this);
         this.analyticsTag = "left";
         // The time display is added after the thumbnail, so as a later child it is drawn above
         // it.
         this.createOverlay();
         // The runnable reads the player's state when it runs, not when it was posted, so several
         // changes merged into one post only show the latest state.
         this.stateRunnable = new Runnable() {
            public final void run() {
               IAMediaPlayer player = IAnativeVideoView.this.playerController.getMediaPlayer();
               if(player != null) {
                  IAplayerState state = player.getPlayerState();
                  Logger.debug(IAnativeVideoView.this.logPrefix() + "within runnable with " + state);
                  if(state == IAplayerState.Preparing) {
                     // A player that is still preparing leaves the overlays as they are.
                     ;
                  } else if(state == IAplayerState.Prepared) {
                     IAnativeVideoView.this.resetPausedPosition();
                     Logger.debug(IAnativeVideoView.this.logPrefix() + "storyPlayerStateChanged: got prepared - visibility = " + IAnativeVideoView.this.visibility + " open external = " + IAnativeVideoView.this.openExternal);
                     // Autoplay needs canAutoResume, no pending click-through and a fully visible
                     // view; for example a view scrolled half out of sight is PartiallyVisible, so
                     // the player seeks without playing and the play overlay is shown.
                     boolean shouldPlay = IAnativeVideoView.this.canAutoResume() && !IAnativeVideoView.this.openExternal && IAnativeVideoView.this.visibility == IAnativeVideoViewVisibility.FullyVisible;
                     player.seek(1, shouldPlay);
                     if(IAnativeVideoView.this.isInteractive()) {
                        player.mute();
                     }

                     // On prepare the poster bitmap is dropped and the live surface is shown again
                     // in its place.
                     IAAndroidConfig.setBackgroundCompat(IAnativeVideoView.this.thumbnailView, null);
                     IAnativeVideoView.this.thumbnailView.setVisibility(View.GONE);
                     IAnativeVideoView.this.surfaceManager.setVisibilityFlag(View.VISIBLE);
                     IAnativeVideoView.this.snapshotLayout.setVisibility(View.GONE);
                     IAnativeVideoView.this.setPlayOverlayVisible(!shouldPlay);
                     IAnativeVideoView.this.showPlayIcon();
                  } else if(state != IAplayerState.Playing) {
                     if(state == IAplayerState.Completed) {
                        IAnativeVideoView.this.openExternal = false;
                        IAnativeVideoView.this.showReplayOverlay();
                     } else if(state == IAplayerState.Paused) {
                        IAnativeVideoView.this.thumbnailView.setVisibility(View.GONE);
                        if(player != null) {
                           // The paused position is handed to savePosition so it is kept for a
                           // later resume.
                           int position = player.getCurrentPosition();
                           Logger.debug(IAnativeVideoView.this.logPrefix() + "storyPlayerStateChanged: Caching paused video position - " + position);
                           IAnativeVideoView.this.savePosition(position);
                        }

                        IAnativeVideoView.this.showPlayIcon();
                        IAnativeVideoView.this.setPlayOverlayVisible(true);
                     }
                  } else {
                     // Playing hides the poster and the snapshot so the live surface shows, and
                     // the time display returns if a corner was configured.
                     IAnativeVideoView.this.openExternal = false;
                     IAnativeVideoView.this.thumbnailView.setVisibility(View.GONE);
                     IAnativeVideoView.this.snapshotLayout.setVisibility(View.GONE);
                     IAnativeVideoView.this.surfaceManager.setVisibilityFlag(View.VISIBLE);
                     if(IAnativeVideoView.this.progressReporter != null && IAnativeVideoView.this.overlayPosition != MiterixPlayerTimePosition.None) {
                        IAnativeVideoView.this.progressReporter.setVisibility(View.VISIBLE);
                     }

                     IAnativeVideoView.this.setPlayOverlayVisible(false);
                     IAnativeVideoView.this.showPlayIcon();
                     IAnativeVideoView.this.thumbnailView.setVisibility(View.GONE);
                  }

               }
            }
         };
         this.createErrorOverlay();
         return true;
      }
   }

   private void createOverlay() {
      // With a position of None or null nothing is created here and progressReporter is not
      // assigned, which is why callers check it for null.
      if(this.overlayPosition != MiterixPlayerTimePosition.None && this.overlayPosition != null) {
         // Each corner gets this 10 dp margin, converted to pixels, on its two outer edges.
         int margin = UrlUtils.dpToPx(this.getContext(), 10);
         this.progressReporter = new OverlayButton(this.getContext(), -1, 0, 12, false);
         RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
         if(this.overlayPosition == MiterixPlayerTimePosition.Bottom_Left) {
            layoutParams.addRule(9);
            layoutParams.addRule(12);
            layoutParams.leftMargin = margin;
            layoutParams.bottomMargin = margin;
         } else if(this.overlayPosition == MiterixPlayerTimePosition.Top_Left) {
            layoutParams.addRule(9);
            layoutParams.addRule(10);
            layoutParams.leftMargin = margin;
            layoutParams.topMargin = margin;
         } else if(this.overlayPosition == MiterixPlayerTimePosition.Top_Right) {
            layoutParams.addRule(11);
            layoutParams.addRule(10);
            layoutParams.rightMargin = margin;
            layoutParams.topMargin = margin;
         } else if(this.overlayPosition == MiterixPlayerTimePosition.Bottom_Right) {
            layoutParams.addRule(11);
            layoutParams.addRule(12);
            layoutParams.rightMargin = margin;
            layoutParams.bottomMargin = margin;
         } else if(this.overlayPosition == MiterixPlayerTimePosition.None) {
            this.progressReporter.setVisibility(View.GONE);
         }

         this.addView(this.progressReporter, layoutParams);
      }

   }

   /**
    * The time display is hidden first; if the play overlay is already up, only the poster and
    * replay icon change, and if showSnapshot returns true nothing more is done.
    */
   protected final void showReplayOverlay() {
      if(this.progressReporter != null) {
         this.progressReporter.setVisibility(View.GONE);
      }

      if(this.playOverlay.getVisibility() == View.VISIBLE) {
         this.refreshPoster(false);
         this.showReplayIcon();
      } else if(!this.showSnapshot()) {
         Logger.debug(this.logPrefix() + "showing replay overlay");
         this.refreshPoster(false);
         this.setPlayOverlayVisible(true);
         this.showReplayIcon();
      }

   }

   /**
    * Does nothing while the thumbnail is already visible. The frame comes first from the
    * controller's saved frame, which is consumed by clearing it, then from lastFrame, then from a
    * fresh capture that becomes the new lastFrame. If all three are null, the surface stays
    * visible.
    */
   private void refreshPoster(boolean flag) {
      if(this.thumbnailView.getVisibility() != View.VISIBLE) {
         Bitmap frame = this.playerController.getSavedFrame();
         if(frame == null) {
            frame = this.playerController.lastFrame;
         } else {
            this.playerController.setSavedFrame((Bitmap)null);
         }

         if(frame == null) {
            IAAndroidConfig.setBackgroundCompat(this.thumbnailView, null);
            frame = this.surfaceManager.captureFrame();
            this.playerController.clearLastFrame();
            this.playerController.lastFrame = frame;
         }

         if(frame != null) {
            // Both sizes come from the surface view's measured size and are 0 when there is no
            // surface view.
            int width = this.surfaceManager.getSurfaceWidth();
            int height = this.surfaceManager.getSurfaceHeight();
            RelativeLayout.LayoutParams layoutParams;
            (layoutParams = (RelativeLayout.LayoutParams)this.thumbnailView.getLayoutParams()).width = width;
            layoutParams.height = height;
            this.thumbnailView.setLayoutParams(layoutParams);
            IAAndroidConfig.setBackgroundCompat(this.thumbnailView, new BitmapDrawable(frame));

            this.thumbnailView.setVisibility(View.VISIBLE);
            this.surfaceManager.setVisibilityFlag(View.GONE);
         }
      }

   }

   @Override
   public void onClick(View view) {
      Logger.info(this.logPrefix() + "onClick started");
      // With the snapshot on screen a click opens the click-through, and openExternal keeps the
      // player from autoplaying when it is next prepared.
      if(this.snapshotLayout != null && this.snapshotLayout.getVisibility() == View.VISIBLE) {
         this.openExternal = true;
         this.playerController.openClickThrough();
      } else {
         // Otherwise the live surface is restored, and a player is needed to go on to the
         // interstitial.
         IAAndroidConfig.setBackgroundCompat(this.thumbnailView, null);
         this.thumbnailView.setVisibility(View.GONE);
         this.surfaceManager.setVisibilityFlag(View.VISIBLE);
         IAMediaPlayer player;
         if((player = this.playerController.getMediaPlayer()) != null) {
            this.interstitialLaunched = true;
            this.resumeRequested = true;
            // The paused data is saved with wasPlaying true before the activity starts, and
            // interstitialLaunched stops the following suspend from overwriting it.
            this.playerController.setPausedData(this.createPausedState(true));
            Logger.info(this.logPrefix() + "onClick destroying surface");
            this.surfaceReleased = false;
            // The interstitial receives this ad's config and the same controller, so it drives the
            // same player.
            MiterixInterstitialAdActivity.setConfig(this.ad, true);
            MiterixInterstitialAdActivity.setPlayerController(this.playerController);
            MiterixInterstitialAdActivity.start(this.getContext());
         }
      }

   }

   /**
    * Packs the two flags and wasPlaying into a PausedActivityData; onClick and suspend store it in
    * the controller, and resume and canResume read it back.
    */
   protected Object createPausedState(boolean wasPlaying) {
      IAnativeVideoView.PausedActivityData data = new IAnativeVideoView.PausedActivityData();
      this.savePausedState(data, wasPlaying);
      return data;
   }

   protected void savePausedState(IAnativeVideoView.PausedActivityData data, boolean wasPlaying) {
      data.surfaceReleased = this.surfaceReleased;
      data.resumed = this.resumeRequested;
      data.wasPlaying = wasPlaying;
   }

   @Override
   protected final void resumeFromOverlay() {
      Logger.debug(this.logPrefix() + "onReplayClicked called");
      this.onClick(this);
   }

   @Override
   protected void onDetachedFromWindow() {
      Logger.debug(this.logPrefix() + "onDetachedFromWindow called");
      super.onDetachedFromWindow();
   }

   @Override
   final void pausePlayback() {
      IAMediaPlayer player;
      if((player = this.playerController.getMediaPlayer()) != null) {
         player.pause();
      }

   }

   @Override
   protected final boolean resumeVideo(boolean force) {
      boolean resumed = false;
      IAMediaPlayer player;
      if((player = this.playerController.getMediaPlayer()) != null) {
         resumed = super.resumeVideo(force);
         if(this.isInteractive()) {
            player.mute();
         } else {
            player.unmute();
         }
      }

      return resumed;
   }

   @Override
   public void surfaceCreated() {
      Logger.verbose(this.logPrefix() + "surfaceCreated");
      super.surfaceCreated();
      IAMediaPlayer player;
      if((player = this.playerController.getMediaPlayer()) == null) {
         Logger.verbose(this.logPrefix() + "surfaceCreated, media player is null!");
      } else {
         IAplayerState state = player.getPlayerState();
         Logger.debug(this.logPrefix() + "surfaceCreated player state = " + state + " pendingResume = " + this.pendingResume);
         if(state == IAplayerState.Prepared) {
            Logger.debug(this.logPrefix() + "seeking to start of video");
            player.seek(1, this.canAutoResume() && !this.openExternal && this.visibility == IAnativeVideoViewVisibility.FullyVisible);
            if(!this.isInteractive()) {
               player.unmute();
            } else {
               player.mute();
            }
         } else if(state == IAplayerState.Paused && this.pendingResume) {
            Logger.debug(this.logPrefix() + "player state is paused. Only calling start.");
            this.resumeVideo(false);
         } else {
            this.onPlayerStateChanged(state);
         }

      }
   }

   @Override
   public void surfaceDestroyed() {
      Logger.debug(this.logPrefix() + "surfaceDestroyed");
      super.surfaceDestroyed();
      // The surface view is hidden once the base class has handled the destroyed surface.
      this.surfaceManager.setVisibilityFlag(View.GONE);
   }

   @Override
   void onStateChanged() {
      super.onStateChanged();
      // Removing before posting keeps at most one copy of the state runnable queued.
      this.removeCallbacks(this.stateRunnable);
      this.post(this.stateRunnable);
   }

   @Override
   final void suspend() {
      Logger.verbose(this.logPrefix() + "onPause called");
      super.suspend();
      // Clearing pendingResume first makes a resume runnable that is still queued abort when it
      // runs.
      this.pendingResume = false;
      IAMediaPlayer player;
      if((player = this.playerController.getMediaPlayer()) != null) {
         boolean playing = player.isPlaying();
         // For example, after a click has launched the interstitial, the data saved with
         // wasPlaying true is kept even though the player now reports that it is not playing.
         if(!this.interstitialLaunched && !this.keyguardLocked) {
            this.playerController.setPausedData(this.createPausedState(playing));
         }

         if(playing) {
            Logger.verbose(this.logPrefix() + "player is playing. pausing");
            player.pause();
         }
      } else {
         this.resetPausedPosition();
      }

      // Both flags cover only one suspend and are reset here for the next one.
      this.keyguardLocked = false;
      this.interstitialLaunched = false;
   }

   @Override
   void resume() {
      Logger.verbose(this.logPrefix() + "onResume called. Visibility = " + this.visibility);
      super.resume();
      this.openExternal = false;
      IAnativeVideoView.PausedActivityData data;
      // Without stored paused data the two flags keep their current values.
      if((data = (IAnativeVideoView.PausedActivityData)this.playerController.getPausedData()) != null) {
         this.surfaceReleased = data.surfaceReleased;
         this.resumeRequested = data.resumed;
      }

      Context context;
      KeyguardManager keyguardManager;
      // The string "keyguard" is the name of Context.KEYGUARD_SERVICE.
      if((keyguardManager = (KeyguardManager)(context = this.getContext()).getSystemService("keyguard")).inKeyguardRestrictedInputMode()) {
         this.keyguardLocked = true;
      }

      // Set before posting, so a suspend that arrives before the runnable runs cancels this
      // resume.
      this.pendingResume = true;
      Logger.verbose(this.logPrefix() + "post delaying resume");
      this.post(new Runnable() {
         public final void run() {
            Logger.verbose(IAnativeVideoView.this.logPrefix() + "post delay runnable called");
            if(!IAnativeVideoView.this.pendingResume) {
               Logger.verbose(IAnativeVideoView.this.logPrefix() + "resume cancelled after pause, aborting");
            } else {
               IAnativeVideoView.this.attachSurface();
               IAMediaPlayer player = IAnativeVideoView.this.playerController.getMediaPlayer();
               Logger.verbose(IAnativeVideoView.this.logPrefix() + "media player is null = " + (player == null));
               if(player != null) {
                  Logger.verbose(IAnativeVideoView.this.logPrefix() + "media player state = " + player.getPlayerState());
                  if(IAnativeVideoView.this.needsVisibilityCheck) {
                     IAnativeVideoView.this.updateVisibility();
                  }

                  // Playback resumes only when the view is fully visible and the player is paused
                  // or prepared; the overlays are redrawn from the player state in either case.
                  if(IAnativeVideoView.this.visibility == IAnativeVideoViewVisibility.FullyVisible && (player.getPlayerState() == IAplayerState.Paused || player.getPlayerState() == IAplayerState.Prepared)) {
                     Logger.verbose(IAnativeVideoView.this.logPrefix() + "resuming video - current mp position = " + player.getCurrentPosition());
                     IAnativeVideoView.this.resumeVideo(false);
                  }

                  IAnativeVideoView.this.onPlayerStateChanged(player.getPlayerState());
               }

            }
         }
      });
   }

   /**
    * If getLocalVisibleRect returns false, visibility is left unchanged. Only heights are
    * compared: a view 400 px high with 250 px visible becomes PartiallyVisible, and with all 400
    * px visible it becomes FullyVisible.
    */
   protected final void updateVisibility() {

      Rect visibleRect = new Rect();
      boolean isVisible;
      if(isVisible = this.getLocalVisibleRect(visibleRect)) {
         int height = this.getHeight();
         if(visibleRect.height() < height) {
            this.visibility = IAnativeVideoViewVisibility.PartiallyVisible;
         } else {
            this.visibility = IAnativeVideoViewVisibility.FullyVisible;
         }

      }
   }

   public final void setMediaPlayerController(IAmediaPlayerController controller) {
      Logger.verbose(this.logPrefix() + "setMediaPlayerController called");
      // The controller must not be null because equals is called on it; an equal controller
      // changes nothing.
      if(!controller.equals(this.playerController)) {
         this.resumeRequested = false;
         this.surfaceReleased = false;
         Logger.verbose(this.logPrefix() + "changing media player controller and player!");
         if(this.thumbnailView != null) {
            IAAndroidConfig.setBackgroundCompat(this.thumbnailView, null);
            this.thumbnailView.setVisibility(View.GONE);
         }

         // A ready surface is detached before the swap and attached again after it, so it follows
         // the new controller.
         if(this.isSurfaceReady()) {
            this.detachSurface();
            this.playerController = controller;
            this.attachSurface();
         } else {
            this.playerController = controller;
         }

         IAMediaPlayer player;
         if((player = controller.getMediaPlayer()) != null) {
            Logger.verbose(this.logPrefix() + "calling playerStateChanged for " + player);
            // The overlays are redrawn from the new player's current state.
            this.onPlayerStateChanged(player.getPlayerState());
         }

      }
   }

   public void handleScroll() {
   }

   @Override
   protected final boolean canAutoResume() {
      // surfaceReleased outranks resumeRequested; for example, after setSurfaceDestroyedState this
      // returns false even when the base class would allow it.
      if(this.surfaceReleased) {
         return false;
      } else if(this.resumeRequested) {
         return true;
      } else {
         return super.canAutoResume();
      }
   }

   public final void setSurfaceDestroyedState() {
      this.surfaceReleased = true;
      this.resumeRequested = false;
   }

   public final void setResumeState() {
      this.resumeRequested = true;
      this.surfaceReleased = false;
   }

   public void onStop() {
   }

   @Override
   protected final boolean canResume() {
      if(this.playerController == null) {
         return false;
      } else {
         IAnativeVideoView.PausedActivityData data;
         // Returns true when there is no paused data and otherwise the stored wasPlaying; a null
         // controller gives false.
         return (data = (IAnativeVideoView.PausedActivityData)this.playerController.getPausedData()) == null?true:data.wasPlaying;
      }
   }

   /**
    * Holds the view's surfaceReleased and resumeRequested flags and whether the player was playing
    * when the data was saved.
    */
   public class PausedActivityData {
      boolean surfaceReleased;
      boolean resumed;
      boolean wasPlaying;

      protected PausedActivityData() {
      }
   }

   interface PlaybackCallback {
      void requestRefresh();
   }
}
