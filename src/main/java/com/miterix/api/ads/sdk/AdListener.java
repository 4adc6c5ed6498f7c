/*
 * Callback set through which an ad adapter reports load, failure, click, expand, collapse, resize
 * and background events to its owner.
 */
package com.miterix.api.ads.sdk;

import android.view.View;

@SuppressWarnings("javadoc")
interface AdListener extends AdBase {
	void adFailed(MiterixErrorCode reason);
	void adClicked();
	void adLoaded(Object ad);
    void defaultAdLoaded(View v);
	void adExpanded();
	void adCollapsed();
	void adResized();
    void applicationInTheBackground();
    void internalBrowserDismissed();
}// end of AdListener
