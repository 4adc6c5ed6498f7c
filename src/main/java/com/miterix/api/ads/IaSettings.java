/*
 * Turns on plugin support in the given WebView settings.
 */
package com.miterix.api.ads;

import android.webkit.WebSettings;

class IaSettings {


    protected static void setPlugins(WebSettings webSetting) {
			webSetting.setPluginState(WebSettings.PluginState.ON);
	}

}
