/*
 * Drives periodic QP update checks and turns package-update callbacks into RxBus events. init
 * restores the persisted force-update flag, subscribes to REQUEST_QP_INFO to schedule the request
 * runnable on the IO handler, then sends the first request. The runnable checks the network and
 * calls ResWizard.checkUpdate. The observer reports each outcome and asks for the next request
 * with a delay from getRetryInterval. It also tracks the force packages still pending in
 * mForceSet, so that the force state is saved and START/FINISH events go out only on transitions,
 * all under mForceLock.
 */
package com.obdetro.reswizard.rxevent;

import android.os.Handler;
import android.text.TextUtils;

import com.obdetro.reswizard.core.OnPackageUpdateObserver;
import com.obdetro.reswizard.core.QPIOUtils;
import com.obdetro.reswizard.core.QPLog;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.NetworkUtils;
import com.evsafen.sdk.utils.SharedPreferenceUtil;

import io.reactivex.functions.Predicate;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class QpUpdater {

    public static final String TAG_FORCE_UPDATE = "need_force_update"; // 强制更新标示

    //默认启动更新超时为5分钟
    private static int DELAY_NORMAL = 5 * 60 * 1000;
    //立刻触发的超时为10秒
    private static int DELAY_URGENT = 10 * 1000;


    /**
     * Static, but assigned in the constructor, so an instance must exist before the static
     * runnable or the REQUEST_QP_INFO subscriber use it.
     */
    private static Handler mHandler;

    /**
     * Package ids marked force in the latest request info that have not yet been replaced. It is
     * emptied and refilled on each request info.
     */
    private volatile Set<String> mForceSet;
    /**
     * This is a boxed Boolean that code reassigns, so blocks that touch it and mForceSet
     * synchronize on mForceLock instead.
     */
    private volatile Boolean mForceUpdating;

    private final Object mForceLock = new Object();

    /**
     * With no network type it reschedules itself 10 seconds later, without sending
     * START_REQUEST_QP_INFOS or calling checkUpdate.
     */
    private static Runnable mReqeustRunnable = new Runnable() {
        @Override
        public void run() {
            String network = NetworkUtils.getCurrentNetType(ApplicationUtil.getContext());
            if (TextUtils.isEmpty(network)) {
                mHandler.postDelayed(mReqeustRunnable, DELAY_URGENT);
                QPLog.i("QpUpdater", "network exception! retry after 10s");
                return;
            }
            RxBus.inst().send(new RxEvent(EventConst.START_REQUEST_QP_INFOS));
            ResWizard.getInstance().checkUpdate();
        }
    };

    /**
     * 构造体
     */
    public QpUpdater() {
        mHandler = QPIOUtils.getIOHandler();
        mForceSet = new HashSet<>();
        mForceUpdating = false;
    }

    /**
     * 检测最近是否需要强更新
     * 如有，则强更新
     */
    public void checkLast() {
        synchronized (mForceLock) {
            // Reads the flag that the observer saves on force transitions, so a force update still
            // unfinished in preferences sends START_FORCE_UPDATE_QP again at startup.
            mForceUpdating = SharedPreferenceUtil.getPreferences(TAG_FORCE_UPDATE, false);
            if (mForceUpdating) {
                RxBus.inst().send(new RxEvent(EventConst.START_FORCE_UPDATE_QP));
            }
        }
    }

    /**
     * 订阅请求时机
     */
    public void init() {
        checkLast();
        RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                return rxEvent.type == EventConst.REQUEST_QP_INFO;
            }
        }).subscribe(new io.reactivex.functions.Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent rxEvent) throws Exception {
                // Removing the pending run first keeps at most one request scheduled. A new
                // REQUEST_QP_INFO replaces any earlier delay, so a 10-second retry cancels a
                // pending 5-minute poll.
                mHandler.removeCallbacks(mReqeustRunnable);
                // NO_DATA means run now. Otherwise data must be an Integer delay in milliseconds,
                // as sent by the observer.
                if (rxEvent.data == RxEvent.NO_DATA) {
                    mHandler.post(mReqeustRunnable);
                } else {
                    mHandler.postDelayed(mReqeustRunnable, (int) rxEvent.data);
                }
            }
        });
        // Send first request at boot
        RxBus.inst().send(new RxEvent(EventConst.REQUEST_QP_INFO));
    }


    /**
     * 获取监听器
     *
     * @return onPackageUpdateObserver
     */
    public OnPackageUpdateObserver getQpUpdateObserver() {
        return qpUpdateObserver;
    }

    /**
     * 再次请求的间隔
     *
     * @return 毫秒
     */
    private int getRetryInterval(boolean isForceUpdating, boolean isUrgent) {
        // Examples: force updating with a network gives 0 ms, and with an empty net type gives
        // 3000. When not forcing, urgent gives 10000 and normal gives 300000.
        if (isForceUpdating) {
            // 强更中：无网络时3秒后重试，否则立即重试
            return "".equals(NetworkUtils.getCurrentNetType(ApplicationUtil.getContext())) ? 3 * 1000 : 0;
        } else if (isUrgent) {
            return DELAY_URGENT;
        } else {
            return DELAY_NORMAL;
        }
    }

    //如果返回true，会立马进行老包替换
    public boolean onReplaceQp(Package localPackage, Package remotePackage) {
        // Replace immediately when there is no remote package or its isLoaded field is 0.
        return remotePackage == null || remotePackage.isLoaded == 0;
    }

    /**
     * Last loading percentage sent. It starts at -1 so that 0 is still reported, and it is reset
     * on every request info.
     */
    private int prePro = -1;
    /**
     * 包请求
     */
    private OnPackageUpdateObserver qpUpdateObserver = new OnPackageUpdateObserver() {
        @Override
        public void onSendUpdateRequestFailure(String msg) {
            RxBus.inst().send(new RxEvent(EventConst.REQUEST_QP_INFOS_FAILED, msg));
            //再次更新
            RxBus.inst().send(new RxEvent(EventConst.REQUEST_QP_INFO, getRetryInterval(mForceUpdating, true)));
        }

        @Override
        public void onReceiveRequestInfo(Collection<Package> allPackage, Collection<Package> updatePackage, String url) {
            synchronized (mForceLock) {
                // The previous state is kept so that only a change in either direction is saved
                // and announced.
                boolean hadForceUpdating = mForceUpdating;
                // mForceUpdating is reset here and set again by any force package of this round.
                mForceUpdating = false;
                mForceSet.clear();
                int timeOut = 0;
                // Parse packages
                boolean hasNeedUpdate = false;
                // A null update collection is treated as empty, which leads to UPDATE_NO_QP.
                for (Package pkg : updatePackage != null ? updatePackage : new HashSet<Package>()) {
                    // Keeps the largest package timeout; timeouts 3000 and 8000 give 8000, which
                    // QpWaitingUpdater uses as its download wait in milliseconds.
                    if (timeOut < pkg.timeout) {
                        timeOut = pkg.timeout;
                    }
                    if (pkg.force) {
                        mForceUpdating = true;
                        mForceSet.add(pkg.packageId);
                    }
                    hasNeedUpdate = true;
                }
                // Save and dispatch update status
                if (!hadForceUpdating && mForceUpdating) {
                    SharedPreferenceUtil.putPreferences(TAG_FORCE_UPDATE, mForceUpdating);
                    RxBus.inst().send(new RxEvent(EventConst.START_FORCE_UPDATE_QP));
                }
                if (hadForceUpdating && !mForceUpdating) {
                    SharedPreferenceUtil.putPreferences(TAG_FORCE_UPDATE, mForceUpdating);
                    RxBus.inst().send(new RxEvent(EventConst.FINISH_FORCE_UPDATE_QP));
                }
                // Notify update info
                if (hasNeedUpdate) {
                    StringBuilder builder = new StringBuilder();
                    for (Package pkg : updatePackage) {
                        builder.append(pkgToString(pkg));
                        builder.append("\n");
                    }
                    // List order is timeout, packages, text; QpWaitingUpdater reads index 0 as an
                    // int.
                    RxBus.inst().send(new RxEvent(EventConst.SHOULD_UPDATE_QP,
                            Arrays.asList(timeOut, updatePackage, builder.toString())));
                } else {
                    // No update
                    RxBus.inst().send(new RxEvent(EventConst.UPDATE_NO_QP));
                }
            }
            //重置进度条信号量
            prePro = -1;
            //不管有没有更新,都需要重新请求通过上面的更新检测逻辑来实现轮询。
            //第一次直接进行状态记录，再次间隔一段时间后触发更新
            RxBus.inst().send(new RxEvent(EventConst.REQUEST_QP_INFO, getRetryInterval(false, false)));
        }

        @Override
        public void onPackageUpdateProgress(Package aPackage, long current, long total) {
            // Example: 512 of 1024 bytes gives 50, scaled to 35.0, sent as 35. A total of 0 makes
            // the long division throw ArithmeticException.
            int pro = (int) (current * 100 / total);
            //下载进度占总进度的70%
            double percent = pro * 0.7;
            //避免重复
            if (prePro < (int) percent) {
                RxBus.inst().send(new RxEvent(EventConst.UPDATE_QP_LOADING_PROGRESS, Arrays.asList((int) percent, mForceUpdating)));
                //记录上一次进度值
                prePro = (int) percent;
            }
        }

        @Override
        public void onDownloadFailure(Package aPackage, String errorMsg) {
            // Data list is the package, its text dump, and the message prefixed with "errorMsg".
            RxBus.inst().send(new RxEvent(EventConst.DOWNLOAD_QP_FAILURE, Arrays.asList(aPackage, pkgToString(aPackage), "errorMsg" + errorMsg)));
            //再次更新
            RxBus.inst().send(new RxEvent(EventConst.REQUEST_QP_INFO, getRetryInterval(mForceUpdating, true)));
        }

        private String pkgToString(Package pkg) {
            if (pkg == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            builder.append("\npackageId: ").append(pkg.packageId);
            builder.append("\nversion: ").append(pkg.version);
            builder.append("\ntimeout: ").append(pkg.timeout);
            builder.append("\nisLoaded: ").append(pkg.isLoaded);
            builder.append("\nforce: ").append(pkg.force);
            builder.append("\ntype: ").append(pkg.type);
            builder.append("\nisSecurity: ").append(pkg.isSecurity);
            builder.append("\nmd5: ").append(pkg.md5);
            builder.append("\nlength: ").append(pkg.length);
            builder.append("\npatchUrl: ").append(pkg.patchUrl);
            builder.append("\nurl: ").append(pkg.url);
            builder.append("\n");
            return builder.toString();
        }


        @Override
        public boolean onPackageUpdateImmediately(Package localPackage, Package remotePackage) {
            // While force updating, every package is replaced immediately, without asking
            // onReplaceQp.
            if (mForceUpdating) {
                // Did not notify when in force updating
                return true;
            }
            return onReplaceQp(localPackage, remotePackage);
        }

        @Override
        public void onPrepareSuccess(Package pkg) {
            RxBus.inst().send(new RxEvent(EventConst.PREPARE_QP_SUCCESS, Arrays.asList(pkg, pkgToString(pkg))));
        }

        @Override
        public void onPackageReplaceSuccess(Package pkg) {
            RxBus.inst().send(new RxEvent(EventConst.REPLACE_QP_SUCCESS, Arrays.asList(pkg, pkgToString(pkg))));
            synchronized (mForceLock) {
                // Each replaced force package is removed. When the last one goes, force mode ends,
                // is saved and FINISH_FORCE_UPDATE_QP is sent. Removing a non-force id changes
                // nothing.
                if (mForceUpdating) {
                    mForceSet.remove(pkg.packageId);
                    if (mForceSet.isEmpty()) {
                        mForceUpdating = false;
                        SharedPreferenceUtil.putPreferences(TAG_FORCE_UPDATE, mForceUpdating);
                        RxBus.inst().send(new RxEvent(EventConst.FINISH_FORCE_UPDATE_QP));
                    }
                }
            }
        }

        @Override
        public void onFinished() {
            //唯一的生命周期结束的回调，在各种异常，获取更新成功等操作会调用到
            RxBus.inst().send(new RxEvent(EventConst.REQUEST_FINISHED));
        }


        @Override
        public String getName() {
            return "UpdateListener (LV2)";
        }
    };
}
