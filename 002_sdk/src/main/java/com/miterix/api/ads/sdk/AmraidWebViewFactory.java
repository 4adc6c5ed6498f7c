package com.miterix.api.ads.sdk;

import android.content.Context;

/**
 * Static entry points delegate to a replaceable instance, so a subclass installed through
 * setInstance can override createInstanceInternally and change how every web view is built.
 */
class AmraidWebViewFactory {

    // The concrete factory instance
    protected static AmraidWebViewFactory instance = new AmraidWebViewFactory();

    @Deprecated
    public static void setInstance(AmraidWebViewFactory factory) {
        instance = factory;
    }

    /*
    # Creates an inline, expandable web view with an ad controlled close button
     */
    static IAmraidWebView createInstance(Context context, AdConfiguration adConfiguration) {
        // Defaults for the short form: expansion enabled, the ad itself controls the close button,
        // inline placement.
        return instance.createInstanceInternally(
                context, adConfiguration,
                IAmraidWebView.ExpandMode.ENABLED,
                IAmraidWebView.NativeCloseButtonMode.AD_CONTROLLED,
                IAmraidWebView.MraidPlacementType.INLINE
        );
    }

    static IAmraidWebView createInstance(
            Context context, AdConfiguration adConfiguration, IAmraidWebView.ExpandMode expansionStyle,
            IAmraidWebView.NativeCloseButtonMode buttonStyle, IAmraidWebView.MraidPlacementType placementType
    ) {
        return instance.createInstanceInternally(context, adConfiguration, expansionStyle, buttonStyle, placementType);
    }

    protected IAmraidWebView createInstanceInternally(
            Context context, AdConfiguration adConfiguration, IAmraidWebView.ExpandMode expansionStyle,
            IAmraidWebView.NativeCloseButtonMode buttonStyle, IAmraidWebView.MraidPlacementType placementType
    ) {
        IAmraidWebView result = new IAmraidWebView(context, adConfiguration, placementType);
        // initialize runs before the view is returned, so callers never receive an uninitialized
        // view.
        result.initialize(expansionStyle, buttonStyle);

        return result;
    }
}
