package com.miterix.api.ads;

import java.util.Timer;
import java.util.TimerTask;

class MiterixAdViewScheduler implements MiterixRefreshTask.ITaskEndedListener {
    
    // Ad refresh scheduler
    private Timer timer = new Timer();
    private boolean mIsBusy;
    
    public MiterixAdViewScheduler() {
    }
    
    /**
     * Schedules an ad refresh request after a certain time
     */
    synchronized void scheduleTask(TimerTask task, int timeInterval) {
    	// A cancelled Timer cannot schedule again, so any pending refresh is dropped along with
    	// its timer and a new one is made below.
    	if (timer != null) {
    		timer.cancel();
    		timer = null;
    	}
        // An interval of zero or less means no refresh, and the scheduler is left idle with no
        // timer.
        if (timeInterval > 0) {
        	timer = new Timer();
        	
            // Set the timer to refresh ads in the background, based on
            // timeInterval seconds.
            timer.schedule(task,timeInterval*1000);
            // The scheduler stays busy until onTaskEnded or cancelRefreshTask clears the flag.
            mIsBusy = true;
        } else {
        	mIsBusy = false;
        	
        }
    }
    
    synchronized void cancelRefreshTask() {
    	mIsBusy  = false;
    	if (timer != null) {
    		timer.cancel();
    		timer = null;
    	}
    }

	@Override
	public synchronized void onTaskEnded() {
		mIsBusy  = false;
	}
	
	synchronized boolean getIsBusy() {
		return mIsBusy;
	}
    

}
