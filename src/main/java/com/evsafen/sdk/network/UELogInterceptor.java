/*
 * Adds common tracking headers to each outgoing request before passing it on: a fixed coordinate
 * system of BD09, the session id from SessionManager, the pid and vid from GlobalEnv, and the
 * BSSID from NetworkManager. Each value passes through ULStringUtils.nullToEmpty before it is
 * added.
 */
package com.evsafen.sdk.network;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.uelog.SessionManager;
import com.evsafen.sdk.uelogutil.ULStringUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UELogInterceptor implements Interceptor {

    private static final String COMMON_HEADER_SESSION_ID = "ws_session_id";
    private static final String COMMON_HEADER_COORDINATE_SYSTEM = "ws_coordinate_system";
    private static final String COMMON_HEADER_PID = "ws_pid";
    private static final String COMMON_HEADER_VID = "ws_vid";
    private static final String COMMON_HEADER_BSSID = "ws_bssid";

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();

        // addHeader appends, so each header is removed first; otherwise a value already set by the
        // caller would be sent as well, giving two values.
        Request.Builder builder = request.newBuilder()
                .removeHeader(COMMON_HEADER_COORDINATE_SYSTEM).addHeader(COMMON_HEADER_COORDINATE_SYSTEM, "BD09")
                .removeHeader(COMMON_HEADER_SESSION_ID).addHeader(COMMON_HEADER_SESSION_ID, ULStringUtils.nullToEmpty(SessionManager.getInstance().getSession()))
                .removeHeader(COMMON_HEADER_PID).addHeader(COMMON_HEADER_PID, ULStringUtils.nullToEmpty(GlobalEnv.getPid()))
                .removeHeader(COMMON_HEADER_VID).addHeader(COMMON_HEADER_VID, ULStringUtils.nullToEmpty(GlobalEnv.getVid()));

        // The BSSID header is added only while sJSRequestPermission is false; when it is true, any
        // ws_bssid the caller set is sent unchanged.
        if (!SdkInitHelper.sJSRequestPermission) {
            builder.removeHeader(COMMON_HEADER_BSSID)
                    .addHeader(COMMON_HEADER_BSSID, ULStringUtils.nullToEmpty(NetworkManager.getInstance().getBSSID()));
        }

        request = builder.build();

        return chain.proceed(request);
    }
}
