/*
 * Receives calls from MRAID ad script in a WebView and forwards them to the ad view, and pushes
 * state back into the page by loading javascript: URLs that call functions on window.mraid. Size
 * limits from the constructor gate resize, and JSON text from the page is parsed before it is
 * handed on, with parse failures reported through raiseError. After expand, close and a non-null
 * parameterless resize, the current position is read from the ad view and sent back from a
 * Runnable posted on the view, so it runs on the UI thread rather than the JavaScript binder
 * thread.
 */
package com.miterix.api.ads;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript bridge between MRAID ad content and the ad view.
 *
 */
class IaJavascriptBridge {

	protected MiterixAdView mIaView;
	protected Context mContext;
	/**
	 * A value of -1, or any value not above zero, turns off that bound in resize.
	 */
	private int mMaxWidth=-1;
	private int mMaxHeight=-1;
	
	public IaJavascriptBridge(MiterixAdView iaView, Context context, int maxWidth, int maxHeight){
		this.mIaView = iaView;
		this.mContext = context;
		this.mMaxWidth = maxWidth;
		this.mMaxHeight = maxHeight; 
	}

	// Additional API methods that do not exactly match API methods
	public void activate(String action) {
        
    }

	public void deactivate(String action) {
		
    }
	
	@JavascriptInterface
	public void resize(int width, int height) {
        // Example: with mMaxWidth 320 and mMaxHeight -1, resize(400, 2000) raises an error on
        // width, while resize(300, 2000) goes through because the height check is off.
        if ((mMaxHeight >0 && height > mMaxHeight) || (mMaxWidth >0 && width > mMaxWidth)) {
            mIaView.raiseError("Maximum size exceeded", "resize");
        } 
        else {
        	mIaView.resize(width, height);
        }
	}
	
	@JavascriptInterface
	public void resize() {
		int[] size = mIaView.resize();
    	// A null size sends nothing back to the page. Otherwise the position is pushed later from
    	// the UI thread.
    	if(size!=null){
            // send the new position to the ad, from the main thread
            mIaView.post(new Runnable() {

                @Override
                public void run() {
                    setCurrentPosition(getCurrentPosition());
                }
            });
    	}
	}

	@JavascriptInterface
	public void open(String URL) {
		mIaView.open(URL);
	}

	@JavascriptInterface
	public void click(String URL) {
		// A click goes through the same open call as open, so both behave alike.
		mIaView.open(URL);
	}
	
	@JavascriptInterface
	public void mraidExpand(String URL, String expandProperties, boolean hasSetCustomClose, boolean hasSetCustomSize){
		// Delegates to expand and uses hasSetCustomClose as its adButton flag.
		this.expand(URL, hasSetCustomClose);
	}
	
	@JavascriptInterface
	public void expand(String URL, boolean adButton) {
		mIaView.expand(URL, adButton);
        // send the new position to the ad
        mIaView.post(new Runnable() {

            @Override
            public void run() {
                setCurrentPosition(getCurrentPosition());
            }
        });
	}
	
	@JavascriptInterface
	public void close() {
		mIaView.close();
        // send the new position to the ad
        mIaView.post(new Runnable() {

            @Override
            public void run() {
                setCurrentPosition(getCurrentPosition());
            }
        });
	}

	@JavascriptInterface
	public void hide() {
		mIaView.hide();
	}

	@JavascriptInterface
	public void show() {
		mIaView.show();
	}
	 
	@JavascriptInterface
	public void setOrientationProperties(String properties) {
		try{
			// Malformed text throws JSONException, which becomes a raiseError call naming this
			// action instead of reaching the page.
			JSONObject json = new JSONObject(properties);
			mIaView.setOrientationProperties(json);
		}catch (JSONException e) {
			mIaView.raiseError("Invalid orientation properties", "setOrientationProperties");

		}
	}

	// Queries
	
	@JavascriptInterface
	public JSONObject getCurrentPosition() {
		return mIaView.getCurrentPosition();
	}
	
	@JavascriptInterface
	public void setCurrentPosition(JSONObject obj){
		// The JSON text is placed directly as the call argument, so the page receives an object
		// literal.
		mIaView.loadUrl("javascript:window.mraid.setCurrentPosition(" + obj.toString() + ")");
	}
	
	@JavascriptInterface
	public JSONObject getDefaultPosition() {
		JSONObject defaultPosition = mIaView.getDefaultPosition();
		return defaultPosition;
	}
	
	@JavascriptInterface
	public void setDefaultPosition(JSONObject obj){
		// The page function called here is setMraidDefaultPosition, whose name differs from this
		// method's.
		mIaView.loadUrl("javascript:window.mraid.setMraidDefaultPosition(" + obj.toString() + ")");
	}
	
	@JavascriptInterface
	public JSONObject getScreenSize(){
		return mIaView.getScreenSize();
	}
	
	@JavascriptInterface
	public void setScreenSize(JSONObject obj){
		mIaView.loadUrl("javascript:window.mraid.setScreenSize(" + obj.toString() + ")");
	}

	@JavascriptInterface
	public JSONObject getMaxSize(){
		return mIaView.getMaxSize();
	}
	
	@JavascriptInterface
	public void setMaxSize(JSONObject obj){
		// The page function called here is setMraidMaxSize, not setMaxSize.
		mIaView.loadUrl("javascript:window.mraid.setMraidMaxSize(" + obj.toString() + ")");
	}
	
	@JavascriptInterface
	public JSONObject getResizeProperties(){
		return mIaView.getResizeProperties();
	}
	@JavascriptInterface
	public void setResizeProperties(String widthString){
		try {
			// The argument must be a complete JSON object, and a parse failure is reported through
			// raiseError with this action's name.
			JSONObject jsonResizeProp = new JSONObject(widthString);
			mIaView.setResizeProperties(jsonResizeProp);
		} catch (JSONException e) {
			mIaView.raiseError("Invalid resize properties", "setResizeProperties");

		}	
	}
	
	@JavascriptInterface
	public void storePicture(String URI){
		mIaView.storePicture(URI);
	}
	
	@JavascriptInterface
	public void playVideo(String URI){
		mIaView.playVideo(URI);
	}
	
	@JavascriptInterface
	public void createCalendarEvent(String eventDetailsJsFormat){
	    // The event details string is passed on unparsed.
	    mIaView.createCalendarEvent(eventDetailsJsFormat);
    }
}
