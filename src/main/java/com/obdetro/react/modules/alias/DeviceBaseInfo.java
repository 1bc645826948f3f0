/*
 * Binds an alias to this device on a server and unbinds it, each through its own
 * RequestRetryManager. setAlias and unsetAlias stop any earlier manager of their kind and start a
 * new one. Each manager gets a factory that builds a JSON POST of AliasBean (pid, gid, alias,
 * timestamp) whenever it is asked, returning null while no gid exists. Both managers share
 * mCallBack to judge each response. Both are stopped when the React instance is destroyed.
 */
package com.obdetro.react.modules.alias;

import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.obdetro.react.utils.JsonUtils;
import com.obdetro.react.utils.RequestRetryManager;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.uelogutil.ULStringUtils;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DeviceBaseInfo extends ReactContextBaseJavaModule {
    private static final String TAG = "DeviceBaseInfo";
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000), handed to each RequestRetryManager.
     */
    private static final long REQUEST_TIME = 5 * 60 * 1000;
    private static final String ALIAS_URL;
    private static final String NEW_UNBIND_URL;


    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    static {
        if (GlobalEnv.isProduct()) {
            ALIAS_URL = "https://ms.prod.example/device-base-info/baseInfo/bind";
            NEW_UNBIND_URL = "https://ms.prod.example/device-base-info/baseInfo/unbind";
        } else {
            ALIAS_URL = "http://ms.test.example/device-base-info/baseInfo/bind";
            NEW_UNBIND_URL = "http://ms.test.example/device-base-info/baseInfo/unbind";
        }
    }

    public DeviceBaseInfo(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Either manager is null until setAlias or unsetAlias has run.
        if (mRequestRetryManager != null) {
            mRequestRetryManager.stop();
        }

        if (mUnBindRetryManager != null) {
            mUnBindRetryManager.stop();
        }
    }

    @Override
    public String getName() {
        return "RNXDeviceBaseInfoManager";
    }

    /**
     * Returns true on an IOException or a non-2xx status and false once a 2xx response has been
     * read, the same rule for bind and unbind.
     */
    private RequestRetryManager.CallBack mCallBack = new RequestRetryManager.CallBack() {
        @Override
        public boolean onResponse(Call call, Response response) throws IOException {
            if (!response.isSuccessful()) {
                return true;
            }
            try {
                // A failure reading the body is only logged and still returns false, so a 2xx
                // reply counts as done even when its body can't be read.
                String result = response.body().string();
                Log.d(TAG, "响应code:200 ====== body:" + result);
            } catch (Exception e) {
                Log.d(TAG, "error", e);
            }
            return false;
        }

        @Override
        public boolean onFailure(Call call, IOException e) {
            return true;
        }
    };

    private RequestRetryManager mRequestRetryManager;

    @ReactMethod
    public void setAlias(final String alias) {
        if (TextUtils.isEmpty(alias)) {
            Log.u(TAG, "alias is empty");
            return;
        }

        // The earlier bind is stopped and cleared, so only the newest alias keeps being sent.
        if (mRequestRetryManager != null) {
            mRequestRetryManager.stop();
            mRequestRetryManager = null;
        }

        // The time is taken once per call, so every request this manager rebuilds carries the same
        // timestamp.
        final Date currentTime = new Date();

        mRequestRetryManager = new RequestRetryManager(OkHttpClientProvider.getOkHttpClient(), REQUEST_TIME, mCallBack, new RequestRetryManager.IRequest() {
            @Override
            public Request getRequest() {
                GidHelper mGidHelper = GidHelper.getInstance(getReactApplicationContext());
                String gid = mGidHelper.getGid();
                // nullToEmpty makes a null gid compare as empty; without a gid no request is built
                // yet.
                if (ULStringUtils.nullToEmpty(gid).equals("")) {
                    return null;
                }
                String pid = GlobalEnv.getPid();

                String jsonBody = JsonUtils.getValueAsString(new AliasBean(pid, gid, alias, currentTime.getTime()));
                RequestBody body = RequestBody.create(JSON, jsonBody);
                Log.d(TAG, "请求参数：" + jsonBody);
                Request request = new Request.Builder().url(ALIAS_URL).post(body).build();
                return request;
            }
        });

        mRequestRetryManager.start();
    }

    private RequestRetryManager mUnBindRetryManager;

    @ReactMethod
    public void unsetAlias(final String alias) {
        if (TextUtils.isEmpty(alias)) {
            Log.u(TAG, "alias is empty");
            return;
        }
        unBindNewPush(alias);
    }

    //新版解绑推送
    private void unBindNewPush(final String alias) {
        // Only the previous unbind is stopped; a pending bind from setAlias keeps running
        // independently.
        if (mUnBindRetryManager != null) {
            mUnBindRetryManager.stop();
        }

        // As in setAlias, one timestamp is shared by every request this unbind rebuilds.
        final long time = System.currentTimeMillis();
        mUnBindRetryManager = new RequestRetryManager(OkHttpClientProvider.getOkHttpClient(), REQUEST_TIME, mCallBack, new RequestRetryManager.IRequest() {
            @Override
            public Request getRequest() {
                GidHelper mGidHelper = GidHelper.getInstance(getReactApplicationContext());
                String gid = mGidHelper.getGid();
                // isEmpty covers both a null and an empty gid.
                if (TextUtils.isEmpty(gid)) {
                    return null;
                }
                String pid = GlobalEnv.getPid();//业务线id

                String jsonBody = JsonUtils.getValueAsString(new AliasBean(pid, gid, alias, time));
                RequestBody body = RequestBody.create(JSON, jsonBody);
                Log.d(TAG, "请求参数：" + jsonBody);
                return new Request.Builder().url(NEW_UNBIND_URL).post(body).build();
            }
        });
        mUnBindRetryManager.start();
    }

}
