/*
 * Creates adapter objects from a class name by reflection, calling the no-argument constructor
 * even when it is not public. Native adapters go through a replaceable static instance, while load
 * handles BannerAdBase subclasses directly.
 */
package com.miterix.api.ads.sdk;

import java.lang.reflect.Constructor;

class AdapterLoader {
    
    
    private static AdapterLoader instance = new AdapterLoader();

    static NativeAdapter loadAdapter(String adapterClassName) throws Exception {
        return instance.loadAdapterInternally(adapterClassName);
    }

    /**
     * Loads a banner or interstitial adapter the same way.
     */
    static BannerAdBase load(String adapterClassName) throws Exception {
        Constructor<? extends BannerAdBase> constructor = Class.forName(adapterClassName).asSubclass(BannerAdBase.class).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    protected NativeAdapter loadAdapterInternally(String adapterClassName) throws Exception {
        Class<? extends NativeAdapter> clazz;
        // Class.forName throws if the class is absent, and asSubclass throws ClassCastException if
        // it does not extend NativeAdapter.
        clazz = Class.forName(adapterClassName).asSubclass(NativeAdapter.class);

        // A null parameter-type array selects the no-argument constructor.
        Constructor builderConstructor = clazz.getDeclaredConstructor((Class[])null);
        builderConstructor.setAccessible(true);
        return (NativeAdapter) builderConstructor.newInstance();
    }

}
