/*
 * Builds the native module and view manager lists that this package contributes to a React
 * instance. These lists exist for two runtimes: the current com.facebook.react types and the
 * forked com.facebook.rn30 types. Each list is filled by one of the ArraysAs helpers from
 * RNXPackage. Every method builds new objects on each call, so two calls never share an instance.
 * The lists are kept by hand, so adding a component to one runtime does not add it to the other.
 */
package com.obdetro.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.scroll.IgnoreScrollTouchEventViewManager;
import com.obdetro.adapter.RNXPackage;
import com.obdetro.react.modules.alert.ActionSheetModule;
import com.obdetro.react.modules.alert.AlertModule;
import com.obdetro.react.modules.alertmanager.AlertManager;
import com.obdetro.react.modules.alias.DeviceBaseInfo;
import com.obdetro.react.modules.appstate.RNXAppStateModule;
import com.obdetro.react.modules.audiomanager.AudioManagerModule;
import com.obdetro.react.modules.battery.BatteryModule;
import com.obdetro.react.modules.bgtiming.RNXTiming;
import com.obdetro.react.modules.bluetooth.BluetoothModule;
import com.obdetro.react.modules.broadcast.BroadcastModule;
import com.obdetro.react.modules.camera.CameraRollManager;
import com.obdetro.react.modules.camera.ImageEditingManager;
import com.obdetro.react.modules.camera.ImageStoreManager;
import com.obdetro.react.modules.clip.WClipboardModule;
import com.obdetro.react.modules.config.ConfigCenterModule;
import com.obdetro.react.modules.cookiemanager.CookieManagerModule;
import com.obdetro.react.modules.debugtool.DebugToolModule;
import com.obdetro.react.modules.file.FileModule;
import com.obdetro.react.modules.file.FileUploader;
import com.obdetro.react.modules.file.NewFileModule;
import com.obdetro.react.modules.font.IconFontModule;
import com.obdetro.react.modules.globalheader.GlobalHeaderModule;
import com.obdetro.react.modules.imagepicker.RNXImagePicker;
import com.obdetro.react.modules.imageuploader.ImageUploaderModule;
import com.obdetro.react.modules.inputdevice.InputDeviceModule;
import com.obdetro.react.modules.linking.RNXLinkingModule;
import com.obdetro.react.modules.media.MediaPlayerModule;
import com.obdetro.react.modules.netinfo.NetInfoModule;
import com.obdetro.react.modules.notification.NotificationModule;
import com.obdetro.react.modules.openmap.OpenMap;
import com.obdetro.react.modules.permissions.PermissionsModule;
import com.obdetro.react.modules.photo.PhotoModule;
import com.obdetro.react.modules.ping.PingModule;
import com.obdetro.react.modules.privacy.PrivacyModule;
import com.obdetro.react.modules.ringtone.RingtoneModule;
import com.obdetro.react.modules.rnxbridgemodule.RnxBridge;
import com.obdetro.react.modules.screenshot.RNXScreenshotModule;
import com.obdetro.react.modules.shakedetector.ShakeDetectorModule;
import com.obdetro.react.modules.shell.AndroidShellModule;
import com.obdetro.react.modules.storage.AsyncStorageModule;
import com.obdetro.react.modules.storage.SettingsModule;
import com.obdetro.react.modules.sysutils.SysUtilsModule;
import com.obdetro.react.modules.uelog.UELogModule;
import com.obdetro.react.modules.vcmanager.JSEngineManager;
import com.obdetro.react.modules.vcmanager.VCManager;
import com.obdetro.react.modules.viewbindmanager.ViewBindManager;
import com.obdetro.react.views.lockpattern.ReactLockPatternManager;
import com.obdetro.react.views.RNXPDFView.RNXPDFView;
import com.obdetro.react.views.gesturesblackhole.GesturesBlackHoleViewManager;
import com.obdetro.react.views.hywebview.HyWebViewManager;
import com.obdetro.react.views.picker.optionspicker.ReactPickerManager;
import com.obdetro.react.views.picker.timepicker.ReactTimePickerManager;
import com.obdetro.react.views.recyclerviewbackedscrollview.RecyclerViewBackedScrollViewManager;
import com.obdetro.react.views.splashview.SplashViewManager;
import com.obdetro.react.views.switchview.PReactSwitchManager;
import com.obdetro.react.views.webview.ReactWebViewManager;
import com.obdetro.react.views.webview.WebviewAvoidingKeyboardManager;
import com.obdetro.react.views.x5webview.X5WebViewManager;

import java.util.List;

/**
 * Each override returns only its own list, so a component registered in one method is not seen by
 * the others.
 */
public class RNXReactPackage extends RNXPackage {

