/*
 * Keeps one UE log session id per stretch of use. The id is created lazily by getSession and
 * replaced when the app returns to the foreground after more than five minutes in background.
 */
package com.evsafen.sdk.uelog;

import android.os.SystemClock;
import android.text.TextUtils;

import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.MD5Util;
import com.evsafen.sdk.uelogutil.ULStringUtils;

/**
 * UEL session 生成及管理
 */
public class SessionManager {

    private static SessionManager sInstance;

    private String mSession;

    /**
     * Elapsed realtime when the app last went to background. A value of 0 means it is in
     * foreground or has not gone to background yet.
     */
    private long mBackgroundTime;

    private SessionManager() {
        AppStateUtil.addAppStateListener(new AppStateUtil.AppState() {
            @Override
            public boolean onBackground() {
                mBackgroundTime = SystemClock.elapsedRealtime();
                return false;
            }

            @Override
            public boolean onForeground() {
                if (mBackgroundTime != 0 && SystemClock.elapsedRealtime() - mBackgroundTime > 5*60*1000) {
                    //如果五分钟内未回到前台，则重新生成session
                    mSession = generateSession();
                }
                mBackgroundTime = 0;
                return false;
            }
        }, true);
    }

    public static SessionManager getInstance() {
        if (sInstance == null) {
            synchronized (SessionManager.class) {
                if(sInstance == null) {
                    sInstance = new SessionManager();
                }
            }
        }
        return sInstance;
    }

    private String generateSession() {
        // currentThreadTimeMillis is the calling thread's CPU time, not wall time. The ten random
        // characters keep ids apart, and MD5 turns the combination into a fixed-length id.
        String session = SystemClock.currentThreadTimeMillis() + ULStringUtils.randomString(10);
        return MD5Util.MD5(session);
    }

    public String getSession() {
        if (TextUtils.isEmpty(mSession)) {
            mSession = generateSession();
            Log.e("session", mSession);
        }
        return mSession;
    }
}
