/*
 * Base class for listeners of one package update cycle, with callbacks for request, download,
 * prepare and replace results. Every callback is a no-op by default except
 * onPackageUpdateImmediately, which returns true. Subclasses therefore override only the events
 * they need, but they must supply getName.
 */
package com.obdetro.reswizard.core;

import com.obdetro.reswizard.core.model.Package;

import java.util.Collection;

/** 每个周期的结果都会调用onFinish, onFinish后的数据已经过期, 应该被丢弃 */
public abstract class OnPackageUpdateObserver {
    /**
     * 发送更新请求失败
     */
    public void onSendUpdateRequestFailure(String reason) {}

    /**
     * 接收到更新数据
     */
    public void onReceiveRequestInfo(Collection<com.obdetro.reswizard.core.model.Package> replacePkgs,
                                     Collection<Package> nopaddingPkgs,
                                     String requestId) {}

    /**
     * @param pkg new package
     */
    public boolean onPackageUpdateImmediately(Package pkg, Package loadedPkg) {
        return true;
    }

    public void onPackageUpdateProgress(Package pkg, long current, long total) {

    }

    /**
     * The prepare callbacks take only the package, with no reason string, unlike
     * onDownloadFailure.
     */
    public void onPrepareSuccess(Package pkg) {}

    public void onPrepareFailure(Package pkg) {}

    /**
     * 资源替换成功
     * @param pkg need replace new pkg
     */
    public void onPackageReplaceSuccess(Package pkg) {}

    /**
     * 单个资源已经请求下载了, 服务器没有提供更新
     */
    public void onPackageNotReplace(Package pkg) {}

    public void onDownloadSuccess(Package pkg) {}

    /**
     * @param reason 失败原因
     */
    public void onDownloadFailure(Package pkg, String reason) {}

    /** 负责唯一标志这个observer */
    public abstract String getName();

    /** 本次更新周期结束 */
    public void onFinished() {}
}
