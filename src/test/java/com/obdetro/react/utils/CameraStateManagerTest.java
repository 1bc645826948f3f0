/*
 * Checks CameraStateManager's static hand-over of the camera between three scanner listeners, each
 * recording its onCameraCanUse calls by name. The expected list holds only grants; the test
 * expects no false callback to any scanner.
 */
package com.obdetro.react.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The camera goes to one scanner at a time; one that waits gets it when the holder stops. */
@RunWith(RobolectricTestRunner.class)
public class CameraStateManagerTest {

    @Test
    public void aWaitingScannerGetsTheCameraWhenTheHolderStops() {
        final List<String> calls = new ArrayList<>();
        CameraStateManager.CameraStateListener first = scanner("first", calls);
        CameraStateManager.CameraStateListener second = scanner("second", calls);
        CameraStateManager.CameraStateListener third = scanner("third", calls);

        // first gets the camera at once ("first true"), while second and third wait in turn.
        CameraStateManager.sendStartCameraRequest(first);
        CameraStateManager.sendStartCameraRequest(second);
        CameraStateManager.sendStartCameraRequest(third);
        // second stops while still waiting, so it is dropped without ever being called.
        CameraStateManager.sendStopCameraRequest(second);
        // The holder stops and the remaining waiter, third, is granted ("third true").
        CameraStateManager.sendStopCameraRequest(first);
        // A repeated stop from a scanner that no longer holds the camera adds no call.
        CameraStateManager.sendStopCameraRequest(first);
        CameraStateManager.sendStopCameraRequest(third);

        assertEquals("[first true, third true]", calls.toString());
    }

    private static CameraStateManager.CameraStateListener scanner(final String name, final List<String> calls) {
        return new CameraStateManager.CameraStateListener() {
            @Override
            public void onCameraCanUse(boolean canUse) {
                calls.add(name + " " + canUse);
            }

            @Override
            public String getBizName() {
                return name;
            }
        };
    }
}
