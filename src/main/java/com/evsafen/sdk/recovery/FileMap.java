/*
 * Persists a small string map as a text file with three parts: a marker line, the entry count,
 * then one "key_:_value" row per entry. Each read rebuilds the whole map from disk and each write
 * rewrites the whole file, so put is a read-modify-write done under the write lock. The read-write
 * lock belongs to the instance, so separate instances on the same file do not share it. A missing
 * file, a different first line or an unparsable count yields an empty map.
 */
package com.evsafen.sdk.recovery;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FileMap {

    private static final String MAGIC_CODE = "--FILE_MAP--";
    private static final String SPLIT = "_:_";
    private final File kvFile;
    private final ReentrantReadWriteLock.ReadLock readLock;
    private final ReentrantReadWriteLock.WriteLock writeLock;

    public FileMap(File file) {
        this.kvFile = file;
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
    }

    public String get(String key) {
        Map<String, String> map = getAll();
        return map.get(key);
    }

    public Map<String, String> getAll() {
        readLock.lock();
        Map<String, String> result = new HashMap<>();
        BufferedSource source = null;
        try {
            if (!kvFile.exists()) {
                return result;
            }
            source = Okio.buffer(Okio.source(kvFile));
            if (MAGIC_CODE.equals(source.readUtf8Line())) {
                // Rows are read by the stored count, so a count larger than the rows present ends
                // the loop at the first missing line.
                int count = Integer.parseInt(source.readUtf8Line());
                for (int i = 0; i < count; i++) {
                    String data = source.readUtf8Line();
                    if (data == null) {
                        break;
                    }
                    // A row that does not split into exactly two parts is dropped. A value holding
                    // the separator gives three parts, and an empty value gives one because split
                    // discards trailing empty strings, so "a_:_" reads back as a missing key.
                    String[] values = data.split(SPLIT);
                    if (values.length != 2) {
                        continue;
                    }
                    result.put(values[0], values[1]);
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                }
            }
            readLock.unlock();
        }
        return result;
    }

    public String put(String key, String value) {
        writeLock.lock();
        try {
            // ReentrantReadWriteLock lets the thread holding the write lock also take the read
            // lock inside getAll, so this nested call does not deadlock.
            Map<String, String> map = getAll();
            String oldValue = map.get(key);
            if (oldValue != null && oldValue.equals(value)) {
                return oldValue;
            }
            // Returns the previous value, which is null for a new key, only if the file write
            // succeeds; a failed write also returns null.
            String result = map.put(key, value);
            if (wite(map)) {
                return result;
            }
            return null;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Truncates the file and rewrites it from the given map, creating missing parent directories
     * first. The write lock is reentrant, so calling this from put works. Returns false on an I/O
     * error. For example, {a=1} becomes the marker line, then "1", then "a_:_1", with no trailing
     * newline.
     */
    public boolean wite(Map<String, String> map) {
        writeLock.lock();
        BufferedSink sink = null;
        try {
            if (!kvFile.exists()) {
                File parent = kvFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            }
            sink = Okio.buffer(Okio.sink(kvFile));
            sink.writeUtf8(MAGIC_CODE + '\n' + map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                sink.writeUtf8('\n' + entry.getKey() + SPLIT + entry.getValue());
            }
            return true;
        } catch (IOException e) {
        } finally {
            if (sink != null) {
                try {
                    sink.close();
                } catch (IOException e) {
                }
            }
            writeLock.unlock();
        }
        return false;
    }

    /**
     * Falls back to the default when the map is null, the key is absent, or the value is null or
     * not an integer; for example, "x" with default 0 gives 0.
     */
    public static int getInt(Map<String, String> map, String key, int defaultResult) {
        String defaultString = Integer.toString(defaultResult);
        try {
            return Integer.parseInt(getString(map, key, defaultString));
        } catch (Exception e) {
        }
        return defaultResult;
    }

    /**
     * A key that is present with a null value returns null, not the default, because presence is
     * tested with containsKey.
     */
    public static String getString(Map<String, String> map, String key, String defaultResult) {
        if (map == null) {
            return defaultResult;
        }
        if (map.containsKey(key)) {
            return map.get(key);
        }
        return defaultResult;
    }
}
