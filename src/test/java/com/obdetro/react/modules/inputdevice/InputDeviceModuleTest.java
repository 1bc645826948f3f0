/*
 * Registers a device named Scanner, with id 7 and descriptor scanner-1, in the shadow
 * InputManager. It then checks InputDeviceModule's device list and its key forwarding. Presses go
 * through DispatchKeyEventHandler with the host's project id and context. A forwarded key appears
 * as an onKeyEvent event carrying a descriptor. Starts are counted: after two starts one stop
 * still forwards keys, and only the second stop ends forwarding. A device listened to in raw mode
 * refuses a start in sequence mode.
 */
package com.obdetro.react.modules.inputdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.activity.DispatchKeyEventHandler;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * InputDeviceModule lists the input devices and passes the keys of a device JS listens to, as the
 * RN activity dispatches them.
 */
@RunWith(RobolectricTestRunner.class)
public class InputDeviceModuleTest {
    /**
     * A fresh host per test instance, so recorded events never cross tests.
     */
    private final ModulesTestHost host = new ModulesTestHost();

    private static void addScanner() {
        InputDevice scanner = ShadowInputDevice.makeInputDeviceNamed("Scanner");
        // Id and descriptor are set by reflection so the device is found by id 7 in press and by
        // descriptor scanner-1 in the module.
        ReflectionHelpers.setField(scanner, "mId", 7);
        ReflectionHelpers.setField(scanner, "mDescriptor", "scanner-1");
        InputManager inputManager = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
        shadowOf(inputManager).addInputDevice(scanner);
    }

    private boolean press(int keyCode) {
        // A down event with no repeat or meta state, from device id 7, the id given to the
        // scanner.
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 7, 0);
        ((ShadowInputEvent) Shadow.extract(down)).setDevice(InputDevice.getDevice(7));
        // The return value tells whether the handler consumed the key.
        return new DispatchKeyEventHandler().dispatchKeyEvent(down, ModulesTestHost.PROJECT_ID, host.context);
    }

    /**
     * Keeps only onKeyEvent events that have a descriptor key, the ones counted here as forwarded
     * device keys.
     */
    private List<ReadableMap> deviceKeys() {
        List<ReadableMap> keys = new ArrayList<>();
        for (Object event : host.events("onKeyEvent")) {
            if (((ReadableMap) event).hasKey("descriptor")) {
                keys.add((ReadableMap) event);
            }
        }
        return keys;
    }

    @Test
    public void devicesAreListedAndTheirKeysPassedWhileListenedTo() {
        addScanner();
        InputDeviceModule module = host.module(InputDeviceModule.class);
        Result devices = new Result();
        module.getInputDevices(devices);
        ReadableArray list = (ReadableArray) devices.value;
        ReadableMap scanner = null;
        for (int i = 0; i < list.size(); i++) {
            if ("scanner-1".equals(list.getMap(i).getString("descriptor"))) {
                scanner = list.getMap(i);
            }
        }
        assertEquals("Scanner", scanner.getString("name"));
        // The id is reported as the string "7".
        assertEquals("7", scanner.getString("id"));

        module.startReceiveDateFromDevice("scanner-1", "raw");
        // A second start in the same mode is accepted and must be unwound by a second stop.
        module.startReceiveDateFromDevice("scanner-1", "raw");
        // While the device is listened to, its key is consumed and forwarded.
        assertTrue(press(KeyEvent.KEYCODE_A));
        assertEquals(KeyEvent.KEYCODE_A, deviceKeys().get(0).getInt("keyCode"));
        assertEquals(KeyEvent.ACTION_DOWN, deviceKeys().get(0).getInt("action"));

        module.stopReceiveDateFromDevice("scanner-1");
        press(KeyEvent.KEYCODE_B);
        // One stop after two starts keeps forwarding: B is the second device key.
        assertEquals(2, deviceKeys().size());
        module.stopReceiveDateFromDevice("scanner-1");
        press(KeyEvent.KEYCODE_C);
        // The second stop ends forwarding, so C adds nothing and the count stays 2.
        assertEquals(2, deviceKeys().size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aDeviceListenedToInOneModeRefusesAnother() {
        InputDeviceModule module = host.module(InputDeviceModule.class);
        module.startReceiveDateFromDevice("scanner-2", "raw");
        try {
            // Sequence after raw on the same descriptor throws IllegalArgumentException, which the
            // annotation expects.
            module.startReceiveDateFromDevice("scanner-2", "sequence");
        } finally {
            // Stopped in finally so the first start's listening does not outlive the test.
            module.stopReceiveDateFromDevice("scanner-2");
        }
    }
}
