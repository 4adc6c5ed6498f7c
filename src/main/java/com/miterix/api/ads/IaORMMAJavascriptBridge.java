/*
 * Receives calls from ORMMA ad script in a WebView and forwards them to the ad view. It passes the
 * tag ormma to raiseError and open, and it sends no position back after expand or close. Size
 * limits from the constructor gate resize.
 */
package com.miterix.api.ads;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * JavaScript bridge between ORMMA ad content and the ad view.
 *
 */
class IaORMMAJavascriptBridge {

	protected MiterixAdView mIaView;
	protected Context mContext;
	/**
	 * A value of -1, or any value not above zero, turns off that bound.
	 */
	private int mMaxWidth=-1;
	private int mMaxHeight=-1;
	
	public IaORMMAJavascriptBridge(MiterixAdView iaView, Context context, int maxWidth, int maxHeight){
		this.mIaView = iaView;
		this.mContext = context;
		this.mMaxWidth = maxWidth;
		this.mMaxHeight = maxHeight; 
	}

	// Additional API methods that do not exactly match API methods
	@JavascriptInterface
	public void activate(String action) {
        
    }

	@JavascriptInterface
	public void deactivate(String action) {
		
    }
	
	@JavascriptInterface
	public void resize(int width, int height) {
        // Example: with a max height of 250, resize(320, 300) raises an error, and the view is not
        // resized.
        if ((mMaxHeight >0 && height > mMaxHeight) || (mMaxWidth >0 && width > mMaxWidth)) {
            mIaView.raiseError("Maximum size exceeded", "resize", "ormma");
        } 
        else {
        	mIaView.resize(width, height);
        }
	}
	
	@JavascriptInterface
	public void open(String URL) {
		mIaView.open(URL, "ormma");
	}

	@JavascriptInterface
	public void click(String URL) {
		mIaView.open(URL, "ormma");
	}
	
	@JavascriptInterface
	public void expand(String URL, boolean adButton) {
		mIaView.expand(URL, adButton);
	}
	
	@JavascriptInterface
	public void close() {
		mIaView.close();
	}

	@JavascriptInterface
	public void hide() {
		mIaView.hide();
	}

	@JavascriptInterface
	public void show() {
		mIaView.show();
	}
}
