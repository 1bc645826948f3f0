/*
 * Exposes the Android clipboard to JavaScript as a bridge module, with a shared helper doing the
 * system calls. copy turns a JS map of MIME types and text/HTML items into one multi-item clip.
 * paste reads the clip back into the same shape, and clear empties it. The "types", "items",
 * "text" and "html" keys are the contract between the two directions.
 */
package com.obdetro.react.modules.clip;

import android.content.ClipData;
import android.content.ClipDescription;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WClipboardModule extends ReactContextBaseJavaModule {

    /**
     * Keys used both in the map copy reads and in the map paste resolves, so a paste result can be
     * fed back into copy.
     */
    private static final String TYPES = "types";
    private static final String ITEMS = "items";
    private static final String HTML = "html";
    private static final String TEXT = "text";

    public WClipboardModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Looked up again on each call through getInstance with the application context, so copy,
     * paste and clear all act on whatever clipboard the helper holds.
     */
    public ClipboardHelper getClipboard() {
        return ClipboardHelper.getInstance(getReactApplicationContext());
    }


    /**
     * Both arrays are required and checked before anything is built, so a missing one throws
     * IllegalArgumentException and leaves the clipboard untouched.
     */
    @ReactMethod
    public void copy(ReadableMap readableMap) {
        List<String> mimeTypeList = new ArrayList<>();
        List<ClipData.Item> itemList = new ArrayList<>();
        ReadableArray mimeTypeArray = readableMap.getArray(TYPES);
        ReadableArray items = readableMap.getArray(ITEMS);
        if (items == null) {
            throw new IllegalArgumentException("items is null");
        }
        if (mimeTypeArray == null) {
            throw new IllegalArgumentException("types is null");
        }

        for (int j = 0; j < mimeTypeArray.size(); j++) {
            mimeTypeList.add(mimeTypeArray.getString(j));
        }

        // Each item becomes one ClipData.Item, with text or html left null when its key is absent;
        // for example {text:"a"} gives Item("a", null).
        for (int i = 0; i < items.size(); i++) {
            ReadableMap item = items.getMap(i);
            String text = item.hasKey(TEXT) ? item.getString(TEXT) : null;
            String html = item.hasKey(HTML) ? item.getString(HTML) : null;
            itemList.add(new ClipData.Item(text, html));
        }

        // The label is empty and the types array is passed as given, so the listed MIME types need
        // not match the items.
        getClipboard().copyMultiple("", mimeTypeList.toArray(new String[mimeTypeList.size()]), itemList);
    }

    /**
     * An empty or missing clip resolves an empty map with no types or items keys, so callers test
     * for the keys rather than catch a rejection.
     */
    @ReactMethod
    public void paste(Promise callback) {

        WritableMap result = Arguments.createMap();
        boolean isAvailable;
        ClipData clipData = getClipboard().getClipData();
        if (clipData == null || clipData.getItemCount() == 0) {
            isAvailable = false;
        } else {
            isAvailable = true;
        }

        if (!isAvailable) {
            callback.resolve(result);
            return;
        }

        try {
            ClipDescription description = clipData.getDescription();
            List<String> mimeTypeList = new ArrayList<>();
            for (int j = 0; j < description.getMimeTypeCount(); j++) {
                mimeTypeList.add(description.getMimeType(j));
            }
            WritableArray types = Arguments.fromList(mimeTypeList);
            List<Map<String, String>> items = new ArrayList<>();
            for (int i = 0; i < clipData.getItemCount(); i++) {

                Map<String, String> item = new HashMap<>();
                ClipData.Item itemData = clipData.getItemAt(i);

                // The html key appears only when the item has HTML, but text is always present, as
                // "" when the item has none; for example an HTML-only item gives {html:"<b>x</b>",
                // text:""}.
                String html = itemData.getHtmlText();
                CharSequence text = itemData.getText();
                if (html != null) {
                    item.put(HTML, html);
                }
                item.put(TEXT, text == null ? "" : text.toString());
                items.add(item);
            }
            WritableArray itemsArray = Arguments.fromList(items);
            result.putArray(TYPES, types);
            result.putArray(ITEMS, itemsArray);
            callback.resolve(result);
        } catch (Exception e) {
            callback.reject(e);
        }
    }

    @ReactMethod
    public void clear() {
        getClipboard().clearClip();
    }

    /**
     * JavaScript looks the module up under this name.
     */
    @Override
    public String getName() {
        return "RNXClipboardManager";
    }
}
