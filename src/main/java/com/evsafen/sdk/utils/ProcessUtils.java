/*
 * Passes the main-process check to the errors package's ProcessUtils, holding the class lock.
 */
package com.evsafen.sdk.utils;

import android.content.Context;

public class ProcessUtils {

  public synchronized static boolean isInMainProcess(Context context) {
    return com.evsafen.sdk.errors.util.ProcessUtils.isInMainProcess(context);
  }
}
