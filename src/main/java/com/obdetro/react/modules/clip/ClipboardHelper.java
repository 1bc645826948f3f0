/*
 * Wraps the system ClipboardManager in one process-wide instance built from the application
 * context. Writing puts a single ClipData made from a list of items on the clipboard, and reading
 * returns the current primary clip. Clearing uses the platform call where the OS version has it.
 */
package com.obdetro.react.modules.clip;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

/**
 * The system clipboard, with clips of several items.
 */
public class ClipboardHelper {
    /**
     * volatile lets the double-checked locking in getInstance give other threads a fully built
     * instance.
     */
    private static volatile ClipboardHelper sInstance;
    private final ClipboardManager mClipboardManager;

    private ClipboardHelper(Context context) {
        mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static ClipboardHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ClipboardHelper.class) {
                if (sInstance == null) {
                    // The application context is kept, so the context passed first is not held;
                    // later calls ignore their context argument.
                    sInstance = new ClipboardHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Puts one clip with all the items on the clipboard; a clip without items is not made.
     */
    public void copyMultiple(String label, String[] mimeTypes, List<ClipData.Item> items) {
        if (items.isEmpty()) {
            return;
        }
        // ClipData cannot be made without a first item. The remaining items are added in order, so
        // the clip's item 0 is items.get(0).
        ClipData clipData = new ClipData(new ClipDescription(label, mimeTypes), items.get(0));
        for (int i = 1; i < items.size(); i++) {
            clipData.addItem(items.get(i));
        }
        mClipboardManager.setPrimaryClip(clipData);
    }

    public ClipData getClipData() {
        // Returns null when the clipboard holds nothing.
        return mClipboardManager.getPrimaryClip();
    }

    public void clearClip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mClipboardManager.clearPrimaryClip();
        } else {
            // Before API 28 there is no clear call, so an empty plain-text clip replaces the
            // current one. Readers then get a clip with one empty item, not null.
            mClipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }
}
