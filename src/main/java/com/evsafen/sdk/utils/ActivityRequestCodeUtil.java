/*
 * Hands out request codes for JS-started activity launches from a shared counter running 10000 to
 * 20000. The range stays below REQUEST_CODE_SCREENSHOT (20001), so the two never collide.
 */
package com.evsafen.sdk.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class ActivityRequestCodeUtil {
    public static final int REQUEST_CODE_SCREENSHOT = 20001;
    private static final int JS_MIN_REQUEST_CODE = 10000;
    private static final int JS_MAX_REQUEST_CODE = 20000;
    private static AtomicInteger sJsRequestCode = new AtomicInteger(JS_MIN_REQUEST_CODE);

    public static int generateJsRequestCode() {
        int requestCode = sJsRequestCode.getAndIncrement();
        if (requestCode > JS_MAX_REQUEST_CODE) {
            sJsRequestCode = new AtomicInteger(JS_MIN_REQUEST_CODE);
            requestCode = JS_MIN_REQUEST_CODE;
        }

        return requestCode;
    }

}
