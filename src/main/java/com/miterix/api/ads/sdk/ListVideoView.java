package com.miterix.api.ads.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewParent;
import android.widget.AbsListView;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Video view inside a scrolling list. handleScroll drives delayed play and pause from how much
 * of the view is on screen, and pauses caused by scrolling are counted toward an ad refresh.
 */
final class ListVideoView extends IAnativeVideoView
{
	// delay before starting the playback
	private int playDelayMs;

	// schedule playback calls
	private ScheduledThreadPoolExecutor playExecutor;
	
	// will contain play thread worker code
	private Runnable playRunnable;
	
	// number of times a playing video was scrolled away
	private int skipCount = 0;
	
	// fraction of the height that must be visible to start the video
	private float playVisibleRatio;
	
	// fraction of the height that may be hidden before a playing video pauses
	private float pauseVisibleRatio;

	/**
	 * Paused-activity state extended with the skip counter so the count survives the activity
	 * pause. It is created in createPausedState and read back in resume.
	 */
	final class PausedSkipData extends PausedActivityData
	{
		// number of times a playing video was scrolled away
		int skipCount = 0;
	}
	
	ListVideoView(Context context, AdSpotConfig parentSpot, MiterixPlayerTimePosition backupPlayPos, IAmediaPlayerController mediaController, boolean shouldRestart, boolean shouldPause)
	{
		super(context, parentSpot, mediaController, backupPlayPos, shouldRestart, shouldPause);
		this.needsVisibilityCheck = false;
		
		Logger.verbose(logPrefix() + "ctor called");
	}

	@Override
	protected final boolean setupViews()
	{
		Logger.verbose(logPrefix() + "StoryInListVideoView: init called");

		if (!super.setupViews())
		{
			return false;
		}

		this.playDelayMs = DeviceSupport.getListPlayDelay();
		// Percent settings become fractions, e.g. 50 gives 0.5.
		this.playVisibleRatio = ((float)DeviceSupport.getListPlayVisiblePercent() / 100);
		this.pauseVisibleRatio = ((float)DeviceSupport.getListPauseHiddenPercent() / 100);

		// Runs on the executor's worker thread after playDelayMs, not on the UI thread.
		this.playRunnable = new Runnable()
		{
			public final void run()
			{
				ListVideoView.this.runDelayedPlay();
			}
		};

		return true;
	}

	@Override
	public final void handleScroll()
	{
		// traverse up the views to find the AbsListView
		AbsListView view = null;
		// Only a view nested somewhere under an AbsListView is tracked. Without one the view is
		// marked not visible and is never started from here.
		ViewParent p = this.getParent();
		while (p != null)
		{
			if (p instanceof AbsListView)
			{
				view = (AbsListView)p;
				break;
			}
			p = p.getParent();
		}

		final AbsListView listView = view;
		
		final IAMediaPlayer player = this.playerController.getMediaPlayer();

		// Scroll events while the activity is paused leave visibility and playback untouched.
		if (this.suspended)
		{
			Logger.debug(logPrefix() + "onScrollChange, activity is paused. ignoring");
			return;
		}

		if (listView == null || player == null)
		{
			this.visibility = IAnativeVideoViewVisibility.NotVisible;
			return;
		}

		// check view bounds
		Rect r = new Rect();
		// Returns false when no part of the view is on screen.
		boolean visible = this.getLocalVisibleRect(r);
		if (visible)
		{
			final int height = this.getHeight();
			if (r.height() >= height)
			{
				// fully visible
				if (this.visibility != IAnativeVideoViewVisibility.FullyVisible || !player.isPlaying())
				{
					// Guarded so repeated scroll events while fully visible and already playing do
					// not reschedule playback.
					this.startPlayingIfNeeded();
					this.visibility = IAnativeVideoViewVisibility.FullyVisible;
				}

				// no further actions
				return;
			}
			else
			{
				// Pause rule: the visible height drops below height * (1 - pauseVisibleRatio).
				// With height 400 and ratio 0.3 the video pauses once fewer than 280 pixels show.
				// Between that and full view it keeps playing.
				if (player.isPlaying())
				{
					// playing and too much of the view moved out of the list. pause the movie.
					if (r.height() < height - height * this.pauseVisibleRatio)
					{
						// make sure we don't need to run our delayed play
						this.cancelPlayExecutor();

						if (!this.isSurfaceReady())
						{
							Logger.verbose(logPrefix() + "onScrollChange, surface is not attached. ignoring");
						}
						else
						{
							// Counts the skip before pausing. When the surface is detached,
							// neither the skip nor the pause happens.
							this.loadPosterBitmap();

							// pause
							player.pause();
						}
					}
				}
				else
				{
					// not playing. check if we should start playing
					if (r.height() >= height - height * (1 - this.playVisibleRatio))
					{
						// The start condition reduces to visible height >= height *
						// playVisibleRatio. With height 400 and ratio 0.5 that is 200 pixels.
						this.startPlayingIfNeeded();
					}
					else
					{
						// cancel pending playback so that scrolling back restarts the delay
						this.cancelPlayExecutor();
					}
				}

				this.visibility = IAnativeVideoViewVisibility.PartiallyVisible;
			}
		}
		else
		{
			// completely invisible
			if (!this.isSurfaceReady())
			{
				Logger.verbose(logPrefix() + "onScrollChange, surface is not attached. ignoring");
			}
			else if (player.isPlaying())
			{
				Logger.verbose(logPrefix() + "Calling pause from onScrollChange");
				player.pause();
				this.loadPosterBitmap();
			}

			// we are not visible at all, cancel delayed playback
			this.cancelPlayExecutor();

			this.visibility = IAnativeVideoViewVisibility.NotVisible;
		}
	}

