/*
 * Restarts the app's entry screen after a React JS engine fails. `reload` looks up the
 * `ReactInstanceManager` and its `ReactIniter` for a project, broadcasts a loading-error event on
 * `RxBus`, and resolves the launcher activity by reflection. It then registers a foreground
 * listener, so the relaunch happens the next time the app comes to the foreground rather than
 * immediately.
 */
package com.obdetro.react.init;

import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.obdetro.kit.EventConst;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.AppUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;

public class ReloadHelper {
    public static final String TAG = ReloadHelper.class.getSimpleName();

    /**
     * 刷新一个 ReactInstanceManager 中的 JS 引擎并返回 Boolean 值；
     *   回到前台时重新启动入口 Activity。
     */
    public static boolean reload(String projectId) {
        /**
         * 获取 ReactInstanceManager
         */
        ReactInstanceManager instanceManager = ReactHostManager.getInstance().getReactInstanceManager(projectId);
        // With no manager for this project the method stops here, so no event is sent and no
        // listener is registered.
        if (instanceManager == null) {
            return false;
        }

        /**
         * 获取此 ReactInstanceManager 对应的 ReactIniter，并发送加载失败事件
         */
        ReactIniter reactIniter = ReactHostManager.getInstance().getReactIniter(instanceManager.getProjectId());
        // The initer is looked up by the manager's own project id, which may differ from the
        // `projectId` argument.
        if (reactIniter == null) {
            return false;
        }
        // The error event carries the initer so subscribers know which engine failed. It is sent
        // before the launcher lookup, so it goes out even if that lookup then fails.
        RxBus.inst().send(new RxEvent(EventConst.LOADING_RNX_ERROR, reactIniter));


        /**
         * 通过反射方式获取入口 Activity
         */
        Class splashActivityClass;
        try {
            // If the launcher class cannot be loaded, the method returns false with the error
            // event already sent and no relaunch scheduled.
            String name = AppUtils.getLauncherActivityName();
            splashActivityClass = Class.forName(name);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Cannot find splash activity", e);
            return false;
        }

        /**
         * 监听前后台状态
         */
        AppStateUtil.addAppStateListener(new AppStateUtil.AppState() {
            @Override
            public boolean onBackground() {
                // Going to the background is ignored; only the foreground transition triggers the
                // relaunch.
                return false;
            }
            @Override
            public boolean onForeground() {
                /**
                 * 如果 Top Activity 为 BaseSplashActiivty 时，应将此 Top Activity 结束(finish)
                 */
                if (ActivityStackUtil.getCurrentTopActivity() instanceof BaseSplashActivity) {
                    // A splash screen already on top is finished so that it is not left under the
                    // fresh one started below.
                    ActivityStackUtil.getCurrentTopActivity().finish();
                }

                /**
                 * 启动入口 Activity
                 */
                Intent intent = new Intent(ApplicationUtil.getApplication(), splashActivityClass);
                // `CLEAR_TASK` only works together with `NEW_TASK`, and `NEW_TASK` is also
                // required because the start comes from the Application context rather than an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The extra is read by the launched activity, which is not part of this class.
                intent.putExtra("intent_ignore_is_task_root", true);
                ApplicationUtil.getApplication().startActivity(intent);
                return true;
            }
        }, true);

        // True means only that the relaunch is scheduled; the restart itself waits for the next
        // foreground event.
        return true;
    }


}
