// Stand-in for the Belritra SDK's scan settings: they are kept as set; the picker stand-in reads the zoom.
package com.belritra.barcodepicker;

import android.graphics.PointF;
import android.graphics.RectF;

import com.belritra.recognition.BarcodeScannerSettings;
import com.belritra.recognition.SymbologySettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values sit in maps by name and are read back through get, which returns the getter's default for
 * a key never set, such as 1 for the working range; getSymbologySettings creates and keeps an
 * entry on first request, while isSymbologyEnabled reads false for any symbology never requested.
 */
public final class ScanSettings {
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> properties = new HashMap<>();
    private final Map<Integer, SymbologySettings> symbologies = new HashMap<>();
    private final RectF[] activeScanningAreas = {new RectF(0, 0, 1, 1), new RectF(0, 0, 1, 1)};
    private final PointF scanningHotSpot = new PointF(0.5f, 0.5f);
    private final BarcodeScannerSettings barcodeScannerSettings = new BarcodeScannerSettings();

    private ScanSettings() {
    }

    public static ScanSettings create() {
        return new ScanSettings();
    }

    public static ScanSettings createWithPreset(int preset) {
        ScanSettings settings = new ScanSettings();
        settings.values.put("preset", preset);
        return settings;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String key, T defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : (T) value;
    }

    public SymbologySettings getSymbologySettings(int symbology) {
        SymbologySettings settings = symbologies.get(symbology);
        if (settings == null) {
            settings = new SymbologySettings();
            symbologies.put(symbology, settings);
        }
        return settings;
    }

    public void setSymbologyEnabled(int symbology, boolean enabled) {
        getSymbologySettings(symbology).setEnabled(enabled);
    }

    public boolean isSymbologyEnabled(int symbology) {
        return symbologies.containsKey(symbology) && symbologies.get(symbology).isEnabled();
    }

    public void setCameraFacingPreference(int facing) { values.put("cameraFacing", facing); }

    public int getCameraFacingPreference() { return get("cameraFacing", 0); }

    public void setRelativeZoom(float zoom) { values.put("relativeZoom", zoom); }

    public float getRelativeZoom() { return get("relativeZoom", 0f); }

    public void setScanningHotSpot(float x, float y) { scanningHotSpot.set(x, y); }

    public PointF getScanningHotSpot() { return scanningHotSpot; }

    /**
     * Index 0 is the area in landscape, 1 in portrait.
     */
    public void setActiveScanningArea(int orientation, RectF area) { activeScanningAreas[orientation].set(area); }

    /**
     * Gives the stored RectF itself, so changing it changes the settings; an orientation other
     * than 0 or 1 throws ArrayIndexOutOfBoundsException.
     */
    public RectF getActiveScanningArea(int orientation) { return activeScanningAreas[orientation]; }

    /**
     * Area settings of their own per orientation: the app sets none, so the active areas count.
     */
    public ScanAreaSettings getAreaSettingsLandscape() { return null; }

    public ScanAreaSettings getAreaSettingsPortrait() { return null; }

    public BarcodeScannerSettings getBarcodeScannerSettings() { return barcodeScannerSettings; }

    public void setWorkingRange(int range) { values.put("workingRange", range); }

    public int getWorkingRange() { return get("workingRange", 1); }

    public void setMicroDataMatrixEnabled(boolean enabled) { values.put("microDataMatrix", enabled); }

    public boolean isMicroDataMatrixEnabled() { return get("microDataMatrix", false); }

    public void setCodeCachingDuration(int duration) { values.put("codeCachingDuration", duration); }

    public int getCodeCachingDuration() { return get("codeCachingDuration", 0); }

    public void setCodeDuplicateFilter(int duration) { values.put("codeDuplicateFilter", duration); }

    public int getCodeDuplicateFilter() { return get("codeDuplicateFilter", 0); }

    public void setForce2dRecognitionEnabled(boolean enabled) { values.put("force2d", enabled); }

    public boolean isForce2dRecognitionEnabled() { return get("force2d", false); }

    public void setHighDensityModeEnabled(boolean enabled) { values.put("highDensity", enabled); }

    public boolean isHighDensityModeEnabled() { return get("highDensity", false); }

    public void setRestrictedAreaScanningEnabled(boolean enabled) { values.put("restrictedArea", enabled); }

    public boolean isRestrictedAreaScanningEnabled() { return get("restrictedArea", false); }

    public void setScanningHotSpotHeight(float height) { values.put("hotSpotHeight", height); }

    public float getScanningHotSpotHeight() { return get("hotSpotHeight", 0.25f); }

    public void setMaxNumberOfCodesPerFrame(int max) { values.put("maxCodesPerFrame", max); }

    public int getMaxNumberOfCodesPerFrame() { return get("maxCodesPerFrame", 1); }

    public void setDeviceName(String name) { values.put("deviceName", name); }

    public String getDeviceName() { return get("deviceName", null); }

    /**
     * Boolean properties read as 1 or 0, missing ones as -1.
     */
    public int getProperty(String name) {
        Object value = properties.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    public void setProperty(String name, Object value) { properties.put(name, value); }

    public Map getProperties() { return properties; }

    public JSONObject toJSON() throws JSONException {
        // Only the named values and the properties go into the JSON; symbology, area and hot-spot
        // settings are left out.
        JSONObject json = new JSONObject(values);
        json.put("properties", new JSONObject(properties));
        return json;
    }
}
