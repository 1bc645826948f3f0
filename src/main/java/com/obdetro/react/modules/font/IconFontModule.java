/*
 * Exposes a React Native module named FontLoader that takes a map of font names to strings from
 * JavaScript and passes each pair to the shared font manager wrapper to load. Each accepted name
 * is recorded. When the React instance is torn down, the wrapper's cache entry for every recorded
 * name is removed and the record is emptied.
 */
package com.obdetro.react.modules.font;

import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.obdetro.tool.font.ReactFontManagerWrapper;
import com.evsafen.sdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class IconFontModule extends ReactContextBaseJavaModule {
    private static final String NAME = "FontLoader";
    /**
     * Names passed to loadFont, in order, with repeats kept if a name is registered twice; only
     * onCatalystInstanceDestroy reads it.
     */
    private List<String> registerFonts = new ArrayList<>();

    public IconFontModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void registerOnlineFonts(ReadableMap fontConfig) {
        Log.u("IconFont", String.valueOf(fontConfig));
        if (fontConfig == null) {
            return;
        }
        ReadableMapKeySetIterator keys = fontConfig.keySetIterator();
        while (keys.hasNextKey()) {
            String fontName = keys.nextKey();
            // Empty keys are skipped and never recorded, so teardown does not try to remove them.
            if (TextUtils.isEmpty(fontName)) {
                continue;
            }
            registerFonts.add(fontName);
            ReactFontManagerWrapper.getInstance().loadFont(getReactApplicationContext(), fontName, fontConfig.getString(fontName));
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        for (String registerFont : registerFonts) {
            ReactFontManagerWrapper.getInstance().removeFontCache(registerFont);
        }
        registerFonts.clear();
    }

    @Override
    public String getName() {
        return NAME;
    }
}
