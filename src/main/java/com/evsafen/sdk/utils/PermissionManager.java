/*
 * A process-wide singleton for runtime permission requests. requestPermissions asks the current
 * top activity and queues the listener. The activity's result callback must be passed on to
 * onRequestPermissionsResult, which offers the result to every queued listener. Any listener that
 * returns true is dropped. Listeners added with addAlwaysPermissionListener go into the same list
 * and follow the same rule. Without a top activity, or below API 23, the answer comes back
 * synchronously.
 */
package com.evsafen.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    /**
     * Return true to be removed from the list once this result has been handled.
     */
    public interface PermissionListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * This is put into grantResults when there is no top activity. It differs from the granted
     * value 0 and the denied value -1.
     */
    public static int PERMISSION_UNKNOWN = -2;

    private static PermissionManager sManager = new PermissionManager();

    /**
     * Listeners are offered results in the order they were added.
     */
    private List<PermissionListener> mPermissionListeners = new ArrayList<>();

    public static PermissionManager getInstance() {
        return sManager;
    }

    public int checkPermission(String permission, int pid, int uid) {
        return ApplicationUtil.getApplication().checkPermission(permission, pid, uid);
    }

    /**
     * Below API 23, permissions are granted at install time, so the check is made with this
     * process's pid and uid.
     */
    public int checkSelfPermission(String permission) {
        Context context = ApplicationUtil.getApplication().getApplicationContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.checkPermission(permission, Process.myPid(), Process.myUid());
        } else {
            return context.checkSelfPermission(permission);
        }
    }

    /**
     * Returns false when there is no top activity or the API level is below 23.
     */
    public boolean shouldShowRequestPermissionRationale(String permission) {
        Activity activity = ActivityStackUtil.getCurrentTopActivity();
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        // A requestCode of 1001 passes and 1000 throws.
        if (requestCode <= 1000) {
            throw new IllegalArgumentException("native的requestCode必须大于1000");
        }

        Activity activity = ActivityStackUtil.getCurrentTopActivity();
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPermissionListeners.add(listener);
            // Activity.requestPermissions exists only from API 23; lower levels take the branch
            // below.
            activity.requestPermissions(permissions, requestCode);
        } else {
            // Without a top activity the listener is called at once with PERMISSION_UNKNOWN for
            // every permission; below API 23 it is called at once with the current state.
            int[] grantResults = new int[permissions.length];
            for (int i = 0; i < grantResults.length; i++) {
                grantResults[i] = activity == null ? PERMISSION_UNKNOWN : checkSelfPermission(permissions[i]);
            }
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Iterating over a copy lets listeners be removed during the loop without a
        // ConcurrentModificationException.
        List<PermissionListener> listeners = new ArrayList<>(mPermissionListeners);
        for (PermissionListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            // Every listener sees every result whatever its requestCode, so each listener must
            // check the code itself.
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                removePermissionListener(listener);
            }
        }
    }

    public void addAlwaysPermissionListener(PermissionListener permissionListener) {
        mPermissionListeners.add(permissionListener);
    }

    /**
     * List.remove drops only the first equal entry, so a listener added twice stays queued once.
     */
    private void removePermissionListener(PermissionListener permissionListener) {
        mPermissionListeners.remove(permissionListener);
    }
}
