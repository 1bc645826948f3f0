/*
 * Keeps a process-wide binding to a log-collecting service in another package, found by explicit
 * action and package, and forwards log strings to it through the ICuteAndRoll binder interface.
 * init creates a main-looper handler and binds. The connection callbacks set isServiceConnected
 * and schedule a rebind on that handler when the binder is null or the service disconnects.
 * putUELog sends only while connected and otherwise logs an error and drops the string.
 */
package com.evsafen.sdk.tool;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.garronix.util.ICuteAndRoll;

public class UELogServiceConnecter {
    private static String TAG = "UELogService";
    public boolean isServiceConnected;
    Context mContext;
    Handler mHandler;
    ICuteAndRoll remoteService;
    private static UELogServiceConnecter sInstance = new UELogServiceConnecter();

    public static UELogServiceConnecter getInstance() {
        return sInstance;
    }

    private UELogServiceConnecter() {
    }

    public void init(Context context) {
        LogDog.e(TAG, "init");
        if (isServiceConnected) {
            return;
        }
        // The handler must exist before binding, because both connection callbacks post retries to
        // it.
        mHandler = new Handler(Looper.getMainLooper());
        initService(context);
    }

    private Runnable mServiceInitRunnable = new Runnable() {
        @Override
        public void run() {
            LogDog.e(TAG, "do mServiceInitRunnable");
            // Rebinds with the context saved by the most recent initService call.
            initService(mContext);
        }
    };

    private Runnable mCheckStatus = new Runnable() {
        @Override
        public void run() {
            if (!isServiceConnected) {
                LogDog.e(TAG, "aidl still not connected,try again after 3 seconds");
                initService(mContext);
            }
        }
    };

    private synchronized void initService(Context context) {
        LogDog.e(TAG, "initService");
        mContext = context;
        Intent it = new Intent("com.garronix.app.printapp.HandlerUELogService");
        it.setPackage("com.garronix.app.printapp");
        context.bindService(it, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                remoteService = ICuteAndRoll.Stub.asInterface(service);
                if (remoteService == null) {
                    // A null interface leaves the flag false, and the bind is retried after 5
                    // seconds.
                    mHandler.postDelayed(mServiceInitRunnable, 5000);
                    return;
                }
                isServiceConnected = true;
                LogDog.u(TAG, "conServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                isServiceConnected = false;
                // The bind is retried after 1 second, and any putUELog calls made before
                // reconnection are dropped.
                mHandler.postDelayed(mServiceInitRunnable, 1000);
                LogDog.u(TAG, "onServiceDisconnected");
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /*****************************
     * 提供的接口方法声明
     *****************************/
    public void putUELog(String uelog) {
        // remoteService is used only behind this flag, which is set just after a non-null
        // interface is stored.
        if (isServiceConnected) {
            try {
                remoteService.putUELog(uelog);
            } catch (RemoteException e) {
                e.printStackTrace();
                LogDog.e(TAG, "putUELog Exception " + e.getMessage());
            }
        } else {
            LogDog.e(TAG, "isServiceConnected " + isServiceConnected + " putUELog");
        }
    }
}
