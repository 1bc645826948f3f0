/*
 * Reads the serving cell's identifiers through TelephonyManager and settles a React Native promise
 * with a map holding "type" and "data": "cdma" with bid, nid and sid, or "gsm" with cid and lac.
 * handleData first requires both coarse location and phone-state permissions and rejects with code
 * "1" if either is missing. It rejects with code "2" when there is no cell location or when the
 * phone type does not match the location's class. getPermission names fine location, which only
 * the base class's accessInfo checks.
 */
package com.obdetro.react.modules.roughlocation;

import android.Manifest;
import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.Log;

public class BTSInfoAccessor extends BaseLocationAccesser{
    private static final String TAG = BTSInfoAccessor.class.getSimpleName();

    public BTSInfoAccessor(Context context) {
        // 3 is the infoType stored by the base class, used only when it builds a BaseLocationInfo
        // on a failed permission check.
        super(context, 3);
    }

    @Override
    protected void handleData(Promise promise) {
        // Location is checked first, so when both permissions are missing only the location
        // rejection is sent.
        if (!checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            promise.reject("1", "获取定位权限失败");
            Log.d(TAG, "获取定位权限失败");
            return;
        }
        if(!checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            promise.reject("1", "获取手机信息权限失败");
            Log.d(TAG, "获取手机信息权限失败");
            return;
        }

        TelephonyManager mTelephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cel = mTelephonyManager.getCellLocation();
        if (cel == null) {
            promise.reject("2", "获取基站定位失败");
            Log.d(TAG, "获取基站定位失败, cel为null");
            return;
        }

        // The phone type and the runtime class of cel must agree; a CDMA type with a GSM location,
        // or the reverse, falls through to the last branch.
        int phoneType = mTelephonyManager.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA && cel instanceof CdmaCellLocation) {

            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cel;
            if (cdmaCellLocation != null) {
                WritableMap map = Arguments.createMap();
                map.putString("type", "cdma");
                WritableMap data = Arguments.createMap();
                // Values are put exactly as CdmaCellLocation returns them, with no check for
                // unknown values.
                data.putInt("bid", cdmaCellLocation.getBaseStationId());
                data.putInt("nid", cdmaCellLocation.getNetworkId());
                data.putInt("sid", cdmaCellLocation.getSystemId());

                map.putMap("data", data);
                promise.resolve(map);
            } else {
                promise.reject("2", "获取基站定位失败,cdmaCellLocation为null");
                Log.d(TAG, "获取基站定位失败, cdmaCellLocation为null");
            }
        } else if (phoneType == TelephonyManager.PHONE_TYPE_GSM && cel instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cel;

            if (gsmCellLocation != null) {
                WritableMap map = Arguments.createMap();
                map.putString("type", "gsm");
                WritableMap data = Arguments.createMap();
                data.putInt("cid", gsmCellLocation.getCid());
                data.putInt("lac", gsmCellLocation.getLac());
                map.putMap("data", data);
                promise.resolve(map);
            } else {
                promise.reject("2", "获取基站定位失败,gsmCellLocation为null");
                Log.d(TAG, "获取基站定位失败, gsmCellLocation为null");
            }
        } else {
            // Reached for phone types other than CDMA and GSM and for type/class mismatches, even
            // though cel is non-null here.
            promise.reject("2", "mTelephonyManager.getCellLocation()为null");
            Log.d(TAG, "获取基站定位失败, mTelephonyManager.getCellLocation()为null");
        }

    }

    /**
     * Consulted only by accessInfo(), not by handleData().
     */
    @Override
    protected String getPermission() {
        return Manifest.permission.ACCESS_FINE_LOCATION;
    }
}
