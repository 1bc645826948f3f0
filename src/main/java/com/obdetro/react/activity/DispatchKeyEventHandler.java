/*
 * Fans out hardware key events from an activity. Each event is first reported to React Native as
 * an onKeyEvent event for the given project, and is logged by name outside product builds. It is
 * then offered to every global listener, and last to the listeners registered under the event's
 * input device descriptor. Both listener registries are static, created lazily and guarded by
 * their own lock objects, so registration is serialised with dispatch. keyEventList records which
 * key codes are held down, so auto-repeat presses are not re-sent to React Native, except for the
 * scan keys.
 */
package com.obdetro.react.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.facebook.react.bridge.Arguments;
import com.obdetro.react.utils.EventUtils;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * RNActivity里面处理keyEvent的Adapter
 */
public final class DispatchKeyEventHandler {

    /**
     * These are the bundle keys of the payload sent to React Native: the key code as a decimal
     * string, and the label from getKeyEventActionString.
     */
    public final static String KEY_EVENT_CODE = "code";
    public final static String KEY_EVENT_ACTION = "action";


    private final static String EVENT_NAME = "onKeyEvent";

    /**
     * 扫码按键的数组
     */
    public static final int[] SCAN_CODE_KEYS = {102, 104, 103};

    /**
     * 在RN中扫码时通知拦截事件
     */
    public static boolean isRNInterceptKeyEvent = false;

    /**
     * 注册 扫码等按键事件
     */
    public interface OnKeyEventListener {

        /**
         * 按键事件
         *
         * @param event the event
         * @return if dispatch it ,return true, else return false always.
         */
        boolean onKeyEvent(KeyEvent event);
    }

    /**
     * Maps a device descriptor to its listeners. It stays null until the first registration, and a
     * list emptied by removal stays in the map.
     */
    private static Map<String, List<OnKeyEventListener>> sOnKeyEventListeners;

    private static byte[] sOnKeyEventListenersLock = new byte[]{};

