/*
 * Loads the bsdiff native library once, when the class loads, and exposes its package-patch call.
 */
package com.obdetro.reswizard.core;

import com.evsafen.standardwormpex.initutils.QUtil;

class NativeUtils {

    static {
        QUtil.traceBegin("bzipLoadSo");
        System.loadLibrary("bsdiff");
        QUtil.traceEnd();
    }

    public static native boolean patchPackage(String oldPkg, String newPkg, String patch);
}
