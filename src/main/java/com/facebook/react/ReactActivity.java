/*
 * Hosts one React Native page inside an Android Activity. onCreate reads a ReactIniter from the
 * launching intent, builds the splash-wrapped root view through ReactRootViewFactory, and takes
 * the project's ReactInstanceManager from ReactHostRegistry, keyed by project ID. Lifecycle
 * callbacks then forward start, resume, pause, stop, back, result and intent events to that
 * manager, and emit show and hide events to JavaScript. Every key event is first reported to
 * JavaScript through EventSender. It is then offered to static listeners shared by all instances:
 * global ones, and ones keyed by input-device descriptor. When the system recreates the activity
 * from saved state, it relaunches the splash activity named in preferences instead of rebuilding
 * the page.
 */
package com.facebook.react;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.devsupport.DoubleTapReloadRecognizer;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.obdetro.kit.CommandQueue;
import com.obdetro.react.init.ReactHostRegistry;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.ReactRootViewFactory;
import com.obdetro.react.utils.EventSender;
import com.obdetro.react.views.splashview.SplashViewManger;
import com.umeng.socialize.UMShareAPI;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.event.EventBus;
import com.evsafen.sdk.event.ReactPageEvent;
import com.evsafen.sdk.log.DebugLogger;
import com.evsafen.sdk.log.SdkInitializer;
import com.evsafen.sdk.utils.AppContext;
import com.evsafen.sdk.utils.InitMonitor;
import com.evsafen.sdk.utils.LogUtil;
import com.evsafen.sdk.utils.PermissionDispatcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Base Activity for React Native applications.
 */
public abstract class ReactActivity extends Activity implements DefaultHardwareBackBtnHandler, PermissionAwareActivity {

  /**
   * Key codes whose repeated ACTION_DOWN is still forwarded by dispatchToRN while the key is held;
   * other keys forward one DOWN per press. For example, holding L1 sends every repeat, while
   * holding A sends a single DOWN until its UP.
   */
  public static final int[] SCAN_CODE_KEYS = {KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R1};

  protected ReactRootView createRootView() {
    return new ReactRootView(this);
  }

  /**
   * Get the {@link ReactNativeHost} registered for this activity's project, looked up lazily.
   */
  protected ReactNativeHost getReactNativeHost() {
    // The result is cached after the first non-null lookup; the key is mProjectID, which onCreate
    // sets from the ReactIniter.
    if (mReactNativeHost == null) {
      mReactNativeHost = ReactHostRegistry.getInstance().getReactNativeHost(mProjectID);
    }
    return mReactNativeHost;
  }

