/*
 * Keeps an older style of scanner configuration working on top of a single ScanSettings instance
 * created from a native preset. Almost every method forwards to that instance and translates
 * between the BelritraSDK enums and integer constants where the two interfaces differ. Symbologies
 * and checksums go through ScanSettingsHelper, and the working range maps to 1 or 2. Instances
 * come from the constructor, from getPre43DefaultSettings, from getDefaultSettings (which turns
 * every symbology off), or from fromJSON (which starts from those defaults and applies the keys
 * present in a JSON object).
 */
package com.zenberix.scanditsdk;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.scanditsdk.interfaces.BelritraSDK;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.ScanSettingsHelper;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.BarcodeScannerSettings;
import com.belritra.recognition.Native;
import com.belritra.recognition.SymbologySettings;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deprecated: This class is only used to provide a bridge between the old settings interface
 * and the ScanSettings object that is used internally by the new barcode scanner API of the SDK.
 */
@Deprecated
public class BelritraSDKScanSettings {
    /**
     * This is the only state. getScanSettings hands out this same object, so changes made through
     * it show in every getter here.
     */
    private final ScanSettings mSettings = ScanSettings.createWithPreset(Native.SC_HIDDEN_PRESET_ENABLE_PRE4_6_SETTINGS_get());

    /**
     * STANDARD_RANGE is stored as 1 and LONG_RANGE as 2. A constant not listed in the switch
     * leaves the current range unchanged.
     */
    public void setWorkingRange(BelritraSDK.WorkingRange workingRange) {
        switch (workingRange) {
        case STANDARD_RANGE:
            mSettings.setWorkingRange(1);
            break;
        case LONG_RANGE:
            mSettings.setWorkingRange(2);
            break;
        }
    }

    public BelritraSDK.WorkingRange getWorkingRange() {
        // Any stored value other than 2, not only 1, reads back as STANDARD_RANGE.
        return mSettings.getWorkingRange() == 2 ?
               BelritraSDK.WorkingRange.LONG_RANGE : BelritraSDK.WorkingRange.STANDARD_RANGE;
    }

    /**
     * Only turns symbologies on; those not in the array keep their current state. To get exactly
     * this set enabled, start from getDefaultSettings.
     */
    public void enableSymbologies(BelritraSDK.Symbology[] symbologies) {
        for (BelritraSDK.Symbology symbology : symbologies) {
            mSettings.setSymbologyEnabled(ScanSettingsHelper.oldToNewSymbology(symbology), true);
        }
    }

    public boolean isSymbologyEnabled(BelritraSDK.Symbology symbology) {
        return mSettings.isSymbologyEnabled(ScanSettingsHelper.oldToNewSymbology(symbology));
    }

    public void enableSymbology(BelritraSDK.Symbology symbology) {
        mSettings.setSymbologyEnabled(ScanSettingsHelper.oldToNewSymbology(symbology), true);
    }

    /**
     * Built by testing each old enum value in turn, so a symbology enabled underneath that has no
     * BelritraSDK.Symbology counterpart is not reported.
     */
    public Set getEnabledSymbologies() {
        Set<BelritraSDK.Symbology> result = new HashSet<>();
        for (BelritraSDK.Symbology symbology : BelritraSDK.Symbology.values()) {
            if (isSymbologyEnabled(symbology)) {
                result.add(symbology);
            }
        }
        return result;
    }

    /**
     * Returns the preset state untouched, unlike getDefaultSettings.
     */
    public static BelritraSDKScanSettings getPre43DefaultSettings() {
        BelritraSDKScanSettings result = new BelritraSDKScanSettings();
        return result;
    }

    /**
     * Writes to the new instance's private field directly, using the integer constants in
     * Barcode.ALL_SYMBOLOGIES, so the result starts with every one of them disabled.
     */
    public static BelritraSDKScanSettings getDefaultSettings() {
        BelritraSDKScanSettings settings = new BelritraSDKScanSettings();
        for (int symbology : Barcode.ALL_SYMBOLOGIES) {
            settings.mSettings.setSymbologyEnabled(symbology, false);
        }
        return settings;
    }

