package com.facebook.react.bridge;

/**
 * The example's access to the bridge's "JS instance initialized" step (package-private), which
 * lets the registry initialize its modules as the bridge does.
 */
public class NativeModuleRegistryAccess {
    /**
     * This only forwards the call. Make it after the registry holds its modules.
     */
    public static void notifyJSInstanceInitialized(NativeModuleRegistry registry) {
        registry.notifyJSInstanceInitialized();
    }
}