    /**
     * Returns the native modules. Each is built with the same ReactApplicationContext it receives.
     */
    @Override
    public List<NativeModule> newNativeModules(ReactApplicationContext reactApplicationContext) {
        // The list holds 47 modules, all constructed with the passed context.
        // WebviewAvoidingKeyboardManager is registered here as a native module, not in the view
        // manager lists below. A new module needs its own entry here, and there is no RN30 variant
        // of this method.
        return ArraysAsNativeModules(
                new AlertModule(reactApplicationContext),
                new ActionSheetModule(reactApplicationContext),
                new VCManager(reactApplicationContext),
                new JSEngineManager(reactApplicationContext),
                new BroadcastModule(reactApplicationContext),
                new IconFontModule(reactApplicationContext),
                new DebugToolModule(reactApplicationContext),
                new ShakeDetectorModule(reactApplicationContext),
                new SysUtilsModule(reactApplicationContext),
                new PhotoModule(reactApplicationContext),
                new ImageUploaderModule(reactApplicationContext),
                new MediaPlayerModule(reactApplicationContext),
                new RingtoneModule(reactApplicationContext),
                new OpenMap(reactApplicationContext),
                new UELogModule(reactApplicationContext),
                new InputDeviceModule(reactApplicationContext),
                new SettingsModule(reactApplicationContext),
                new FileModule(reactApplicationContext),
                new NotificationModule(reactApplicationContext),
                new AudioManagerModule(reactApplicationContext),
                new ConfigCenterModule(reactApplicationContext),
                new CookieManagerModule(reactApplicationContext),
                new WClipboardModule(reactApplicationContext),
                new FileUploader(reactApplicationContext),
                new BatteryModule(reactApplicationContext),
                new AlertManager(reactApplicationContext),
                new DeviceBaseInfo(reactApplicationContext),
                new BluetoothModule(reactApplicationContext),
                new NewFileModule(reactApplicationContext),
                new PingModule(reactApplicationContext),
                new RnxBridge(reactApplicationContext),
                new RNXTiming(reactApplicationContext),
                new RNXScreenshotModule(reactApplicationContext),
                new RNXImagePicker(reactApplicationContext),
                new AndroidShellModule(reactApplicationContext),
                new RNXAppStateModule(reactApplicationContext),
                new ViewBindManager(reactApplicationContext),
                new AsyncStorageModule(reactApplicationContext),
                new CameraRollManager(reactApplicationContext),
                new ImageEditingManager(reactApplicationContext),
                new ImageStoreManager(reactApplicationContext),
                new NetInfoModule(reactApplicationContext),
                new PermissionsModule(reactApplicationContext),
                new RNXLinkingModule(reactApplicationContext),
                new WebviewAvoidingKeyboardManager(reactApplicationContext),
                new PrivacyModule(reactApplicationContext),
                new GlobalHeaderModule(reactApplicationContext)
        );
    }

    /**
     * Returns view managers typed against com.facebook.react.uimanager.ViewManager for the current
     * runtime.
     */
    @Override
    public List<ViewManager> newViewManagers(ReactApplicationContext reactApplicationContext){
        // Nine managers are built here, and only RNXPDFView takes the context.
        // RecyclerViewBackedScrollViewManager, IgnoreScrollTouchEventViewManager and
        // ReactLockPatternManager have no counterpart in the RN30 list below. A view added here is
        // not picked up by that list; it needs its own rn30 class there.
        return ArraysAsViewManagers(
                new PReactSwitchManager(),
                new ReactPickerManager(),
                new X5WebViewManager(),
                new RNXPDFView(reactApplicationContext),
                new GesturesBlackHoleViewManager(),
                new RecyclerViewBackedScrollViewManager(),
                new IgnoreScrollTouchEventViewManager(),
                new ReactWebViewManager(),
                new ReactLockPatternManager()
        );
    }

    /**
     * Returns managers of com.facebook.rn30.react.uimanager.ViewManager, a separate type from the
     * one above, so the two lists can never share instances.
     */
    @Override
    public List<com.facebook.rn30.react.uimanager.ViewManager> newRN30ViewManagers
            (ReactApplicationContext reactApplicationContext) {
        // These six classes are written out with full package names because they share simple
        // names with the imported current-runtime classes. Among them, only RNXPDFView is
        // constructed with the context, just as in the current list.
        return ArraysAsRN30ViewManagers(
            new com.obdetro.react.rn30.switchview.PReactSwitchManager(),
            new com.obdetro.react.rn30.picker.optionspicker.ReactPickerManager(),
            new com.obdetro.react.rn30.x5webview.X5WebViewManager(),
            new com.obdetro.react.rn30.RNXPDFView.RNXPDFView(reactApplicationContext),
            new com.obdetro.react.rn30.gesturesblackhole.GesturesBlackHoleViewManager(),
            new com.obdetro.react.rn30.webview.ReactWebViewManager()
            );
    }

    /**
     * Returns view managers kept separate from newViewManagers, and still typed against the
     * current runtime.
     */
    @Override
    public List<ViewManager> newBothNativeModuleAndViewManager(ReactApplicationContext reactApplicationContext){
        // ReactTimePickerManager and HyWebViewManager take the context here, while
        // SplashViewManager is built without it.
        return ArraysAsViewManagers(
                new ReactTimePickerManager(reactApplicationContext),
                new HyWebViewManager(reactApplicationContext),
                new SplashViewManager()
        );
    }

    /**
     * Returns the RN30 counterpart of the list above, typed against the forked ViewManager.
     */
    @Override
    public List<com.facebook.rn30.react.uimanager.ViewManager> newRN30BothNativeModuleAndViewManager
            (ReactApplicationContext reactApplicationContext) {
        // Holds the same three components as the current-runtime list. The rn30 SplashViewManager,
        // unlike its current counterpart, is constructed with the context.
        return ArraysAsRN30ViewManagers(
                new com.obdetro.react.rn30.picker.timepicker.ReactTimePickerManager(reactApplicationContext),
                new com.obdetro.react.rn30.hywebview.HyWebViewManager(reactApplicationContext),
                new com.obdetro.react.rn30.splashview.SplashViewManager(reactApplicationContext)
                );
    }

}