  /**
   * Get whether developer support of this ReactActivity should be enabled or not. By default,
   * returns {@link ReactNativeHost#getUseDeveloperSupport} of this activity's host. Override
   * this to manually control developer support based on this ReactActivity.
   */
  protected boolean getUseDeveloperSupport() {
    // Uses the same lazy lookup as getReactNativeHost, then reads that host's developer-support
    // flag.
    if (mReactNativeHost == null) {
      mReactNativeHost = ReactHostRegistry.getInstance().getReactNativeHost(mProjectID);
    }
    return mReactNativeHost.getUseDeveloperSupport();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Closes the start-activity timing step and opens the React-create step, which onResume
    // closes, so startup time is measured across both.
    InitMonitor.getInstance().endStep(InitMonitor.Step.START_ACTIVITY);
    InitMonitor.getInstance().startStep(InitMonitor.Step.REACT_CREATE);
    super.onCreate(savedInstanceState);

    // Runs before content is set, so views are created with the reset configuration.
    keepFontSize();
    // From Lollipop on, content is laid out behind the status bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      View decorView = getWindow().getDecorView();
      int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      decorView.setSystemUiVisibility(uiOptions);
    }
    // The window resizes when the soft keyboard shows, so focused inputs are not covered.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    //如果activity恢复时还原
    if (savedInstanceState != null) {
        // A restored activity does not rebuild the React page; recoverReactContext relaunches the
        // splash activity and finishes this one, so the fields set in the else branch stay unset.
        recoverReactContext(savedInstanceState);
    } else {
      // The launcher must put a serializable ReactIniter under this key; it supplies the project
      // ID, component name and launch image.
      reactIniter = (ReactIniter) this.getIntent().getExtras().getSerializable("INTENT_REACT_INITER");
      int launchImageId = reactIniter.launchImageId;
      mReactRootView = ReactRootViewFactory.getInstance().createRootView(reactIniter);
      mProjectID = reactIniter.projectID;
      mMainComponentName = reactIniter.componentName;

      // The instance manager comes from the registry per project rather than being created here;
      // the lifecycle methods below forward to it.
      mReactInstanceManager = ReactHostRegistry.getInstance().getReactInstanceManager(mProjectID);

      if (mReactRootView != null) {
        setContentView(mReactRootView);
        // A positive launch image ID means a splash is showing, so the project's SplashViewManger
        // native module is told to finish its animation; this requires the project's React context
        // to already exist.
        if (launchImageId > 0) {
          SplashViewManger manger = ReactHostRegistry.getInstance().getReactInstanceManager(mProjectID).getCurrentReactContext().getNativeModule(SplashViewManger.class);
          manger.finishAnimation();
        }
      }

      mDoubleTapReloadRecognizer = new DoubleTapReloadRecognizer();
      // The permission listener list is created only on this path, which requestPermissions and
      // onRequestPermissionsResult rely on.
      mPermissionListeners = new ArrayList<>();

      SdkInitializer sdkInitializer = SdkInitializer.getInstance(getApplicationContext());
      sdkInitializer.init();

      // Announces the new page, with the initer that built it, to subscribers of the event bus.
      EventBus.getInstance().post(new ReactPageEvent(CommandQueue.REACT_CREATE_EVENT, reactIniter));
    }



  }

  /**
   * 保持字体大小不变
   */
  private void keepFontSize() {
    // Applies a default Configuration, whose font scale is 1, to the activity's resources so the
    // user's system font size does not scale the layout.
    Resources res = getResources();
    Configuration config = new Configuration();
    config.setToDefaults();
    res.updateConfiguration(config, res.getDisplayMetrics());
  }

  private void recoverReactContext(Bundle savedInstanceState) {
    // The splash activity's class name is read from default shared preferences; if it is absent or
    // cannot be loaded, the exception is logged and the activity still finishes.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String classRoot = prefs.getString("SPLASH_ACTIVITY_KEY", null);
    try {
      Class activity = Class.forName(classRoot);
      startActivity(new Intent(ReactActivity.this, activity));
      DebugLogger.getInstance(AppContext.getInstance()).info("backToReactVC: recoverReactContext()");
      // Zero transition animations make the relaunch look immediate.
      this.overridePendingTransition(0, 0);
    } catch (Exception e) {
      DebugLogger.getInstance(ReactActivity.this).error("recoverReactContextError", e.toString());
    }
    // Runs whether or not the relaunch succeeded, so a restored instance never stays on screen.
    finish();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(HYBRID_ID, mProjectID);
    outState.putString(MAIN_COMPONENT_NAME, mMainComponentName);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Null on the restore path, where no page is built; the same check guards onResume, onStart
    // and onStop.
    if (mReactInstanceManager != null) {
      mReactInstanceManager.onHostPause();
    }

  }

  @Override
  protected void onResume() {
    super.onResume();

    if (mReactInstanceManager != null) {
      mReactInstanceManager.onHostResume(this);
    }

    // Closes the React-create step opened in onCreate.
    InitMonitor.getInstance().endStep(InitMonitor.Step.REACT_CREATE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Releases the sharing SDK's hold on this activity before the React tree is unmounted.
    UMShareAPI.get(this).release();

    if (mReactRootView != null) {
      // Unmounts the inner ReactRootView from the wrapper; the registry-provided instance manager
      // is not destroyed here.
      mReactRootView.getReactRootView().unmountReactApplication();
      mReactRootView = null;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The sharing SDK receives every result first; React receives it only when the project's host
    // has an instance.
    UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

    ReactNativeHost reactNativeHost = getReactNativeHost();
    if (reactNativeHost != null && reactNativeHost.hasInstance()) {
      reactNativeHost.getReactInstanceManager().onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    ReactNativeHost reactNativeHost = getReactNativeHost();
    if (reactNativeHost != null && reactNativeHost.hasInstance()) {
      // With a live instance, JavaScript decides; if JavaScript does not handle back, React calls
      // invokeDefaultOnBackPressed below.
      reactNativeHost.getReactInstanceManager().onBackPressed();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    // Calls the platform's default back behavior directly, bypassing the override above.
    super.onBackPressed();
  }

  @Override
  public void onNewIntent(Intent intent) {
    ReactNativeHost reactNativeHost = getReactNativeHost();
    if (reactNativeHost != null && reactNativeHost.hasInstance()) {
      reactNativeHost.getReactInstanceManager().onNewIntent(intent);
    } else {
      super.onNewIntent(intent);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    // The listener is registered before the system request, so it is already in the list when the
    // result arrives; a listener already present is not added twice.
    addPermissionListener(listener);
    requestPermissions(permissions, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    synchronized (this) {
      // The dispatcher sees every result before the registered listeners do. A listener that
      // returns true is removed, and one that returns false stays for later requests.
      PermissionDispatcher.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
      // iterate over a copy, listeners may be removed inside the loop
      for (PermissionListener listener : new ArrayList<>(mPermissionListeners)) {
        if (listener != null && listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
          removePermissionListener(listener);
        }
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    if (mReactInstanceManager != null) {
      mReactInstanceManager.onHostStart(this);
    }

    DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter = getDeviceEventEmitter();
    if (deviceEventEmitter != null) {
      // Tells JavaScript the page became visible, with host info for this class and project; this
      // is skipped while no React context exists.
      deviceEventEmitter.emit("rnx_internal_onShow", ReactHostRegistry.getInstance().getHostInfo(getClass(), mProjectID));
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (mReactInstanceManager != null) {
      mReactInstanceManager.onHostStop();
    }

    DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter = getDeviceEventEmitter();
    if (deviceEventEmitter != null) {
      // Tells JavaScript the page is hidden; skipped under the same conditions as in onStart.
      deviceEventEmitter.emit("rnx_internal_onHide", ReactHostRegistry.getInstance().getHostInfo(getClass(), mProjectID));
    }
  }

  /**
   * Returns null when there is no instance manager or it has no current context yet, so callers
   * skip emitting.
   */
  private DeviceEventManagerModule.RCTDeviceEventEmitter getDeviceEventEmitter() {
    if (mReactInstanceManager != null) {
      ReactContext reactContext = mReactInstanceManager.getCurrentReactContext();
      if (reactContext != null) {
        return reactContext.getCatalystInstance().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      }
    }

    return null;
  }

  public String getProjectID() {
    return mProjectID;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public ReactRootView getRootView() {
    // Valid only while the wrapper exists; it is null on the restore path and after onDestroy.
    return mReactRootView.getReactRootView();
  }

  private void addPermissionListener(PermissionListener listener) {
    synchronized (this) {
      if (!mPermissionListeners.contains(listener)) {
        mPermissionListeners.add(listener);
      }
    }
  }

  private void removePermissionListener(PermissionListener listener) {
    synchronized (this) {
      mPermissionListeners.remove(listener);
    }
  }

  private DoubleTapReloadRecognizer mDoubleTapReloadRecognizer;
  private ReactNativeHost mReactNativeHost;
  /**
   * Wrapper holding the splash image and the ReactRootView; cleared in onDestroy.
   */
  @Nullable
  private ReactRootViewWithSplash mReactRootView;
  @Nullable
  private ReactInstanceManager mReactInstanceManager;
  private boolean mDoRefresh = false;
  private String mProjectID;
  private String mMainComponentName;
  private List<PermissionListener> mPermissionListeners;
  private ReactIniter reactIniter;


  /**
   * Key codes, as strings, currently held down across all ReactActivity instances; dispatchToRN
   * adds a code on DOWN and removes it on UP.
   */
  private static List<String> keyEventList = Collections.synchronizedList(new ArrayList<String>());

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Every event is reported to JavaScript first, whatever the listeners below decide.
    dispatchToRN(event);
    InputDevice device = event.getDevice();
    // Key logging runs only outside product builds.
    if (!GlobalEnv.isProduct()) {
      printKeyEventLog(event);
    }
    boolean isConsumed = false;
    // Each global listener sees the event, and isConsumed keeps the answer of the last one in the
    // list.
    if (sOnAllKeyEventListeners != null && !sOnAllKeyEventListeners.isEmpty()) {
      for (OnKeyEventListener listener : sOnAllKeyEventListeners) {
        isConsumed = listener.onKeyEvent(event);
      }
    }

    // Events without an input device skip device listeners and go to normal dispatch, whatever the
    // global listeners returned.
    if (device == null) {
      return super.dispatchKeyEvent(event);
    }

    // Device listeners are looked up by InputDevice descriptor, the same string passed to
    // addOnKeyEventListeners; a matching listener's answer replaces the global result.
    String devStr = device.getDescriptor();
    if (sOnKeyEventListeners != null && !sOnKeyEventListeners.isEmpty()) {
      OnKeyEventListener onKeyEventListener = sOnKeyEventListeners.get(devStr);
      Log.e("ReactActivity", "dispatchKeyEvent: descriptor" + devStr + " onKeyEventListener： " + onKeyEventListener + " kecode :" + event.getKeyCode() + "type :" + event.getAction() + " RNActivity " + this);
      if (onKeyEventListener != null) {
        isConsumed = onKeyEventListener.onKeyEvent(event);
      }
    }
    // A consumed event stops here; otherwise normal dispatch runs and delivers onKeyDown and
    // onKeyUp.
    return isConsumed ? true : super.dispatchKeyEvent(event);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    int orientation;
    // Portrait and landscape pass through unchanged; any other value, such as undefined or square,
    // becomes -1.
    switch (newConfig.orientation) {
      case Configuration.ORIENTATION_PORTRAIT:
        orientation = Configuration.ORIENTATION_PORTRAIT;
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        orientation = Configuration.ORIENTATION_LANDSCAPE;
        break;
      default:
        orientation = -1;
    }

    WritableMap params = Arguments.createMap();
    params.putInt("orientation", orientation);
    // This project's JavaScript receives deviceOritationUpdate with orientation 1 for portrait, 2
    // for landscape, or -1.
    EventSender.send(this, getProjectID(), "deviceOritationUpdate", params);
  }


  /**
   * Callback for raw key events; returning true marks the event consumed, so dispatchKeyEvent does
   * not pass it on.
   */
  public interface OnKeyEventListener {
    boolean onKeyEvent(KeyEvent event);
  }

  public static final String KEY_EVENT_CODE = "code";
  public static final String KEY_EVENT_ACTION = "action";
  public static final String HYBRID_ID = "react_native_hybrid_id";
  public static final String MAIN_COMPONENT_NAME = "react_native_main_component_name";
  public static final String LAUNCH_IMAGE_SOURCE_ID = "rnx_launch_image_source_id";
  /**
   * Global switch whose value becomes dispatchToRN's result for every forwarded event.
   */
  public static boolean isRNInterceptKeyEvent = false;
  private static final String EVENT_NAME = "onKeyEvent";


  /**
   * Static, so these listeners are shared by every ReactActivity and outlive any one of them; each
   * container is created on its first add.
   */
  private static Map<String, OnKeyEventListener> sOnKeyEventListeners;
  private static List<OnKeyEventListener> sOnAllKeyEventListeners;

  /**
   * Only DOWN and UP are named; ACTION_MULTIPLE maps to UNKNOWN_EVENT.
   */
  private String getKeyEventActionString(int type) {
    switch (type) {
      case KeyEvent.ACTION_DOWN:
        return "ACTION_DOWN";
      case KeyEvent.ACTION_UP:
        return "ACTION_UP";
      default:
        return "UNKNOWN_EVENT";
    }
  }

  private boolean dispatchToRN(KeyEvent keyEvent) {
    boolean isConsumed = false;
    // List membership is what detects a held key: a code is added on DOWN and removed on UP, so a
    // second DOWN before the UP finds it. For example, pressing A sends DOWN and records A; an
    // auto-repeat DOWN finds A and is skipped; the UP removes A and is sent.
    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && (keyEventList.contains("" + keyEvent.getKeyCode())) && !isTargetKey(keyEvent.getKeyCode())) {
      // a repeated ACTION_DOWN of a held key is not forwarded
    } else {
      if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
        keyEventList.remove("" + keyEvent.getKeyCode());
      } else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
        keyEventList.add("" + keyEvent.getKeyCode());
      }
      Bundle bundle = new Bundle();
      bundle.putString(KEY_EVENT_CODE, "" + keyEvent.getKeyCode());
      bundle.putString(KEY_EVENT_ACTION, getKeyEventActionString(keyEvent.getAction()));
      WritableMap writableMap = Arguments.fromBundle(bundle);
      // Sends code and action as strings, for example code "19" and action "ACTION_DOWN" for
      // DPAD_UP, to this project's onKeyEvent listeners in JavaScript.
      EventSender.send(this, getProjectID(), EVENT_NAME, writableMap, false);
      isConsumed = isRNInterceptKeyEvent;
    }
    return isConsumed;
  }

  /**
   * Linear scan over the three codes in SCAN_CODE_KEYS.
   */
  private boolean isTargetKey(int keyCode) {
    boolean isTargetKey = false;
    for (int key : SCAN_CODE_KEYS) {
      if (key == keyCode) {
        isTargetKey = true;
        break;
      }
    }
    return isTargetKey;
  }

  private void printKeyEventLog(KeyEvent event) {
    StringBuilder sb = new StringBuilder();
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      sb.append("DOWN\t");
    } else if (event.getAction() == KeyEvent.ACTION_UP) {
      sb.append("UP\t\t");
    }

    // Tabs keep DOWN and UP entries aligned; the key name comes from the reflection in
    // getKeycodeName.
    sb.append(getKeycodeName(event.getKeyCode())).append("  ");

    InputDevice device = event.getDevice();
    if (device != null) {
      sb.append("name=").append(device.getName());
    }
    LogUtil.e("USBTest", sb.toString());
  }

  /**
   * Finds the KeyEvent constant name by scanning its int fields whose names start with KEYCODE.
   * For example, 19 gives KEYCODE_DPAD_UP, and a code with no matching field gives an empty
   * string.
   */
  public String getKeycodeName(int keycode) {
    try {
      for (Field field : KeyEvent.class.getDeclaredFields()) {
        if (field.getType() == int.class && field.getName().startsWith("KEYCODE") && field.getInt(null) == keycode) {
          return field.getName();
        }
      }
    } catch (IllegalAccessException e) {
      LogUtil.e("KeyCode", "", e);
    }
    return "";
  }

  private static final String REDBOX_PERMISSION_MESSAGE =
      "Overlay permissions needs to be granted in order for react native apps to run in dev mode";

  /**
   * Replaces any listener already registered for the same device descriptor; the whole map is
   * logged after each change.
   */
  public static void addOnKeyEventListeners(String deviceId, OnKeyEventListener onKeyEventListener) {
    if (sOnKeyEventListeners == null) {
      sOnKeyEventListeners = new HashMap<>();
    }

    sOnKeyEventListeners.put(deviceId, onKeyEventListener);
    Log.e("ReactActivity", "addOnKeyEventListeners: " + transMapToString(sOnKeyEventListeners));
  }

  /**
   * Global listeners are appended without a duplicate check, so a listener added twice is called
   * twice per event.
   */
  public static void addOnKeyEventListeners(OnKeyEventListener onKeyEventListener) {
    if (sOnAllKeyEventListeners == null) {
      sOnAllKeyEventListeners = new ArrayList<>();
    }

    sOnAllKeyEventListeners.add(onKeyEventListener);
  }

  /**
   * Does nothing until a device listener has been added.
   */
  public static void removeOnKeyEventListeners(String deviceId) {
    if (sOnKeyEventListeners != null) {
      sOnKeyEventListeners.remove(deviceId);
      Log.e("ReactActivity", "removeOnKeyEventListeners: " + transMapToString(sOnKeyEventListeners));
    }
  }

  /**
   * Joins entries as key'value, separated by ^, and writes a null value as empty. For example,
   * a→L1 and b→null give a'L1^b', in the map's iteration order.
   */
  public static String transMapToString(Map map){
    Map.Entry entry;
    StringBuffer sb = new StringBuffer();
    for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
      entry = (Map.Entry) iterator.next();
      sb.append(entry.getKey().toString()).append( "'" ).append(null == entry.getValue() ? "" :
              entry.getValue().toString()).append (iterator.hasNext() ? "^" : "");
    }
    return sb.toString();
  }
}
