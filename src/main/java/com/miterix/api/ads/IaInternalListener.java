package com.miterix.api.ads;

/**
 * Interface definition for a listener of Miterix main events. 
 *
 */
interface IaInternalListener {

	/**
	 * Ad returned with specific content.
	 */
	public void onIaAdReceived();

    /**
     * Default ad received.
     */
    public void onIaDefaultAdReceived();

	/**
	 * onIaAdFailed will be called if there's a failure.
	 */
	public void onIaAdFailed();

	/**
	 * onIaAdClicked will be called when the user clicks the ad.
	 */
	public void onIaAdClicked();
	
	/**
	 * onIaAdResize will be called when the ad was resized. 
	 */
	public void onIaAdResize();
	
    /**
     * onIaAdResizeClosed will be called when then resize of the ad is closed. 
     */
	public void onIaAdResizeClosed();
	
	/**
	 * onIaAdExpand will be called when the ad was expanded.
	 */
	public void onIaAdExpand();
	/**
	 * onIaAdExpandClosed will be called when then expand of the ad is closed. 
	 */
	public void onIaAdExpandClosed();
	
    public void onIaDismissScreen();

    /**
     * Only this internal listener declares closeFullScreen. The other callbacks match
     * MiterixAdListener, so changes to them belong in both interfaces.
     */
    public void closeFullScreen();
}