    /**
     * Only Data Matrix and QR receive the flag.
     */
    public void enableColorInverted2dRecognition(boolean enable) {
        SymbologySettings settings = mSettings.getSymbologySettings(Barcode.SYMBOLOGY_DATA_MATRIX);
        settings.setColorInvertedEnabled(enable);
        settings = mSettings.getSymbologySettings(Barcode.SYMBOLOGY_QR);
        settings.setColorInvertedEnabled(enable);
    }

    public boolean isColorInverted2dRecognitionEnabled() {
        SymbologySettings settings1 = mSettings.getSymbologySettings(Barcode.SYMBOLOGY_DATA_MATRIX);
        SymbologySettings settings2 = mSettings.getSymbologySettings(Barcode.SYMBOLOGY_QR);
        // Reports true only when both carry the flag, so a mismatch set directly on the
        // ScanSettings reads as false.
        return settings1.isColorInvertedEnabled() && settings2.isColorInvertedEnabled();
    }

    /**
     * The old checksum value is translated by oldToNewChecksum before it is stored and by
     * newToOldChecksum when read back, so the two methods round-trip through the helper pair.
     */
    public void setChecksumForSymbology(BelritraSDK.Symbology symbol, int checksums) {
        SymbologySettings settings = mSettings.getSymbologySettings(ScanSettingsHelper.oldToNewSymbology(symbol));
        settings.setChecksums(ScanSettingsHelper.oldToNewChecksum(checksums));
    }

    public int getChecksumForSymbology(BelritraSDK.Symbology symbol) {
        SymbologySettings settings = mSettings.getSymbologySettings(ScanSettingsHelper.oldToNewSymbology(symbol));
        int result = settings.getChecksums();
        return ScanSettingsHelper.newToOldChecksum(result);
    }

    public int getMsiPlesseyChecksumType() {
        return getChecksumForSymbology(BelritraSDK.Symbology.MSI_PLESSEY);
    }

    public void setMsiPlesseyChecksumType(int checksum) {
        setChecksumForSymbology(BelritraSDK.Symbology.MSI_PLESSEY, checksum);
    }

    public ScanSettings getScanSettings() {
        return mSettings;
    }

    public void enableMicroDataMatrix(boolean enable) {
        mSettings.setMicroDataMatrixEnabled(enable);
    }

    public boolean isMicroDataMatrixEnabled() {
        return mSettings.isMicroDataMatrixEnabled();
    }

    public void setCodeCachingDuration(int duration) {
        mSettings.setCodeCachingDuration(duration);
    }

    public int getCodeCachingDuration() {
        return mSettings.getCodeCachingDuration();
    }

    public void setCodeDuplicateFilter(int duration) {
        mSettings.setCodeDuplicateFilter(duration);
    }

    public int getCodeDuplicateFilter() {
        return mSettings.getCodeDuplicateFilter();
    }

    public boolean is2dRecognitionForced() {
        return mSettings.isForce2dRecognitionEnabled();
    }

    public void force2dRecognition(boolean enabled) {
        mSettings.setForce2dRecognitionEnabled(enabled);
    }

    public void enableHighDensityMode(boolean enabled) {
        mSettings.setHighDensityModeEnabled(enabled);
    }

    public boolean isHighDensityModeEnabled() {
        return mSettings.isHighDensityModeEnabled();
    }

    public void enableRestrictedAreaScanning(boolean enabled) {
        mSettings.setRestrictedAreaScanningEnabled(enabled);
    }

    public boolean isRestrictedAreaScanningEnabled() {
        return mSettings.isRestrictedAreaScanningEnabled();
    }

    public void setScanningHotSpotHeight(float factor) {
        mSettings.setScanningHotSpotHeight(factor);
    }

    public float getScanningHotSpotHeight() {
        return mSettings.getScanningHotSpotHeight();
    }

    public void setActiveScanningArea(int portrait, RectF active) {
        mSettings.setActiveScanningArea(portrait, active);
    }

    public RectF getActiveScanningArea(int portrait) {
        return mSettings.getActiveScanningArea(portrait);
    }

