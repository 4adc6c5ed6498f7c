/*
 * A TimerTask that, on each run, calls postData on the ad view when the static
 * MiterixAdView.isUIDReportStatusFailed flag is set, then calls createAdRequest and requestAd, and
 * then notifies its ended-listener. The listener is then cleared, so it is notified at most once.
 */
package com.miterix.api.ads;

import java.util.TimerTask;

class MiterixRefreshTask extends TimerTask {

    private MiterixAdView iaView;

    interface ITaskEndedListener {
        public void onTaskEnded();
    }

    ITaskEndedListener mTaskEndedListener;

    public MiterixRefreshTask(MiterixAdView iaView, ITaskEndedListener taskEndedListener) {
        this.iaView = iaView;
        mTaskEndedListener = taskEndedListener;
    }

    public void run() {
        if (MiterixAdView.isUIDReportStatusFailed) {
            iaView.postData();
        }

        iaView.createAdRequest();
        iaView.requestAd();

        if (mTaskEndedListener != null) {
            mTaskEndedListener.onTaskEnded();
            mTaskEndedListener = null;
        }
    }

}
