/*
 * Installs a process-wide crash handler that, on the first uncaught exception, collects crash data
 * through UncaughtExceptionManager and hands it, with logcat output and a thread dump, to
 * CrashSendService. It then passes the exception on to whatever default handler was installed
 * before it. init must run first: it supplies the Application used for collection and sending, and
 * it decides whether breakpad native capture and the Java handler are enabled.
 */
package com.evsafen.sdk.errors;

import android.app.Application;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evsafen.sdk.errors.util.CHFileUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class EvsafenUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
  public static final String TAG = "EvsafenUncaught";
  private static EvsafenUncaughtExceptionHandler sInstance = new EvsafenUncaughtExceptionHandler();
  /**
   * Static, so one flag covers every thread; once it is set, later crashes are only logged.
   */
  private static final AtomicBoolean sent = new AtomicBoolean(false);

  public static EvsafenUncaughtExceptionHandler getInstance() {
    return sInstance;
  }

  private Application mApplication;
  private Thread.UncaughtExceptionHandler mDefaultCrashHandler;

  private EvsafenUncaughtExceptionHandler() {

  }

  public void init(Application application, boolean enableBreakpad, boolean enableDefaultHandler) {
    mApplication = application;
    if (enableBreakpad) {
      new CrashHandler().initBreakPad(CHFileUtils.getCrashDir(application).getAbsolutePath());
    }
    if (enableDefaultHandler) {
      // The previous default handler is saved before this one replaces it, so the crash still
      // reaches it afterwards.
      mDefaultCrashHandler = java.lang.Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(this);
    }
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    if(!sent.compareAndSet(false, true)) {
      Log.e(TAG, "ignore_repeat_crash", throwable);
      return;
    }
    try {
      sendAndSaveCrashInfo(UncaughtExceptionManager.generateCrashInfo(thread, throwable, mApplication));
    } catch (Throwable t) {
      Log.e(TAG, "Error while save log", t);
    } finally {
      try {
        if (mDefaultCrashHandler != null) {
          mDefaultCrashHandler.uncaughtException(thread, throwable);
        }
      } catch (Throwable t) {
        Log.e(TAG, "Error invoke parent ExceptionHandler", t);
      }
    }
  }

  private void sendAndSaveCrashInfo(Map<String, String> crashInfo) throws JsonProcessingException {
    String threadInfo =  UncaughtExceptionManager.getAllThreadInfos();
    // Thread dumps longer than 80 * 1024 (81920) characters are dropped entirely, not truncated.
    if(threadInfo != null && threadInfo.length() > 80 * 1024) {
      threadInfo = null;
    }
    String mPageHistory = crashInfo.remove("_pageHistory");
    Log.e(TAG, "Start send and save the crash file.");
    CrashSendService.sendCrash(mApplication, crashInfo, null,
            UncaughtExceptionManager.exec("logcat -d -v threadtime -b main", 1000l, 20 * 1024),
            UncaughtExceptionManager.exec("logcat -d -v threadtime -b events", 1000l, 5 * 1024),
            mPageHistory, threadInfo);
  }
}
