package com.obdetro.reswizard.core.model;

import com.obdetro.reswizard.core.QPLog;
import com.obdetro.reswizard.core.ResourceInputStream;

import java.io.IOException;
import java.io.InputStream;

/** One file inside a .qp package: length bytes at start in the package file at path. */
public class Resource {
    /**
     * All fields are final, so a Resource never changes after it is built.
     */
    public final String url;
    private final String md5;
    private final int start;
    private final int length;
    private final String path;
    public final String hybridID;

    public Resource(String url, String md5, int start, int length, String path, String hybridID) {
        this.url = url;
        this.md5 = md5;
        this.start = start;
        this.length = length;
        this.path = path;
        this.hybridID = hybridID;
    }

    /**
     * Identifies the resource in log lines.
     */
    public String fingerPrint() {
        return hybridID + ": " + url + " [" + start + "," + length + "] md5=" + md5 + " " + path;
    }

    /** The resource's bytes, or null when the package file can't be read. */
    public InputStream createInputStream() {
        try {
            // Each call opens a new stream over the same byte range, and the caller must close it.
            return new ResourceInputStream(path, start, length);
        } catch (IOException e) {
            // A failure to open is logged and turned into null, so callers check for null instead
            // of catching.
            QPLog.e("Resource", "Cannot open " + fingerPrint() + ": " + e.getMessage());
            return null;
        }
    }
}
