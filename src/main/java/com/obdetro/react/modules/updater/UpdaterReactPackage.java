/*
 * Supplies the native modules for each React application context: NewUpdater, PackageUpdateModule
 * and UpdaterModule.
 */
package com.obdetro.react.modules.updater;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.adapter.RNXPackage;
import com.obdetro.react.modules.newupdater.NewUpdater;
import com.obdetro.react.modules.packageupdate.PackageUpdateModule;

import java.util.List;

public class UpdaterReactPackage extends RNXPackage {

    public UpdaterReactPackage() {
    }

    @Override
    public List<NativeModule> newNativeModules(ReactApplicationContext reactContext) {
        // Fresh instances on each call; building an UpdaterModule also adds a ResWizard observer
        // and replaces its static context.
        return ArraysAsNativeModules(
                new NewUpdater(reactContext),
                new PackageUpdateModule(reactContext),
                new UpdaterModule(reactContext));
    }

}
