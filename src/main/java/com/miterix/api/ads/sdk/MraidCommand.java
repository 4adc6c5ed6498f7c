package com.miterix.api.ads.sdk;

import java.util.Map;

/**
 * One MRAID call of an ad, with its parameters, carried out on the ad's web view.
 */
abstract class MraidCommand {

    protected final Map<String, String> params;
    protected final IAmraidWebView mraidWebView;

    MraidCommand(Map<String, String> params, IAmraidWebView mraidWebView) {
        this.params = params;
        this.mraidWebView = mraidWebView;
    }

    abstract void execute();

    /**
     * Whether an ad of this placement may make the call; an ad of no known placement may not.
     */
    protected boolean isPlacementSupported(IAmraidWebView.MraidPlacementType placementType) {
        // Subclasses narrow this to the placements they allow. The base accepts any non-null type.
        return placementType != null;
    }

    boolean getBoolean(String name) {
        // An absent parameter gives false. Case is ignored, so "TRUE" counts as true.
        return "true".equalsIgnoreCase(params.get(name));
    }

    String getString(String name) {
        return params.get(name);
    }

    /**
     * The parameter as a number; 0 when it is absent or not a number.
     */
    int getInt(String name) {
        try {
            // Surrounding spaces are trimmed first. A null value throws inside the try and also
            // ends as 0.
            return Integer.parseInt(params.get(name).trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
