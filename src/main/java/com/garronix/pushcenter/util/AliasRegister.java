/*
 * Registers a device and user alias with the push server through HttpApi.setAlias, and retries
 * every 10 seconds on the main handler until the server confirms it or cancel is called. The
 * setters fill in the identifiers, and changing any of them clears the success flag, so the next
 * startIfNotSet registers again. startIfNotSet posts the runnable only when deviceId, userId and
 * pid are non-empty and no registration has yet succeeded. The OkHttp callback then sets mSuccess
 * or schedules the next retry.
 */
package com.garronix.pushcenter.util;

import android.os.Handler;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.ObjectMapperProvider;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AliasRegister {

    private static final String TAG = "AliasRegister";
    private String mPid;
    private String mAppCode;
    private String mUserId;
    private String mDeviceId;
    private String mPushType;
    /**
     * Set by cancel and cleared by startIfNotSet. A retry that a late failure posts after cancel
     * still runs the runnable, but register is skipped.
     */
    private boolean mCancel = false;
    /**
     * Becomes true only when the server answers with ret true; it is checked by checkShouldStart.
     */
    private boolean mSuccess = false;
    private Handler mHandler = HandlerProvider.getMainHandler();

    public void setPid(String pid) {
        // A null argument overwrites the field without clearing mSuccess. Setting "a" twice keeps
        // a prior success, while changing it to "b" forces re-registration. The other setters
        // follow the same rule.
        if (pid != null && !pid.equals(this.mPid)) {
            mSuccess = false;
        }
        this.mPid = pid;
    }

    public void setAppCode(String mAppCode) {
        if (mAppCode != null && !mAppCode.equals(this.mAppCode)) {
            mSuccess = false;
        }
        this.mAppCode = mAppCode;
    }

    public void setUserId(String userId) {
        if (userId != null && !userId.equals(this.mUserId)) {
            mSuccess = false;
        }
        this.mUserId = userId;
    }

    public void setDeviceId(String deviceId) {
        if (deviceId != null && !deviceId.equals(this.mDeviceId)) {
            mSuccess = false;
        }
        this.mDeviceId = deviceId;
    }

    public void setPushType(String pushType) {
        if (pushType != null && !pushType.equals(this.mPushType)) {
            mSuccess = false;
        }
        this.mPushType = pushType;
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mCancel) {
                register();
            }
        }
    };

    /**
     * Success requires HTTP 200 and a parsed body with ret true. A network failure, another status
     * code, an unparsable body or ret false all go to onFailed.
     */
    private void register() {
        HttpApi.setAlias(mPid, mAppCode, mUserId, mDeviceId, mPushType, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() == 200) {
                    try {
                        String body = response.body().string();
                        LogDog.u(TAG, "onResponse:" + body);
                        AliasResult result = ObjectMapperProvider.getObjectMapper().readValue(body,
                                AliasResult.class);
                        if (result != null && result.ret) {
                            onSuccess();
                        } else {
                            onFailed(new Exception("返回结果失败"));
                        }
                    } catch (IOException e) {
                        onFailed(e);
                    }
                } else {
                    onFailed(new IllegalStateException("http 错误 code:" + response.code()));
                }
            }
        });
    }

    private void onSuccess() {
        LogDog.u(TAG, "设置别名成功:" + this);
        mSuccess = true;
    }

    /**
     * Any pending retry is removed before the new one is posted, so at most one is queued. Retries
     * continue with no limit until success or cancel.
     */
    private void onFailed(Exception e) {
        LogDog.u(TAG, "设置别名失败:" + this + "#error:" + e.getMessage());
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 10000L);
    }

    @Override
    public String toString() {
        return "AliasRegister###"
                + "pid:" + mPid
                + " appCode:" + mAppCode
                + " userId:" + mUserId
                + " deviceId:" + mDeviceId
                + " pushType:" + mPushType;
    }

    public void startIfNotSet() {
        LogDog.u(TAG, "startIfNotSet");
        if (checkShouldStart()) {
            // mCancel is cleared first, otherwise the posted runnable would skip register.
            this.mCancel = false;
            mHandler.post(mRunnable);
        }
    }

    /**
     * appCode and pushType are not required; only the three ids and the success flag decide.
     */
    private boolean checkShouldStart() {
        if (TextUtils.isEmpty(this.mDeviceId)) {
            LogDog.u(TAG, "checkShouldStart mDeviceId:" + this.mDeviceId);
            return false;
        }
        if (TextUtils.isEmpty(this.mUserId)) {
            LogDog.u(TAG, "checkShouldStart mUserId:" + this.mUserId);
            return false;
        }
        if (TextUtils.isEmpty(this.mPid)) {
            LogDog.u(TAG, "checkShouldStart mPid:" + this.mPid);
            return false;
        }
        if (this.mSuccess) {
            LogDog.u(TAG, "checkShouldStart mSuccess:" + this.mSuccess);
            return false;
        }
        return true;
    }

    public void cancel() {
        this.mCancel = true;
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Unknown JSON fields are ignored so extra server fields don't fail parsing; of the result,
     * only ret is read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AliasResult {
        public int status;
        public String wtid;
        public String msg;
        public boolean ret;
    }
}
