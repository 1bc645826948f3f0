/*
 * Bridges Android input devices to React Native JavaScript. It lists devices on request, sends
 * onInputDeviceChanged events when devices connect or disconnect, forwards key events from chosen
 * devices as onKeyEvent events, and injects synthetic key presses. Key forwarding is counted per
 * device descriptor in mRegisteredDevices, and each start call must be matched by a stop call
 * before that descriptor's listener is removed from RNXActivity. initialize registers the device
 * listener, and onCatalystInstanceDestroy unregisters it along with every key listener still held.
 */
package com.obdetro.react.modules.inputdevice;

import android.app.Instrumentation;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.obdetro.react.activity.DispatchKeyEventHandler;
import com.obdetro.react.activity.RNXActivity;
import com.obdetro.react.utils.EventUtils;
import com.evsafen.sdk.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InputDeviceModule extends ReactContextBaseJavaModule {

    /**
     * These are the modes for startReceiveDateFromDevice. Any other string, including null,
     * selects the raw listener but is stored as given.
     */
    public static final String MODE_RAW = "raw";
    public static final String MODE_SEQUENCE = "sequence";
    public static final String MODE_SIMPLIFY = "simplify";
    /**
     * key 是descriptor
     */
    private Map<String, ListenerData> mRegisteredDevices;

    private String TAG = "InputDeviceModule";
    private InputManager mInputManager;
    /**
     * An added device that can no longer be looked up sends no event. A removed device cannot be
     * looked up, so its event carries only the id. Change callbacks are ignored.
     */
    private InputManager.InputDeviceListener mInputDeviceListener = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int deviceId) {
            WritableMap writableMap = createInputDeviceWritableMap(deviceId);
            if (writableMap == null) return;
            writableMap.putBoolean("connected", true);
            Log.e("onInputDeviceAdded", "onInputDeviceAdded" + deviceId);
            EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext()
                .getProjectId(), "onInputDeviceChanged", writableMap);
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            WritableMap writableMap = Arguments.createMap();
            writableMap.putString("id", "" + deviceId);
            writableMap.putBoolean("connected", false);
            EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext()
                .getProjectId(), "onInputDeviceChanged", writableMap);
            Log.e(TAG, "onInputDeviceRemoved: " + deviceId);
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
        }
    };
    private Instrumentation instrumentation;
    private HandlerThread handlerThread;
    private Handler mHandler;

    /**
     * The Instrumentation thread starts here and keeps running for the module's lifetime; its
     * looper backs mHandler for simulateKeyCode.
     */
    public InputDeviceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mInputManager = (InputManager)reactContext.getSystemService(Context.INPUT_SERVICE);

        instrumentation = new Instrumentation();
        handlerThread = new HandlerThread("Instrumentation");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

    }

    @ReactMethod
    public void getInputDevices(Promise promise) {
        int[] deviceIds = InputDevice.getDeviceIds();
        // Rejects with NO_INPUT_DEVICE when no ids are returned. Otherwise each device becomes a
        // map with name, id and descriptor as strings.
        if (deviceIds == null || deviceIds.length == 0) {
            promise.reject("NO_INPUT_DEVICE", "Cannot find any device");
        } else {
            WritableArray writableArray = Arguments.createArray();
            for (int deviceId : deviceIds) {
                WritableMap writableMap = createInputDeviceWritableMap(deviceId);
                Log.v(TAG, "getInputDevices: " + deviceId);
                writableArray.pushMap(writableMap);
            }
            promise.resolve(writableArray);
        }
    }

    @ReactMethod
    public void startReceiveDateFromDevice(String descriptor, String mode) {
        // A second start for the same descriptor with the same mode only raises the count, and a
        // different mode throws. Modes are compared as raw strings, so a descriptor started with
        // an unknown mode such as "foo" uses the raw listener, yet a later call with "raw" still
        // throws.
        if (mRegisteredDevices == null) {
            mRegisteredDevices = new HashMap<>(4);
        }
        ListenerData listenerData = mRegisteredDevices.get(descriptor);
        if (listenerData != null) {
            // Null-safe string equality: two null modes match, while null against non-null does
            // not.
            if (listenerData.mode == null ? mode != null : !listenerData.mode.equals(mode)) {
                throw new IllegalArgumentException(
                        "不支持对同样的descriptor设置不同的mode，已存在mode:" + listenerData.mode + "新设置mode:" + mode);

            } else {
                listenerData.count++;
            }
        } else {
            // The three listeners are single module-wide objects, so every descriptor in one mode
            // shares the same instance, and each event names its own device.
            DispatchKeyEventHandler.OnKeyEventListener onKeyEventListener;
            if (MODE_SIMPLIFY.equals(mode)) {
                onKeyEventListener = mSimplifyKeyEventListener;
            } else if (MODE_SEQUENCE.equals(mode)) {
                onKeyEventListener = mSequenceKeyEventListener;
            } else {
                onKeyEventListener = mRawKeyEventListener;
            }
            ListenerData listener = new ListenerData(onKeyEventListener, mode);
            mRegisteredDevices.put(descriptor, listener);
            RNXActivity.addOnKeyEventListeners(descriptor, listener.listener);
        }

        Log.v(TAG, "startReceiveDateFromDevice: " + descriptor + "mode " + mode);
    }

    @ReactMethod
    public void stopReceiveDateFromDevice(String descriptor) {
        // Calls for an unknown descriptor, or before any start, only log. Example: two starts then
        // one stop leave count 1 and the listener registered; a second stop drops the count to 0,
        // unregisters the listener and removes the entry.
        if (mRegisteredDevices == null) {
            Log.v(TAG, "stopReceiveDateFromDevice: " + descriptor + "失败，还没有执行startReceiveDateFromDevice方法");
            return;
        }
        ListenerData listener = mRegisteredDevices.get(descriptor);
        if (listener == null) {
            Log.v(TAG, "stopReceiveDateFromDevice: " + descriptor + "失败，还没有执行startReceiveDateFromDevice方法");
            return;
        }
        --listener.count;
        if (listener.count <= 0) {
            RNXActivity.removeOnKeyEventListeners(descriptor, listener.listener);
            mRegisteredDevices.remove(descriptor);
        }
        Log.v(TAG, "stopReceiveDateFromDevice: " + descriptor);
    }

    @Override
    public void initialize() {
        // Device callbacks are delivered on the main thread's looper.
        mInputManager.registerInputDeviceListener(mInputDeviceListener, new Handler(Looper.getMainLooper()));
        Log.e(TAG, "onReactInitialized: ");
    }

    @Override
    public void onCatalystInstanceDestroy() {
        mInputManager.unregisterInputDeviceListener(mInputDeviceListener);
        // Every remaining key listener is removed, whatever its count.
        if (mRegisteredDevices != null) {
            Set<Map.Entry<String, ListenerData>> entries = mRegisteredDevices.entrySet();
            for (Map.Entry<String, ListenerData> entry : entries) {
                RNXActivity.removeOnKeyEventListeners(entry.getKey(), entry.getValue().listener);
            }
        }
        Log.e(TAG, "onCatalystInstanceDestroy: ");
    }

    private WritableMap createInputDeviceWritableMap(int deviceId) {
        // Returns null when the id no longer maps to a device. Values are built by string
        // concatenation, so a null name or descriptor becomes the text "null" and the int id
        // becomes its decimal string.
        InputDevice inputDevice = InputDevice.getDevice(deviceId);
        if (inputDevice == null) return null;
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("name", "" + inputDevice.getName());
        writableMap.putString("id", "" + inputDevice.getId());
        writableMap.putString("descriptor", "" + inputDevice.getDescriptor());
        Log.v(TAG, "createInputDeviceWritableMap: name :" + inputDevice.getName() + " id" +
            inputDevice.getId() + "descriptor " + inputDevice.getDescriptor());
        return writableMap;
    }

    /**
     * Sends one character for each key-down of a text key. Key-up and other actions send nothing
     * but still return true, while an unknown device returns false.
     */
    private DispatchKeyEventHandler.OnKeyEventListener mSimplifyKeyEventListener =
        new DispatchKeyEventHandler.OnKeyEventListener() {
            @Override
            public boolean onKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WritableMap writableMap = createInputDeviceWritableMap(event.getDeviceId());
                    if (writableMap == null) return false;
                    char unicodeChar;
                    int keyCode = event.getKeyCode();
                    // Numpad digits map by their offset from NUMPAD_0; for example, NUMPAD_7 gives
                    // 7 + '0' = '7'. Backspace becomes '\b' and forward delete becomes the DEL
                    // control character.
                    if (KeyEvent.KEYCODE_NUMPAD_0 <= keyCode && KeyEvent.KEYCODE_NUMPAD_9 >= keyCode) {
                        unicodeChar = (char)(keyCode - KeyEvent.KEYCODE_NUMPAD_0 + '0');
                    } else if (keyCode == KeyEvent.KEYCODE_NUMPAD_DOT) {
                        unicodeChar = '.';
                    } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                        unicodeChar = '\b';
                    } else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                        unicodeChar = '\u007f';
                    } else {
                        // For keys with no character getUnicodeChar returns 0, giving a string
                        // holding U+0000. The character is sent only when isTextKeyCode accepts
                        // the key code.
                        unicodeChar = (char)event.getUnicodeChar();
                    }
                    writableMap.putString("data", String.valueOf(unicodeChar));
                    if (isTextKeyCode(keyCode)) {
                        Log.v(TAG,
                                "OnSimplifyKeyEventListener: keycode=" + keyCode + " map： " + ((WritableNativeMap)writableMap).toHashMap().toString());
                        EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext()
                            .getProjectId(), "onKeyEvent", writableMap);
                    }
                }
                return true;
            }
        };
    /**
     * Sends the key code and modifier flags for each key-down, leaving character mapping to
     * JavaScript. isLongPressed comes from KeyEvent.isLongPress.
     */
    private DispatchKeyEventHandler.OnKeyEventListener mSequenceKeyEventListener =
        new DispatchKeyEventHandler.OnKeyEventListener() {
            @Override
            public boolean onKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WritableMap writableMap = createInputDeviceWritableMap(event.getDeviceId());
                    if (writableMap == null) return false;
                    writableMap.putBoolean("isShiftPressed", event.isShiftPressed());
                    writableMap.putBoolean("isCtrlPressed", event.isCtrlPressed());
                    writableMap.putBoolean("isAltPressed", event.isAltPressed());
                    writableMap.putBoolean("isLongPressed", event.isLongPress());
                    writableMap.putBoolean("isFunctionPressed", event.isFunctionPressed());
                    writableMap.putBoolean("isMetaPressed", event.isMetaPressed());
                    writableMap.putInt("keyCode", event.getKeyCode());
                    EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext()
                        .getProjectId(), "onKeyEvent", writableMap);
                }
                return true;
            }
        };

    /**
     * Forwards every action, down, up or otherwise, with its numeric action and key code, so
     * JavaScript sees both halves of each press.
     */
    private DispatchKeyEventHandler.OnKeyEventListener mRawKeyEventListener =
        new DispatchKeyEventHandler.OnKeyEventListener() {
            @Override
            public boolean onKeyEvent(KeyEvent event) {
                WritableMap writableMap = createInputDeviceWritableMap(event.getDeviceId());
                if (writableMap == null) return false;
                writableMap.putInt("action", event.getAction());
                writableMap.putInt("keyCode", event.getKeyCode());
                EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext()
                    .getProjectId(), "onKeyEvent", writableMap);
                return true;
            }
        };

    @Override
    public String getName() {
        return "InputDeviceModule";
    }

    @ReactMethod public void simulateKeyCode(int keyCode, int metaState) {
        // The constructor already sets these, so the null checks rebuild one only if it has been
        // cleared.
        if (instrumentation == null) {
            instrumentation = new Instrumentation();
        }
        if (handlerThread == null) {
            handlerThread = new HandlerThread("Instrumentation");
            handlerThread.start();
        }
        if (mHandler == null) {
            mHandler = new Handler(handlerThread.getLooper());
        }
        long eventTime = SystemClock.uptimeMillis();
        // Down and up share one timestamp and a repeat count of zero, with metaState applied to
        // both, so together they form a single press.
        final KeyEvent eventDown =
            new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0, metaState);
        final KeyEvent eventUp =
            new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0, metaState);
        // sendKeySync must not run on the main thread
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // sendKeySync waits until each event is processed, so the up event is sent only
                // after the down event.
                instrumentation.sendKeySync(eventDown);
                instrumentation.sendKeySync(eventUp);
            }
        });

    }

    /**
     * Treats a key as text when its code falls in one of these ranges, which rely on the numeric
     * order of KeyEvent constants, such as A through Z, COMMA through PERIOD and the numpad block
     * from NUMPAD_0 to NUMPAD_RIGHT_PAREN. DEL and FORWARD_DEL are included, so deletion keys are
     * forwarded too.
     */
    private boolean isTextKeyCode(int keyCode) {
        return keyCode >= KeyEvent.KEYCODE_0 && KeyEvent.KEYCODE_9 >= keyCode ||
            keyCode >= KeyEvent.KEYCODE_A && KeyEvent.KEYCODE_Z >= keyCode ||
            keyCode >= KeyEvent.KEYCODE_COMMA && KeyEvent.KEYCODE_PERIOD >= keyCode ||
            keyCode >= KeyEvent.KEYCODE_TAB && KeyEvent.KEYCODE_SPACE >= keyCode ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_DEL ||
            keyCode >= KeyEvent.KEYCODE_GRAVE && KeyEvent.KEYCODE_AT >= keyCode ||
            keyCode == KeyEvent.KEYCODE_PLUS ||
            keyCode == KeyEvent.KEYCODE_FORWARD_DEL ||
            keyCode >= KeyEvent.KEYCODE_NUMPAD_0 &&
                KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN >= keyCode ||
            keyCode >= KeyEvent.KEYCODE_11 && KeyEvent.KEYCODE_12 >= keyCode;
    }

    /**
     * Holds one descriptor's registration: the listener instance passed to RNXActivity, the mode
     * string it was started with, and how many start calls are still unmatched. The count begins
     * at 1 for the first start.
     */
    private static class ListenerData {
        final DispatchKeyEventHandler.OnKeyEventListener listener;
        final String mode;
        int count;

        public ListenerData(DispatchKeyEventHandler.OnKeyEventListener listener, String mode) {
            this.listener = listener;
            this.mode = mode;
            count = 1;
        }
    }
}
