/*
 * Mirrors the app's own task as a stack of ActivityHolder entries, fed by the lifecycle callbacks
 * an application registers. Two structures share the holders: mHolderStack keeps launch order for
 * activities in this app's task, with the newest on top, while mHolderList tracks every live
 * activity, including ones in other tasks. A created activity is either pushed as new or, if its
 * saved-state or intent key names an existing holder, rebound and moved to the top. Resuming pops
 * everything above the resumed activity, and a finishing destroy removes it. The unique key
 * written into saved state lets a recreated activity reclaim its old stack position.
 */
package com.evsafen.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * activity栈
 */
public class ActivityStackUtil {

    /**
     * Bundle key under which a holder's uniqueKey travels, in saved instance state or in launch
     * intent extras.
     */
    public static final String ACTIVITY_STACK_BUNDLE_TOKEN = "ActivityStackUtil_stack_token";
    private static final Boolean STACK_DEBUG = true;
    /**
     * Next key to hand out; each activity-backed holder takes the current value and advances it,
     * so counter keys start at 1 and -1 is free to mean no key.
     */
    private static int activityUniqueKey = 1;

    /**
     * Pairs an activity class with a weak reference to its current instance and a key that
     * survives recreation, so a stack entry outlives any single instance.
     */
    public static class ActivityHolder {
        public final Class<? extends Activity> clazz;
        private WeakReference<? extends Activity> reference;
        public int uniqueKey;

        public ActivityHolder(Activity activity) {
            this.clazz = activity.getClass();
            this.reference = new WeakReference<Activity>(activity);
            this.uniqueKey = activityUniqueKey++;
        }

        /**
         * Builds a holder with no activity reference, so getActivity returns null until
         * onActivityCreated finds it by key and binds an instance.
         */
        public ActivityHolder(Class<? extends Activity> clazz, int uniqueKey) {
            this.clazz = clazz;
            this.uniqueKey = uniqueKey;
        }

        public Activity getActivity() {
            if (reference != null) {
                return reference.get();
            }
            return null;
        }
    }

    /**
     * Own-task holders in launch order; index 0 is the oldest, and peek gives the current top.
     */
    private static Stack<ActivityHolder> mHolderStack = new Stack<>();
    /**
     * Holders of currently live activities from any task, added on create and removed on destroy;
     * a holder leaves this list on every destroy, even when it stays in the stack.
     */
    private static List<ActivityHolder> mHolderList = new ArrayList<>();

    /**
     * Dumps the stack from top to bottom, showing each key and whether its activity is still
     * reachable.
     */
    private static void showActivityStack(String action) {
        Log.d("蛤?", "----------------" + action + "-----------------");
        for (int i = mHolderStack.size() - 1; i >= 0; i--) {
            ActivityHolder holder = mHolderStack.get(i);
            boolean hasRefrence = holder.reference != null && holder.reference.get() != null;
            Log.d("蛤?", String.format("| [%s][%s] %s",
                    holder.uniqueKey, hasRefrence, holder.clazz));
        }
        Log.d("蛤?", "---------------------------------");
    }

    /**
     * Returns null when the stack is empty or when the top holder's activity has been garbage
     * collected.
     */
    public static Activity getCurrentTopActivity() {
        if (mHolderStack.isEmpty()) {
            return null;
        } else {
            ActivityHolder holder = mHolderStack.peek();
            if (holder != null) {
                return holder.getActivity();
            }
        }

        return null;
    }

    private static Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            // Activities outside this app's task are only listed, never stacked, so they cannot
            // change the stack order.
            boolean isSelfTask = isInSelfTask(activity);
            if (!isSelfTask) {
                mHolderList.add(new ActivityHolder(activity));
                return;
            }

            // The saved-state key wins over an intent key: a recreated instance reclaims its own
            // holder, while a fresh launch may carry a key in its intent extras.
            int key = -1;
            boolean keyFromSavedState = false;
            if (savedInstanceState != null) {
                key = savedInstanceState.getInt(ACTIVITY_STACK_BUNDLE_TOKEN, -1);
                keyFromSavedState = key != -1;
            }
            if (key == -1 && activity.getIntent() != null) {
                Bundle bundle = activity.getIntent().getExtras();
                if (bundle != null) {
                    key = bundle.getInt(ACTIVITY_STACK_BUNDLE_TOKEN, -1);
                }
            }

            // Looks in the live list first, then the stack, so a recreated activity whose holder
            // was dropped from the list on destroy is still found in the stack.
            ActivityHolder holder = getHolder(key);
            // A saved key only belongs to a holder whose previous instance was destroyed; a holder
            // still listed belongs to a live activity, so the key came from an earlier process.
            if (holder != null && keyFromSavedState && mHolderList.contains(holder)) {
                holder = null;
            }

