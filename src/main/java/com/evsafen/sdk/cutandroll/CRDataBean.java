/*
 * Carries one queued save request for a directory: a byte array, an input stream, or, when the
 * caller sets DATA_TYPE_FORCE on an empty array, a forced save marker; type records which kind it
 * is.
 */
package com.evsafen.sdk.cutandroll;

import java.io.InputStream;

class CRDataBean {
    public static final int DATA_TYPE_BYTE = 1;
    public static final int DATA_TYPE_STREAM = 2;
    public static final int DATA_TYPE_FORCE = 3;

    int type;
    String dirMapName;
    byte[] data;
    InputStream mStream;

    CRDataBean(String dirMapName, byte[] data) {
        this.dirMapName = dirMapName;
        this.data = data;
        this.type = DATA_TYPE_BYTE;
    }

    CRDataBean(String dirMapName, InputStream inputStream) {
        this.dirMapName = dirMapName;
        this.mStream = inputStream;
        this.type = DATA_TYPE_STREAM;
    }


}
