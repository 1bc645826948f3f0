// Stand-in for the Belritra SDK's overlay of a picker (style, torch button, beep, vibration, drawing options): it draws nothing and keeps what the app sets.
package com.belritra.barcodepicker;

import java.util.HashMap;
import java.util.Map;

public class ScanOverlay {
    private final Map<String, Object> properties = new HashMap<>();

    public void setGuiStyle(int guiStyle) {
        properties.put("guiStyle", guiStyle);
    }

    public void setTorchEnabled(boolean enabled) {
        properties.put("torchButton", enabled);
    }

    public void setBeepEnabled(boolean enabled) {
        properties.put("beep", enabled);
    }

    public void setVibrateEnabled(boolean enabled) {
        properties.put("vibrate", enabled);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