            if (holder == null) {
                // No usable key, so a new holder with a fresh key goes on top.
                holder = new ActivityHolder(activity);
                mHolderStack.push(holder);
                mHolderList.add(holder);
            } else {
                mHolderStack.remove(holder); // 将当前项拿起来
                mHolderList.remove(holder);
                // Rebinds the holder to the new instance while it keeps its key and class.
                // Example: stack [A1, B2] with B recreated under saved key 2 removes holder 2,
                // rebinds it and pushes it back on top.
                holder.reference = new WeakReference<>(activity);
                mHolderStack.push(holder); // 然后放到最上面
                mHolderList.add(holder);
            }
            if (STACK_DEBUG) showActivityStack("created");
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Popping above the resumed activity discards holders of activities finished or lost
            // in between. Example: stack [A, B, C] with C on top and B resumed pops C, then pops B
            // and pushes it back. If no holder matches, the stack ends up empty.
            if (!isInSelfTask(activity)) return;
            // 弹出栈顶，直到找到当前activity为止
            while (!mHolderStack.isEmpty()) {
                ActivityHolder holder = mHolderStack.pop();
                if (holder.getActivity() == activity) {
                    mHolderStack.push(holder);
                    break; // 当activity相同时再退出
                }
            }
            if (STACK_DEBUG) showActivityStack("resumed");

            // Compares the own count with the first running task's activity count and logs any
            // mismatch; a -1 from getSystemActivityNum also counts as a mismatch.
            int stackSize = mHolderStack.size();
            int systemSize = getSystemActivityNum();
            if (stackSize != systemSize) {
                Log.u("ActivityStackUtil", String.format(Locale.CHINA, "own %d != %d", stackSize, systemSize));
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // 保存key，重建时通过savedInstanceState取回
            ActivityHolder holder = getHolder(activity);
            if (holder != null) {
                outState.putInt(ACTIVITY_STACK_BUNDLE_TOKEN, holder.uniqueKey);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Drops the first listed holder of this instance before checking isFinishing, so a
            // recreated activity's old holder leaves the list but stays stacked for the new
            // instance to reclaim by key.
            for (int i = 0; i < mHolderList.size(); i++) {
                if (mHolderList.get(i).getActivity() == activity) {
                    mHolderList.remove(i);
                    break;
                }
            }
            // A destroy without finishing, such as a configuration change, keeps the stack
            // position for the recreated instance.
            if (!activity.isFinishing()) {
                return;
            }

            // 将这个activity从堆栈中移除
            Stack<ActivityHolder> tmp = new Stack<>();
            // Pops into tmp until the matching holder is found and discarded, then pushes tmp back
            // so the others keep their order; with no match, every holder is restored.
            while (!mHolderStack.isEmpty()) {
                ActivityHolder holder = mHolderStack.pop();
                if (activity == holder.getActivity()) {

                    // 退出，不加holder进tmp
                    break;
                } else {
                    tmp.push(holder);
                }
            }
            while (!tmp.isEmpty()) {
                mHolderStack.push(tmp.pop());
            }
            if (STACK_DEBUG) showActivityStack("destroyed");
        }
    };

    protected static Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return activityLifecycleCallbacks;
    }

    /**
     * Classes in stack iteration order, oldest first.
     */
    public static List<Class<? extends Activity>> getActivityClassList() {
        List<Class<? extends Activity>> list = new ArrayList<>();
        for (ActivityHolder holder : mHolderStack) {
            list.add(holder.clazz);
        }

        return list;
    }

    public static int getActivityStackSize() {
        return mHolderStack.size();
    }

    public static ActivityHolder getHolder(Activity activity) {
        for (ActivityHolder holder : mHolderList) {
            if (holder.getActivity() == activity) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Searches the live list before the stack; counter keys start at 1, so -1 matches none of
     * them.
     */
    public static ActivityHolder getHolder(int uniqueKey) {
        for (ActivityHolder holder : mHolderList) {
            if (holder.uniqueKey == uniqueKey) {
                return holder;
            }
        }
        for (ActivityHolder holder : mHolderStack) {
            if (holder.uniqueKey == uniqueKey)
                return holder;
        }

        return null;
    }

    /**
     * 获取Activity堆栈内容的一份拷贝
     */
    public static List<ActivityHolder> getActivityHolders() {
        return new ArrayList<>(mHolderStack);
    }

    /**
     * Peeks at the key the next new holder will get without consuming it.
     */
    public static int getNextUniquekey() {
        return activityUniqueKey;
    }

    /**
     * True when some running task has this activity's task id and a base activity from this app's
     * package.
     */
    public static boolean isInSelfTask(Activity activity) {
        int taskId = activity.getTaskId();
        final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
            String pkgName = task.baseActivity.getPackageName();
            if (activity.getPackageName().equals(pkgName)
                    && taskId == task.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places a holder at a given stack index, 0 being the bottom, without adding it to the live
     * list.
     */
    @Deprecated
    public static void insertActivity(int position, ActivityHolder holder) {
        mHolderStack.add(position, holder);

        if (STACK_DEBUG) showActivityStack("insert");
    }

    /**
     * Reads numActivities of the first task returned by getRunningTasks, or returns -1 when no
     * task information comes back.
     */
    private static int getSystemActivityNum() {
        final ActivityManager activityManager = (ActivityManager) ApplicationUtil.getContext().
                getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> tasksInfoList = activityManager.
                getRunningTasks(Integer.MAX_VALUE);

        if (tasksInfoList != null && tasksInfoList.size() != 0) {
            ActivityManager.RunningTaskInfo runningTaskInfo = tasksInfoList.get(0);
            return runningTaskInfo.numActivities;
        }
        return -1;
    }
}
