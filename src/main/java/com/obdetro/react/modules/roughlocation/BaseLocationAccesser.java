/*
 * Base for accessors that fetch one kind of location data and settle a promise. accessInfo is the
 * final entry point: when getPermission() returns null or empty it calls handleData at once,
 * otherwise it calls handleData only if that permission is granted and rejects with
 * CODE_FAILED_PERMISSION if not. Subclasses supply handleData(Promise) and may override
 * getPermission.
 */
package com.obdetro.react.modules.roughlocation;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.obdetro.react.modules.roughlocation.bean.BaseLocationInfo;
import com.evsafen.sdk.utils.ApplicationUtil;

public abstract class BaseLocationAccesser {

    protected Context context;
    private int infoType;
    /**
     * These codes match the literal "1" and "2" that subclasses pass to promise.reject.
     */
    public static final String CODE_FAILED_PERMISSION = "1";
    public static final String CODE_FAILED_OTHERS = "2";

    public BaseLocationAccesser(Context context, int infoType) {
        this.context = context;
        this.infoType = infoType;
    }

    protected abstract void handleData(Promise P);

    public final void accessInfo(Promise promise) {
        String permission = getPermission();
        if (TextUtils.isEmpty(permission)){
            handleData(promise);
            return;
        } else {
            if (checkPermission(permission)) {
                handleData(promise);
            } else {
                BaseLocationInfo info = new BaseLocationInfo(infoType);
                info.status = 2;
                promise.reject(CODE_FAILED_PERMISSION, "获取权限失败");
                return;
            }
        }
    }


    protected String getPermission() {
        return null;
    }

    /**
     * An overload with an empty body; calling it settles no promise unless a subclass overrides
     * it.
     */
    public void handleData(int accuracy, Promise promise) {

    }

    /**
     * Checks against the Application from ApplicationUtil, not the stored context. Below API 23 it
     * uses checkPermission with this process's pid and uid; from API 23 onward it uses
     * checkSelfPermission, which that level introduced.
     */
    protected boolean checkPermission(final String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Application application = ApplicationUtil.getApplication();
            return application.checkPermission(
                    permission,
                    android.os.Process.myPid(),
                    android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        } else {
            Application application = ApplicationUtil.getApplication();
            return application.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
