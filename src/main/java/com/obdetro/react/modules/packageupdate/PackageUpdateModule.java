/*
 * Bridges a package-update engine singleton to React Native. The constructor registers an update
 * observer and stores the application context in a static field. The static sendEventToJs reuses
 * that context to push "updateEvent" maps to the JS side of the current project. Package lookups
 * key on the project id plus "_android". Events for packages that were not replaced are only sent
 * after initialize() sets the static ready flag, so a package reported before then is dropped.
 */
package com.obdetro.react.modules.packageupdate;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.modules.updater.UpdaterModule;
import com.obdetro.react.utils.EventUtils;
import com.obdetro.reswizard.core.OnPackageUpdateObserver;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.Log;

import java.util.Collection;

/**
 * 本地包更新模块
 */
public class PackageUpdateModule extends ReactContextBaseJavaModule {
    public static final String TAG = "PackageUpdateModule";
    /**
     * Static so the observer and sendEventToJs can reach it without an instance; it holds
     * whichever context the most recent constructor received.
     */
    private static ReactContext mReactContext;
    /**
     * Stays false until the bridge calls initialize(), and gates the onPackageNotReplace events.
     */
    private static boolean moduleInitComplete;
    public PackageUpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = getReactApplicationContext();
        ResWizard.getInstance().addOnPackageUpdateObserver(new OnPackageUpdateObserver() {

            @Override
            public void onReceiveRequestInfo(Collection<Package> packages, Collection<Package> otherProjectPkgs, String packagePresumedUpdate) {
                // Only forwards to the app updater when a new-app record is already present; the
                // presumed-update string is logged, not sent.
                if (UpdateUtil.mNewAppInfo!=null){
                    Log.e(TAG,"更新信息："+packagePresumedUpdate);
                    UpdateUtil.hasNewAppInfo = true;
                    UpdaterModule.sendEventToJs(UpdateUtil.mNewAppInfo);
                }
            }

            @Override
            public boolean onPackageUpdateImmediately(Package currentRunningPackage, Package newPackage) {
                // Returning true for every package asks the engine to replace the running package
                // at once.
                return true;
            }

            @Override
            public void onPackageNotReplace(final Package newPackage) {
                // Skips null packages and any that arrive before initialize().
                if (newPackage != null && moduleInitComplete){
                    PackageUpdateModule.sendEventToJs(newPackage);
                }
            }

            @Override
            public String getName() {
                return TAG;
            }

        });
    }

    @Override
    public void initialize() {
        moduleInitComplete = true;
    }

    @ReactMethod
    public void getCurrentLocalPackageVersion(final Callback callback) {
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        // The id is the project id with "_android" appended, so project "home" looks up
        // "home_android".
        Package currentRunningPackage = ResWizard.getInstance().getPackageInfo
                (reactApplicationContext.getProjectId() + "_android");
        // JS receives a string either way: "-1" when nothing is installed, otherwise the version
        // digits such as "12".
        if (currentRunningPackage == null) {
            callback.invoke(Integer.toString(-1));
        } else {
            callback.invoke(Integer.toString(currentRunningPackage.version));
        }
    }

    @ReactMethod
    public void checkUpdate(){
        ResWizard.getInstance().checkUpdate();
    }

    @ReactMethod
    public void getUpdateLocalPackageVersion(final Callback callback) {
        String id = mReactContext.getProjectId() + "_android";
        Package currentRunningPackage = ResWizard.getInstance().getPreparedPackage(id);
        if (currentRunningPackage != null) {
            callback.invoke(getWritableMapByPackage(currentRunningPackage));
        } else {
            // An empty string rather than a map means no prepared package exists, so JS callers
            // must check the type of the result.
            callback.invoke("");
        }
    }

    /**
     * Copies packageId, version and type into a map under the keys the JS side reads.
     */
    private static WritableMap getWritableMapByPackage(Package currentRunningPackage) {
        WritableMap map = Arguments.createMap();
        map.putString("packageid", currentRunningPackage.packageId);
        map.putInt("version", currentRunningPackage.version);
        map.putInt("type", currentRunningPackage.type);
        return map;
    }

    public static void sendEventToJs(Package pkg) {
        // Requires a module to have been constructed first, since mReactContext is only set in the
        // constructor.
        EventUtils.sendEventByProjectId(mReactContext,mReactContext.getProjectId(),"updateEvent",
                getWritableMapByPackage(pkg),false);
    }

    @Override
    public String getName() {
        return "RNXPackageModule";
    }
}
