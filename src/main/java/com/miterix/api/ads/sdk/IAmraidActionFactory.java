package com.miterix.api.ads.sdk;

import java.util.Map;

/**
 * Turns the MRAID calls of an ad into the commands that carry them out.
 */
final class IAmraidActionFactory {

    /**
     * The MRAID calls, by their JavaScript names.
     */
    enum MraidJavascriptCommand {
        CLOSE("close"), EXPAND("expand"), OPEN("open"), RESIZE("resize"), SET_RESIZE_PROPERTIES("setResizeProperties"),
        SET_ORIENTATION_PROPERTIES("setOrientationProperties"), STORE_PICTURE("storePicture"), USE_CUSTOM_CLOSE("useCustomClose"),
        /**
         * Returned for any name without a match, including null.
         */
        UNSPECIFIED("");

        final String javascriptName;

        MraidJavascriptCommand(String javascriptName) {
            this.javascriptName = javascriptName;
        }

        static MraidJavascriptCommand fromJavascriptName(String name) {
            for (MraidJavascriptCommand command : values()) {
                // The match is exact and case-sensitive: "Resize" gives UNSPECIFIED.
                if (command.javascriptName.equals(name)) {
                    return command;
                }
            }
            return UNSPECIFIED;
        }
    }

    /**
     * The class only has static members.
     */
    private IAmraidActionFactory() {
    }

    /**
     * The command of a call, or null for a call that the web view handles itself or does not know.
     */
    static MraidCommand create(MraidJavascriptCommand command, Map<String, String> params, IAmraidWebView webView) {
        // OPEN, CLOSE, EXPAND and UNSPECIFIED give null. IAmraidWebView handles the first three
        // before calling this method.
        switch (command) {
            case RESIZE:
                return new ResizeCommand(params, webView);
            case SET_RESIZE_PROPERTIES:
                return new ResizePropertiesCommand(params, webView);
            case SET_ORIENTATION_PROPERTIES:
                return new OrientationCommand(params, webView);
            case STORE_PICTURE:
                return new StorePictureCommand(params, webView);
            case USE_CUSTOM_CLOSE:
                return new CustomCloseCommand(params, webView);
            default:
                return null;
        }
    }
}
