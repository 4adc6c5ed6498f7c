/*
 * Exposes one method to page JavaScript through @JavascriptInterface, which passes a request to
 * close full-screen HTML5 video on to the callback given at construction.
 */
package com.miterix.api.ads;

import android.webkit.JavascriptInterface;

/**
 * JavaScript bridge for general web view callbacks.
 *
 */
class IaGeneralJavascriptBridge {

    public interface GeneralJavascriptBridgeInterface {
        public void GeneralJSI_closeHTML5VideoFullScreen();
    }

    protected GeneralJavascriptBridgeInterface mGeneralJSBridgeInterface;

    /**
     * The callback must be non-null, because each JavaScript call uses it without a check.
     */
    public IaGeneralJavascriptBridge(GeneralJavascriptBridgeInterface generalJSBridgeInterface){
        this.mGeneralJSBridgeInterface = generalJSBridgeInterface;
    }

    @JavascriptInterface
    public void closeHTML5VideoFullScreen(){
        mGeneralJSBridgeInterface.GeneralJSI_closeHTML5VideoFullScreen();
    }

}