	/**
	 * counts a pause caused by scrolling and requests a refresh once the skip limit is reached.
	 */
	private void loadPosterBitmap()
	{
		// check if we skipped enough times and we need to refresh the ad
		if (AdSdkRegistry.isSkipRefreshEnabled())
		{
			this.skipCount++;
			Logger.verbose(logPrefix() + "videoPausedFromList updating skips to: " + this.skipCount);

			// Once the limit is reached, requestRefresh is called again on every further skip
			// while the count stays at or above it.
			if (this.skipCount >= DeviceSupport.getMaxListSkips())
			{
				Logger.verbose(logPrefix() + "skipped " + this.skipCount + " times. Trying to refresh");
				if (this.callback != null)
				{
					this.callback.requestRefresh();
				}
			}

			if (this.playerController != null)
			{
				this.playerController.trackEvents(new int[] { 9 });	
			}
		}
	}

	/**
	 * Schedules one delayed play. A non-null playExecutor means a play is already pending, so
	 * calls during the delay are ignored. Only Paused or Prepared players for which canAutoResume
	 * is true get scheduled.
	 */
	private void startPlayingIfNeeded()
	{
		Logger.verbose(logPrefix() + "startPlayingIfNeeded called");
		if (this.playExecutor == null && !this.surfaceReleased)
		{
		    if (!this.isSurfaceReady())
		    {
		        Logger.verbose(logPrefix() + "startPlayingIfNeeded View is not attached!");
		        return;
		    }
			IAMediaPlayer player = this.playerController.getMediaPlayer();
			if(player != null && player.isPlayable())
			{
				IAplayerState pState = player.getPlayerState();
				boolean autoStart = false;
				if(pState == IAplayerState.Paused)
				{
					autoStart = this.canAutoResume();
				}
				else if(pState == IAplayerState.Prepared)
				{
					this.resumeRequested = false;
					this.surfaceReleased = false;
					autoStart = this.canAutoResume();
				}
				if(autoStart)
				{
					Logger.verbose(logPrefix() + "startPlayingIfNeeded running play executor");
					this.playExecutor = new ScheduledThreadPoolExecutor(1);
					this.playExecutor.schedule(this.playRunnable, this.playDelayMs, TimeUnit.MILLISECONDS);
				}
			}
		}
		else
		{
			Logger.verbose(logPrefix() + "startPlayingIfNeeded - play executor already running");
		}
	}

	public final void runDelayedPlay()
	{
		// cancelPlayExecutor nulls the field, so a task that still runs after shutdownNow() returns
		// here instead of resuming.
		if (this.playExecutor == null || this.playExecutor.isShutdown())
		{
			this.playExecutor = null;
			return;
		}

		IAMediaPlayer player = this.playerController.getMediaPlayer();
		if (player == null)
		{
			this.cancelPlayExecutor();
		}
		else
		{
			if (!player.isPlaying())
			{
				// idle video, resume
				if (this.visibility == IAnativeVideoViewVisibility.NotVisible)
				{
					// don't play. we are out of the list view now
					return;
				}

				Logger.verbose(logPrefix() + "calling resume video from run");
				this.resumeVideo(false);
			}

			this.cancelPlayExecutor();
		}
	}

	private void cancelPlayExecutor()
	{
		// interrupt play executor
		if (this.playExecutor != null)
		{
			Logger.verbose(logPrefix() + "cancelPlayExecutor cancelling running play executor");
			this.playExecutor.shutdownNow();
			this.playExecutor = null;
		}
	}

	@Override
	protected final void onDetachedFromWindow()
	{
		Logger.verbose(logPrefix() + "onDetachedFromWindow called");
		super.onDetachedFromWindow();

		// Drops a pending delayed play so it cannot resume a detached view.
		this.cancelPlayExecutor();
	}

	@Override
	public final void onStop()
	{
		// reset skip count
		this.skipCount = 0;
	}
	
	@Override
	public final void onStateChanged()
	{
		super.onStateChanged();

		if (this.playerState == IAplayerState.Prepared || this.playerState == IAplayerState.Preparing)
		{
			this.skipCount = 0;
		}
		else if (this.playerState == IAplayerState.Playing)
		{
			// Stepping back to one below the limit means the next scroll-away pause reaches the
			// limit again and re-requests a refresh.
			if (this.skipCount == DeviceSupport.getMaxListSkips())
			{
				this.skipCount--;
			}
		}
	}
	
	@Override
	protected final Object createPausedState(boolean removeFromReg)
	{
		PausedSkipData data = new PausedSkipData();
		this.savePausedState(data, removeFromReg);
		return data;
	}

	@Override
	protected final void savePausedState(PausedActivityData state, boolean removeFromReg)
	{
		super.savePausedState(state, removeFromReg);

		// The cast requires the state to come from this class's createPausedState.
		PausedSkipData listData = (PausedSkipData)state;
		listData.skipCount = this.skipCount;
	}

	@Override
	protected final void resume()
	{
		super.resume();

		// The controller's paused data must be a PausedSkipData. Null keeps the current count.
		PausedSkipData data = (PausedSkipData)this.playerController.getPausedData();
		if (data != null)
		{
			this.skipCount = data.skipCount;
		}
	}
}
