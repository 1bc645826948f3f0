/*
 * Declares how a host exposes its ActivityDelegate and saves or restores its state under an
 * integer index.
 */
package com.obdetro.react.init;

import com.obdetro.react.activity.ActivityDelegate;

public interface SupportMultiTask {

    ActivityDelegate getActivityDelegate();

    void onMultiTaskSaveState(int index);

    void onMultiTaskRestoreState(int index, ActivityDelegate activityDelegate);
}
