/*
 * Checks BTSLocationModule, obtained from MapsTestHost, reading the serving GSM cell set on
 * Robolectric's telephony shadow. The LAC and cell id come back in a "data" map under type "gsm",
 * and the promise rejects while the permissions are incomplete. A new MapsTestHost is made for
 * each test and closed after it.
 */
package com.obdetro.react.modules.roughlocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.bdmap.MapsTestHost;
import com.obdetro.react.bdmap.MapsTestHost.Answer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** RNXBTSLocationManager as BDMapPackage registers it: the serving cell of the phone. */
@RunWith(RobolectricTestRunner.class)
public class BTSLocationModuleTest {

    private Application app;
    private MapsTestHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new MapsTestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void theGsmCellIsResolvedAndAMissingPermissionRejects() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        GsmCellLocation cell = new GsmCellLocation();
        // setLacAndCid takes the LAC first, so 4101 is expected under "lac" and 27340 under "cid".
        cell.setLacAndCid(4101, 27340);
        phone.setCellLocation(cell);
        BTSLocationModule module = host.module("RNXBTSLocationManager");

        // Coarse location alone is not enough: with only this grant the call rejects with code
        // "1".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Answer denied = new Answer();
        module.getBTSLocationInfo(denied.promise);
        assertEquals("1", denied.code);

        // These grants add to the coarse one, and with them the promise resolves before
        // getBTSLocationInfo returns, since answer.value is read at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Answer answer = new Answer();
        module.getBTSLocationInfo(answer.promise);
        ReadableMap result = (ReadableMap) answer.value;
        assertEquals("gsm", result.getString("type"));
        assertEquals(27340, result.getMap("data").getInt("cid"));
        assertEquals(4101, result.getMap("data").getInt("lac"));
    }
}
