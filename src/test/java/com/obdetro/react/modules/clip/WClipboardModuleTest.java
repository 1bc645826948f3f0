/*
 * Drives WClipboardModule through ModulesTestHost. A two-item clip with two MIME types is copied,
 * pasted back as a map, compared item by item and then cleared. A second test shows that copy
 * refuses a map without types. paste is read without await, so these checks rely on it settling
 * its Result before it returns.
 */
package com.obdetro.react.modules.clip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RNXClipboardManager copies clips of several items with their types, pastes them and clears them. */
@RunWith(RobolectricTestRunner.class)
public class WClipboardModuleTest {
    @Test
    public void copiedItemsArePastedAndClearEmptiesTheClipboard() {
        WClipboardModule module = new ModulesTestHost().module(WClipboardModule.class);
        // Item one has only text, and item two has text and html; the paste must keep the missing
        // html key absent instead of turning it into an empty entry.
        module.copy(JavaOnlyMap.of("types", JavaOnlyArray.of("text/plain", "text/html"),
                "items", JavaOnlyArray.of(JavaOnlyMap.of("text", "one"), JavaOnlyMap.of("text", "two", "html", "<b>two</b>"))));

        Result paste = new Result();
        module.paste(paste);
        ReadableMap clip = (ReadableMap) paste.value;
        // A null value means paste rejected, so the failure reports the code and message it
        // rejected with.
        if (clip == null) throw new AssertionError(paste.code + " " + paste.message);
        assertEquals(JavaOnlyArray.of("text/plain", "text/html").toArrayList(), clip.getArray("types").toArrayList());
        assertEquals(2, clip.getArray("items").size());
        assertEquals("one", clip.getArray("items").getMap(0).getString("text"));
        assertFalse(clip.getArray("items").getMap(0).hasKey("html"));
        assertEquals("<b>two</b>", clip.getArray("items").getMap(1).getString("html"));

        module.clear();
        Result empty = new Result();
        module.paste(empty);
        // After clear, paste still resolves with a map, but one without a types key.
        assertFalse(((ReadableMap) empty.value).hasKey("types"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void copyWithoutTypesIsRefused() {
        // Missing types must throw IllegalArgumentException from copy itself, not reject through a
        // promise.
        new ModulesTestHost().module(WClipboardModule.class)
                .copy(JavaOnlyMap.of("items", JavaOnlyArray.of(JavaOnlyMap.of("text", "one"))));
    }
}
