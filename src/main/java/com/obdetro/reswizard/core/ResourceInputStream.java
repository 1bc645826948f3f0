/*
 * Exposes a fixed-length window of a file, starting at a given offset, as an InputStream backed by
 * RandomAccessFile. The cursor counts bytes handed out, and every read is capped at length minus
 * cursor, so -1 is returned once the window is used up.
 */
package com.obdetro.reswizard.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class ResourceInputStream extends InputStream {

    // 记录当前读取的游标
    private int cursor = 0;
    /**
     * Window size in bytes.
     */
    private int length;
    private RandomAccessFile mRandomAccessFile;

    /**
     * The file stays open from here until close is called.
     */
    public ResourceInputStream(String path, int offset, int length) throws IOException {
        mRandomAccessFile = new RandomAccessFile(new File(path), "r");
        this.length = length;
        mRandomAccessFile.seek(offset);
    }

    @Override
    public int read() throws IOException {
        // Example with length 2: two calls return file bytes, and the third returns -1 without
        // touching the file.
        if (cursor++ < length) {
            return mRandomAccessFile.read();
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if (cursor >= length) {
            return -1;
        } else {
            int result;
            if (cursor + buffer.length <= length) {
                result = mRandomAccessFile.read(buffer, 0, buffer.length);
            } else {
                // Example: length 10, cursor 8, a buffer of 4 asks the file for at most 2 bytes.
                result = mRandomAccessFile.read(buffer, 0, length - cursor);
            }
            if (result != -1) {
                cursor += result;
            }
            return result;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (cursor >= length) {
            return -1;
        } else {
            int result;
            if (cursor + count <= length) {
                result = mRandomAccessFile.read(buffer, offset, count);
            } else {
                result = mRandomAccessFile.read(buffer, offset, length - cursor);
            }
            if (result != -1) {
                cursor += result;
            }
            return result;
        }
    }

    @Override
    public int available() throws IOException {
        // Bytes left in the window, not in the file.
        return length - cursor;
    }

    @Override
    public long skip(long n) throws IOException {
        // Not supported: the cursor would no longer match the file position.
        throw new IOException("ResourceInputStream do not support skip() method!");
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("ResourceInputStream do not support reset() method!");
    }

    @Override
    public synchronized void mark(int readLimit) {
        throw new RuntimeException("ResourceInputStream do not support mark() method!");
    }

    @Override
    public void close() throws IOException {
        mRandomAccessFile.close();
    }

}
