/*
 * Watches the package base directory for deletes, modifications and moves, and acts when a file of
 * a currently loaded security package is touched. The observer splits the changed file name into a
 * package name and an MD5, then posts the check through QPIOUtils.post. The check looks the name
 * up in ResWizard's loadedPkg. On a match it reports to Wmonitor and shows a toast on the main
 * thread, then quits the app two seconds later. No events arrive until startWatching is called.
 */
package com.obdetro.reswizard.core;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obdetro.reswizard.WmonitorConstants;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.sdk.uelog.WmonitorUtils;
import com.evsafen.sdk.utils.AppUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.standardwormpex.toast.ShadowToast;

class FileSecurityMonitor {
    public static final String TAG = "PkgSecurityManager";

    void startWatching() {
        mFileObserver.startWatching();
    }

    private FileObserver mFileObserver = new FileObserver(QPIOUtils.baseDir.getAbsolutePath(), FileObserver.DELETE | FileObserver.MODIFY | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF | FileObserver.MOVED_FROM) {

        @Override
        public void onEvent(final int event, final String path) {
            QPLog.i(TAG, "event: " + event + " path: " + path);
            // A null result from splitFileName means the name does not have the package form, so
            // nothing is posted.
            final String[] ss = QPIOUtils.splitFileName(path);
            if (ss == null) {
                return;
            }
            QPIOUtils.post(new Runnable() {
                @Override
                public void run() {
                    localQPChanged(event, path, ss[0], ss[1]);
                }
            });
        }
    };

    private void localQPChanged(final int event, final String fileName, String name, String md5) {
        final Package pkg = ResWizard.getInstance().loadedPkg.get(name);
        // Only packages loaded with isSecurity == 1 are guarded; names that are not loaded are
        // ignored.
        if (pkg == null || pkg.isSecurity != 1) {
            return;
        }
        // A file with the same package name but a different MD5 from the loaded copy is ignored.
        if (!pkg.md5.equals(md5)) {
            return;
        }

        String eventName = null;
        // eventName only feeds the log line below; a code not listed leaves it null, while the
        // report still carries the raw event number.
        switch (event) {
            case FileObserver.MODIFY:
                eventName = "MODIFY";
                break;
            case FileObserver.DELETE_SELF:
                eventName = "DELETE_SELF";
                break;
            case FileObserver.MOVED_FROM:
                eventName = "MOVED_FROM";
                break;
            case FileObserver.DELETE:
                eventName = "DELETE";
                break;
            case FileObserver.MOVE_SELF:
                eventName = "MOVE_SELF";
                break;
        }
        final Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                WmonitorUtils.error(
                        WmonitorConstants.MODULE_LOCALPACKAGE, WmonitorConstants.MODULE_TYPE_LOCALPACKAGE_RUNNINGFILE_MODIFIED,
                        String.format("文件:%s被篡改,event:%s", fileName, event));
                ShadowToast.show(Toast.makeText(Utils.getContext(), "关键性文件遭篡改, 请重启App", Toast.LENGTH_LONG));
            }
        });
        QPLog.u(TAG, String.format("FileObserver.onEvent: event=%s fileName=%s",
                eventName, fileName));
        // This is posted on the same main-looper handler after the report, so the report and toast
        // run about 2000 ms before the app quits.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.quitApp(ApplicationUtil.getApplication());
            }
        }, 2000);
    }
}