    /**
     * Holds the key codes, as strings, that have gone down but not yet come up. dispatchToRN reads
     * and updates it to drop repeated downs.
     */
    private static List<String> keyEventList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Builds a log string of entries written as key'value and joined by ^, with null values
     * written as empty. For example, a map of a to x and b to null gives a'x^b', and an empty map
     * gives an empty string.
     */
    public static String transMapToString(Map map) {
        java.util.Map.Entry entry;
        StringBuffer sb = new StringBuffer();
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
            entry = (java.util.Map.Entry) iterator.next();
            sb.append(entry.getKey().toString()).append("'").append(null == entry.getValue() ? "" :
                    entry.getValue().toString()).append(iterator.hasNext() ? "^" : "");
        }
        return sb.toString();
    }


    /**
     * Global listeners get every key event from every device. The list is created on the first add
     * and accepts the same listener more than once.
     */
    public static void addOnKeyEventListeners(OnKeyEventListener onKeyEventListener) {
        synchronized (sOnAllKeyEventListenersLock) {
            if (sOnAllKeyEventListeners == null) {
                sOnAllKeyEventListeners = new ArrayList<>();
            }
            sOnAllKeyEventListeners.add(onKeyEventListener);
        }
    }

    public static void removeOnKeyEventListeners(OnKeyEventListener onKeyEventListener) {
        synchronized (sOnAllKeyEventListenersLock) {
            if (sOnAllKeyEventListeners != null) {
                sOnAllKeyEventListeners.remove(onKeyEventListener);
            }
        }
    }

    /**
     * The descriptor must match InputDevice.getDescriptor of the device whose events should reach
     * this listener. A list is created for it on first use, and the whole registry is logged after
     * each change.
     */
    public static void addOnKeyEventListeners(String descript, OnKeyEventListener onKeyEventListener) {
        synchronized (sOnKeyEventListenersLock) {
            if (sOnKeyEventListeners == null) {
                sOnKeyEventListeners = new HashMap<>();
            }
            List<OnKeyEventListener> onKeyEventListeners =
                    sOnKeyEventListeners.get(descript);
            if (onKeyEventListeners == null) {
                onKeyEventListeners = new ArrayList<>();
                sOnKeyEventListeners.put(descript, onKeyEventListeners);
            }
            onKeyEventListeners.add(onKeyEventListener);
            Log.v("ReactActivity", "addOnKeyEventListeners: " + transMapToString(sOnKeyEventListeners));
        }


    }

    /**
     * Does nothing when the map or the descriptor's list is missing, and leaves an empty list in
     * place rather than removing the key.
     */
    public static void removeOnKeyEventListeners(String descript, OnKeyEventListener onKeyEventListener) {
        synchronized (sOnKeyEventListenersLock) {
            if (sOnKeyEventListeners == null) {
                return;
            }
            List<OnKeyEventListener> onKeyEventListeners =
                    sOnKeyEventListeners.get(descript);
            if (onKeyEventListeners != null) {
                onKeyEventListeners.remove(onKeyEventListener);
            }
            Log.v("ReactActivity", "removeOnKeyEventListeners: " + transMapToString(sOnKeyEventListeners));

        }


    }

    private static byte[] sOnAllKeyEventListenersLock = new byte[]{};

    private static List<OnKeyEventListener> sOnAllKeyEventListeners;

    /**
     * 系统传递过来的总事件入口，派发到所有注册接口
     */
    public boolean dispatchKeyEvent(KeyEvent event, String projectId, Context reactContext) {
        // React Native is told before any native listener and its return value is ignored, so
        // isRNInterceptKeyEvent never changes what this method returns.
        Log.v("ReactActivity", "dispatchKeyEvent: " + event.getKeyCode());
        dispatchToRN(event, projectId, reactContext);
        if (!GlobalEnv.isProduct()) {
            printKeyEventLog(event);
        }
        // the result of the last listener called decides the return value
        boolean intercepted = false;
        // Every global listener runs, even after one returns true. A listener must not add or
        // remove global listeners from its own callback: the lock is reentrant, so the list would
        // change during iteration and the loop would throw ConcurrentModificationException.
        synchronized (sOnAllKeyEventListenersLock) {
            if (sOnAllKeyEventListeners != null && !sOnAllKeyEventListeners.isEmpty()) {
                for (OnKeyEventListener listener : sOnAllKeyEventListeners) {
                    intercepted = listener.onKeyEvent(event);
                }
            }
        }
        InputDevice device = event.getDevice();
        // An event with no device returns false here and throws away whatever the global listeners
        // returned.
        if (device == null) {
            return false;
        }
        String descriptor = device.getDescriptor();
        Log.v("ReactActivity", "dispatchKeyEvent: descriptor" + descriptor);
        synchronized (sOnKeyEventListenersLock) {
            if (sOnKeyEventListeners != null && !sOnKeyEventListeners.isEmpty()) {
                List<OnKeyEventListener> onKeyEventListeners =
                        sOnKeyEventListeners.get(descriptor);
                Log.v("ReactActivity", "dispatchKeyEvent: descriptor" + descriptor + " onKeyEventListeners： " + onKeyEventListeners + " kecode :" + event.getKeyCode() + "type :" + event.getAction() + " RNActivity " + this);
                if (onKeyEventListeners != null) {
                    for (OnKeyEventListener onKeyEventListener : onKeyEventListeners) {
                        // When this descriptor has a list, its listeners override the global
                        // result; otherwise the global result is returned.
                        intercepted = onKeyEventListener.onKeyEvent(event);
                    }
                }
            }
        }

        return intercepted;
    }

    /**
     * 通知到RN
     *
     * @return true为RN拦截
     */
    private boolean dispatchToRN(KeyEvent event, String projectId, Context reactContext) {
        // Drops a repeated ACTION_DOWN for a key that is already held, unless it is a scan key.
        // Holding key 66 gives DOWN (sent and recorded), a repeat DOWN (dropped), then UP (removed
        // and sent). Holding scan key 102 sends every repeat DOWN and records it again each time.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                keyEventList.contains("" + event.getKeyCode()) && !isTargetKey(event.getKeyCode())) {
            return false;
        }
        // Actions other than down and up leave the held-key list as it is, but are still sent,
        // labelled UNKNOWN_EVENT.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            keyEventList.remove("" + event.getKeyCode());
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            keyEventList.add("" + event.getKeyCode());
        }
        Bundle bundle = new Bundle();
        bundle.putString(KEY_EVENT_CODE, "" + event.getKeyCode());
        bundle.putString(KEY_EVENT_ACTION, getKeyEventActionString(event.getAction()));
        EventUtils.sendEventByProjectId(reactContext, projectId, EVENT_NAME, Arguments.fromBundle(bundle), false);
        return isRNInterceptKeyEvent;
    }

    /**
     * Writes lines such as DOWN, a tab, then KEYCODE_ENTER and the device name. Other actions get
     * no prefix.
     */
    private void printKeyEventLog(KeyEvent event) {
        StringBuilder sb = new StringBuilder();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            sb.append("DOWN\t");
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            sb.append("UP\t\t");
        }
        sb.append(getKeycodeName(event.getKeyCode()));
        sb.append("  ");
        InputDevice device = event.getDevice();
        if (device != null) {
            sb.append("name=");
            sb.append(device.getName());
        }
        Log.v("USBTest", sb.toString());
    }

    private boolean isTargetKey(int keyCode) {
        for (int key : SCAN_CODE_KEYS) {
            if (key == keyCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses reflection on every call to search KeyEvent's declared int fields whose names start
     * with KEYCODE for one equal to keyCode. Returns an empty string when none matches. The order
     * of getDeclaredFields is unspecified, so if two constants shared a value, either name could
     * be returned.
     */
    public String getKeycodeName(int keyCode) {
        String keyName = "";
        try {
            for (Field field : KeyEvent.class.getDeclaredFields()) {
                if (field.getType() == int.class && field.getName().startsWith("KEYCODE")) {
                    if (field.getInt(null) == keyCode) {
                        keyName = field.getName();
                        break;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            Log.v("KeyCode", "", e);
        }
        return keyName;
    }

    private String getKeyEventActionString(int action) {
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            default:
                return "UNKNOWN_EVENT";
        }
    }
}
