package com.facebook.react;

import java.util.List;

/**
 * The example's access to the packages a ReactNativeHost hands to its ReactInstanceManager
 * (getPackages is protected: this class shares its package).
 */
public class ReactNativeHostPackages {
    /**
     * Returns the host's list as it comes, with nothing added or filtered.
     */
    public static List<ReactPackage> of(ReactNativeHost host) {
        return host.getPackages();
    }
}
