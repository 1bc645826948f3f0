/*
 * Records, per project id, either a version or the error that kept the version from being set, all
 * under one lock. Each set removes the other kind of record, so the two maps never both hold the
 * same id. get answers from either record and throws when neither exists.
 */
package com.obdetro.tool;

import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class RNVersionHolder {

    private static final String TAG = "RNVersionHolder";

    private final Object mLock = new Object();

    private final Map<String, RNVersion.Version> mVersionMap = new HashMap<>();

    /**
     * 保存指定 projectId 的版本有异常的情况
     */
    private final Map<String, Throwable> mIllegalMap = new HashMap<>();

    /**
     * @desc: 获取 指定 projectId 的 RN 版本号
     */
    public RNVersion.Version get(String projectId) {
        synchronized (mLock) {
            RNVersion.Version version = mVersionMap.get(projectId);
            Throwable illegalThr = mIllegalMap.get(projectId);
            // With neither record present, no set call has reached this id yet, so the call throws
            // instead of picking a default.
            if (version == null && illegalThr == null) {
                throw new RuntimeException(projectId + " 未指定RN版本，需要在ReactHostManager的checkOrCreateHost调用后使用该方法");
            }
            // An id recorded only with an error falls back to RN63, so callers that must tell the
            // two cases apart use checkIsRNVersionIllegal.
            if (version == null) {
                version = RNVersion.Version.RN63;
            }
            return version;
        }
    }

    public void set(String projectId, RNVersion.Version version) {
        Log.u(TAG, projectId + " set version " + version);
        synchronized (mLock) {
            mVersionMap.put(projectId, version);
            mIllegalMap.remove(projectId);
        }
    }

    public void set(String projectId, Throwable throwable) {
        Log.u(TAG, projectId + " set version error " + ErrorStackUtil.getCrashStack(throwable));
        synchronized (mLock) {
            mVersionMap.remove(projectId);
            mIllegalMap.put(projectId, throwable);
        }
    }

    /**
     * @desc: 检查 rn版本是否 非法. 如果是则返回 异常，否则 null
     */
    public Throwable checkIsRNVersionIllegal(String projectId) {
        synchronized (mLock) {
            return mIllegalMap.get(projectId);
        }
    }
}