    public void setMaxNumCodesPerFrame(int maxNumCodesPerFrame) {
        mSettings.setMaxNumberOfCodesPerFrame(maxNumCodesPerFrame);
    }

    public int getMaxNumCodesPerFrame() {
        return mSettings.getMaxNumberOfCodesPerFrame();
    }

    public void setDeviceName(String name) {
        mSettings.setDeviceName(name);
    }

    public String getDeviceName() {
        return mSettings.getDeviceName();
    }

    /**
     * Get JSON representation.
     */
    public JSONObject toJSON() throws JSONException {
        return mSettings.toJSON();
    }

    /**
     * Reads back as an int even though setProperty accepts any Object.
     */
    public int getProperty(String name) {
        return mSettings.getProperty(name);
    }

    public void setProperty(String key, Object value) {
        mSettings.setProperty(key, value);
    }

    public int getCameraFacingPreference() {
        return mSettings.getCameraFacingPreference();
    }

    public void setCameraFacingPreference(int cameraFacing) {
        mSettings.setCameraFacingPreference(cameraFacing);
    }

    public void setScanningHotSpot(float x, float y) {
        mSettings.setScanningHotSpot(x, y);
    }

    public PointF getScanningHotSpot() {
        return mSettings.getScanningHotSpot();
    }

    public void setRelativeZoom(float relativeZoom) {
        mSettings.setRelativeZoom(relativeZoom);
    }

    public float getRelativeZoom() {
        return mSettings.getRelativeZoom();
    }

    public BarcodeScannerSettings getBarcodeScannerSettings() {
        return mSettings.getBarcodeScannerSettings();
    }

    /**
     * Create a settings object from a JSON object.
     *
     * @param json The JSON representation of scan settings
     * @return The corresponding settings object
     * @throws JSONException
     */
    public static BelritraSDKScanSettings fromJSON(JSONObject json) throws JSONException {
        // Starting from getDefaultSettings means only the symbologies named in enabledSymbologies
        // end up enabled. An absent array leaves all of them off.
        BelritraSDKScanSettings settings = getDefaultSettings();
        // Enable every listed symbology
        JSONArray symbologyJsonArray = json.optJSONArray("enabledSymbologies");
        if (symbologyJsonArray != null) {
            for (int i = 0; i < symbologyJsonArray.length(); i++) {
                // Names must match BelritraSDK.Symbology constants exactly. Enum valueOf throws
                // IllegalArgumentException for any other string, and that exception propagates out
                // of fromJSON, as it does for workingRange.
                BelritraSDK.Symbology symbology = BelritraSDK.Symbology.valueOf(symbologyJsonArray.getString(i));
                settings.enableSymbology(symbology);
            }
        }

        // Each remaining key is applied only when present, so absent keys keep the preset values.
        // getString and getBoolean throw JSONException when a value cannot be read as that type.
        if (json.has("workingRange")) {
            settings.setWorkingRange(BelritraSDK.WorkingRange.valueOf(json.getString("workingRange")));
        }

        if (json.has("microDataMatrixEnabled")) {
            settings.enableMicroDataMatrix(json.getBoolean("microDataMatrixEnabled"));
        }

        if (json.has("inverted2DCodesEnabled")) {
            settings.enableColorInverted2dRecognition(json.getBoolean("inverted2DCodesEnabled"));
        }

        if (json.has("2dRecognitionForced")) {
            settings.force2dRecognition(json.getBoolean("2dRecognitionForced"));
        }

        if (json.has("restrictedAreaScanning")) {
            settings.enableRestrictedAreaScanning(json.getBoolean("restrictedAreaScanning"));
        }

        // Every entry of the properties object is copied as a raw property, in the order
        // properties.keys() yields.
        if (json.has("properties")) {
            JSONObject properties = json.getJSONObject("properties");
            Iterator<String> iter = properties.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Each property value is passed on as stored in the JSON, such as a boolean or an
                // integer.
                settings.setProperty(key, properties.get(key));
            }
        }

        return settings;
    }

    public Map getProperties() {
        return mSettings.getProperties();
    }
}
