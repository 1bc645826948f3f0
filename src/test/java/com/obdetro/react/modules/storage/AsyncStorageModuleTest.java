/*
 * Writes two pairs with multiSet, reads them back with multiGet, removes one with multiRemove and
 * lists what remains with getAllKeys. Each call answers through a Result callback, and await waits
 * until that callback has been invoked before its arguments are read.
 */
package com.obdetro.react.modules.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AsyncSQLiteDBStorage (the project's copy) keeps key-value pairs in React Native's SQLite store. */
@RunWith(RobolectricTestRunner.class)
public class AsyncStorageModuleTest {
    @Test
    public void setPairsAreReadBackAndRemoved() throws Exception {
        AsyncStorageModule storage = new ModulesTestHost().module(AsyncStorageModule.class);
        Result set = new Result();
        storage.multiSet(JavaOnlyArray.of(JavaOnlyArray.of("lang", "zh"), JavaOnlyArray.of("theme", "dark")), set);
        // Passes when the callback got no arguments or a null first one, meaning no error was
        // reported.
        assertNull(set.await().args.length == 0 ? null : set.args[0]);

        Result get = new Result();
        storage.multiGet(JavaOnlyArray.of("lang", "none"), get);
        // multiGet answers its [key, value] pairs as the callback's second argument, in the order
        // the keys were asked. A missing key keeps its place with a null value.
        ReadableArray pairs = (ReadableArray) get.await().args[1];
        assertEquals("zh", pairs.getArray(0).getString(1));
        assertNull(pairs.getArray(1).getString(1));

        Result remove = new Result();
        storage.multiRemove(JavaOnlyArray.of("lang"), remove);
        // Waiting here makes the removal finish before getAllKeys reads the store.
        remove.await();
        Result keys = new Result();
        storage.getAllKeys(keys);
        assertEquals(JavaOnlyArray.of("theme").toArrayList(), ((ReadableArray) keys.await().args[1]).toArrayList());
    }
}
