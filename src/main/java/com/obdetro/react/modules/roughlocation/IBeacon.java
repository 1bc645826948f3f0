/*
 * Parses a raw BLE scan record into an immutable beacon value and estimates how far away it is.
 * fromScanData walks the advertisement's length-type-data structures until it finds an iBeacon
 * manufacturer block. getAccuracy turns RSSI and the advertised power into metres, and
 * getProximity sorts that distance into a band.
 */
package com.obdetro.react.modules.roughlocation;

import java.util.Locale;

/**
 * An iBeacon read from a BLE advertisement: the manufacturer-specific data 0x02 0x15 followed by
 * the proximity UUID, major, minor and the measured power at one metre.
 */
public class IBeacon {

    public static final int PROXIMITY_UNKNOWN = 0;
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;

    private static final int MANUFACTURER_DATA = 0xFF;

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;

    private IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    /** Null when the advertisement carries no iBeacon. */
    public static IBeacon fromScanData(byte[] scanRecord, int rssi) {
        if (scanRecord == null) {
            return null;
        }
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            // Each structure is one length byte followed by that many bytes of type and data, so
            // it ends at index pos+length, which must lie inside the array; a zero length ends the
            // record.
            if (length == 0 || pos + length >= scanRecord.length) {
                return null;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            // type, company id (2), 0x02, 0x15, uuid (16), major (2), minor (2), power (1)
            int data = pos + 2;
            // The length counts the type byte too, so 26 covers type, company id, the two prefix
            // bytes, the 16-byte UUID, major, minor and power, up to index data+24.
            if (type == MANUFACTURER_DATA && length >= 26
                    && (scanRecord[data + 2] & 0xFF) == 0x02 && (scanRecord[data + 3] & 0xFF) == 0x15) {
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    hex.append(String.format(Locale.ENGLISH, "%02x", scanRecord[data + 4 + i] & 0xFF));
                }
                // The 32 hex digits are split 8-4-4-4-12 into the usual UUID form.
                String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                        + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32);
                // Read big-endian: bytes 0x01 0x02 give 258.
                int major = ((scanRecord[data + 20] & 0xFF) << 8) | (scanRecord[data + 21] & 0xFF);
                int minor = ((scanRecord[data + 22] & 0xFF) << 8) | (scanRecord[data + 23] & 0xFF);
                // The power byte goes in as a signed byte, so 0xC5 becomes -59, the same sign as a
                // dBm rssi.
                return new IBeacon(uuid, major, minor, scanRecord[data + 24], rssi);
            }
            pos += length + 1;
        }
        return null;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    /** Estimated distance in metres from the signal strength and the measured power; -1 when unknown. */
    public double getAccuracy() {
        if (rssi == 0 || txPower == 0) {
            return -1;
        }
        // With both values in negative dBm the ratio is positive. Example: rssi -50 and txPower
        // -59 give a ratio of 0.847, and 0.847^10 ≈ 0.19 m; rssi -59 equal to txPower gives a
        // ratio of 1, and 0.89976 + 0.111 ≈ 1.01 m.
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    public int getProximity() {
        double accuracy = getAccuracy();
        if (accuracy < 0) {
            return PROXIMITY_UNKNOWN;
        }
        // Under 0.5 m is immediate, 0.5 to 4 m is near and beyond that is far; the 1.01 m example
        // above counts as near.
        if (accuracy < 0.5) {
            return PROXIMITY_IMMEDIATE;
        }
        return accuracy <= 4.0 ? PROXIMITY_NEAR : PROXIMITY_FAR;
    }

    @Override
    public String toString() {
        return "IBeacon{uuid=" + proximityUuid + ", major=" + major + ", minor=" + minor
                + ", txPower=" + txPower + ", rssi=" + rssi + "}";
    }
}
