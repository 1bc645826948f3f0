/*
 * Chooses per-project behaviour between two React Native runtimes, keyed by the version RNVersion
 * reports for the instance's project id. The two class getters return Class objects rather than
 * instances, so the caller does the construction. The attach and detach methods either mount or
 * unmount the root through the JS AppRegistry themselves and return true, or return false for RN63
 * so the caller runs its own path. initializeBridgeConfig combines the version, the build type and
 * the developer settings into a single switch for bridge configuration.
 */
package com.obdetro.react;

import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.uimanager.ReactRoot;
import com.facebook.rn30.CoreModulesPackage;
import com.facebook.rn30.ReactRootView;
import com.facebook.rn30.react.uimanager.UIManagerModule;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.react.devsupport.RNXDevSupportManagerImpl;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.obdetro.tool.RNVersion;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;

/**
 * 多RN版本反射帮助类
 */
public class RNReflectionHelper {
    public static Class<? extends ReactPackage> getCoreModulesPackage(ReactInstanceManager instance) {
        RNVersion.Version version = RNVersion.get(instance.getProjectId());
        Class<? extends ReactPackage> clazz;
        // Any version other than RN63, including ones not listed, falls back to the rn30
        // CoreModulesPackage.
        switch (version) {
            case RN30:
                clazz = CoreModulesPackage.class;
                break;
            case RN63:
                clazz = com.facebook.react.CoreModulesPackage.class;
                break;
            default:
                clazz = CoreModulesPackage.class;
        }
        return clazz;
    }

    public static Class<? extends DevSupportManager> getDevSupportManager(ReactInstanceManager instance) {
        // The same class is returned for every instance, whatever its version.
        return RNXDevSupportManagerImpl.class;
    }

    /**
     * attachRootViewToInstance兼容性处理
     *
     * @return 是否已在此处完成挂载（RN63返回false，走原始流程）
     */
    public static boolean attachRootViewToInstance(
            ReactInstanceManager instance,
            ReactRoot rootView) {
        if (RNVersion.get(instance.getProjectId()) == RNVersion.Version.RN63) {
            return false;
        }
        // Every non-RN63 root is assumed to be an rn30 ReactRootView; any other ReactRoot type
        // fails this cast.
        ReactRootView rootViewRn30 = (ReactRootView) rootView;
        // The React context must already exist when this is called, since its catalyst instance is
        // read directly.
        CatalystInstance catalystInstance = instance.getCurrentReactContext().getCatalystInstance();
        // UIManagerModule registers the view and returns the tag that JS uses to address this
        // root.
        int rootTag = catalystInstance
                .getNativeModule(UIManagerModule.class)
                .addMeasuredRootView(rootViewRn30);
        Bundle launchOptions = rootViewRn30.getLaunchOptions();
        // Missing launch options become an empty map, so JS always receives an initialProps
        // object.
        WritableMap initialProps = launchOptions != null
                ? Arguments.fromBundle(launchOptions)
                : Arguments.createMap();
        String jsAppModuleName = rootViewRn30.getJSModuleName();
        WritableNativeMap appParams = new WritableNativeMap();
        // JS bridge maps carry numbers as doubles, so the integer tag is stored with putDouble.
        appParams.putDouble("rootTag", rootTag);
        appParams.putMap("initialProps", initialProps);

        UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog(
                "NavigatorBug", "mount application " + rootViewRn30.getId());
        // Mounting happens only after the root is registered and its tag is known, because
        // appParams carries that tag.
        catalystInstance.getJSModule(AppRegistry.class)
                .runApplication(jsAppModuleName, appParams);
        return true;
    }

    /**
     * detachViewFromInstance兼容性处理
     *
     * @param catalystInstance 当前catalystInstance
     * @return 是否已在此处完成卸载（RN63返回false，走原始流程）
     */
    public static boolean detachViewFromInstance(
            ReactInstanceManager instance,
            ReactRoot rootView,
            CatalystInstance catalystInstance) {
        if (RNVersion.get(instance.getProjectId()) == RNVersion.Version.RN63) {
            return false;
        }
        ReactRootView rootViewRn30 = (ReactRootView) rootView;
        UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog(
                "NavigatorBug", "unmount application " + rootViewRn30.getId());
        // The view's id is passed as the root tag, matching what was logged when the application
        // was mounted.
        catalystInstance.getJSModule(AppRegistry.class)
                .unmountApplicationComponentAtRootTag(rootViewRn30.getId());
        return true;
    }

    public static boolean initializeBridgeConfig(ReactInstanceManager instance) {
        // Only RN30 projects can enable bridge configuration at all, so RN63 always yields false.
        boolean enableBridgeConfig =
                RNVersion.get(instance.getProjectId()) == RNVersion.Version.RN30;
        // Production builds skip the developer settings entirely and return the version result
        // alone.
        if (GlobalEnv.isProduct()) {
            return enableBridgeConfig;
        }
        // The cast requires the dev support manager's settings object to be an
        // RNXDeveloperSettings.
        RNXDeveloperSettings developerSettings =
                (RNXDeveloperSettings) instance.getDevSupportManager().getDevSettings();
        // The result is true for RN30 unless remote JS debugging is on and the environment is DEV.
        // For example, RN30 with debugging on in DEV gives false, and RN30 with debugging off
        // gives true. Null settings count as not debugging, so RN30 gives true.
        boolean isBridgeConfigModuleNeed = enableBridgeConfig
                && !(developerSettings != null
                && developerSettings.isRemoteJSDebugEnabled()
                && developerSettings.getEnv() == InitEnvironment.DEV);
        return isBridgeConfigModuleNeed;
    }
}
