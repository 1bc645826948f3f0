/*
 * Hands out activity classes from two fixed, numbered pools: up to 20 RNXActivityN classes and up
 * to 5 TransparentRNXActivityN classes, each loaded by name the first time it is needed and tagged
 * with the requesting project id. A lifecycle callback registered through init moves a class from
 * its used stack to its free stack when its activity finishes, so later requests reuse freed
 * classes before loading new numbers.
 */
package com.obdetro.react.activityfork;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obdetro.react.activity.RNXActivity;
import com.obdetro.react.activity.TransparentReactActivity;
import com.evsafen.sdk.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

public class ActivityHolder {

    /**
     * Eagerly created single instance; the constructor is private, so getInstance is the only way
     * to reach it.
     */
    private static ActivityHolder mActivityHolder = new ActivityHolder();

    private static final String TAG = "ActivityHolder";

    /**
     * A class sits on at most one of its pool's used or free stacks: allocation pops free and
     * pushes used, and recycling moves only a class it found on used.
     */
    private Stack<Class<? extends RNXActivity>> mUsedStack = new Stack<>();
    private Stack<Class<? extends RNXActivity>> mFreeStack = new Stack<>();
    private Stack<Class<? extends  RNXActivity>> mUsedTransparentStack = new Stack<>();
    private Stack<Class<? extends  RNXActivity>> mFreeTransparentStack = new Stack<>();

    /**
     * Overwritten on each allocation and not cleared on recycling, so it keeps the project of the
     * latest allocation of each class.
     */
    private Map<Class<? extends RNXActivity>, String> mClassToProjectIdMap = new HashMap<>();

    private String mSaveInstanceKey = UUID.randomUUID().toString();

    private ActivityHolder() {

    }

    public static ActivityHolder getInstance() {
        return mActivityHolder;
    }

    /**
     * Next class number to load; both counters start at 1 and only grow, so they count loads
     * rather than live activities.
     */
    private int index = 1;
    private int transparenIndex = 1;

    /**
     * Without this registration nothing is recycled, and every request loads a new class until the
     * limit throws.
     */
    public void init(Application application) {
        application.registerActivityLifecycleCallbacks(createActivityLifecycleCallback());
    }

    public Application.ActivityLifecycleCallbacks createActivityLifecycleCallback() {
        Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // Writes an entry under the random key into the saved state of every activity,
                // whether it is an RNX activity or not.
                outState.putString(mSaveInstanceKey, "");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if(!(activity instanceof RNXActivity)) {
                    return;
                }
                // Only a finishing destroy releases the class; a destroy without finishing, such
                // as one caused by a configuration change, leaves it in use.
                if (activity.isFinishing()) {
                    // Uses the same monitor as the synchronized allocation methods, so stack moves
                    // here and there never interleave.
                    synchronized (ActivityHolder.this) {
                        Class clazz = activity.getClass();
                        if (activity instanceof TransparentReactActivity) {
                            // getClass gives the exact runtime class, so only instances of the
                            // pooled classes themselves match; a class not found on the used stack
                            // is not pushed anywhere.
                            if (mUsedTransparentStack.remove(clazz)) {
                                Log.d(TAG, "Recycle TransparentRNXActivity " + clazz.getName());
                                mFreeTransparentStack.push(clazz);
                            }
                        } else {
                            if (mUsedStack.remove(clazz)) {
                                Log.d(TAG, "Recycle activity " + clazz.getName());
                                mFreeStack.push(clazz);
                            }
                        }
                    }
                }
            }
        };
        return callback;
    }

    /**
     * Reuses the most recently freed class first. Example: on an empty pool, the first call loads
     * RNXActivity1 and index becomes 2; once that activity finishes, the next call pops
     * RNXActivity1 again instead of loading RNXActivity2.
     */
    public synchronized Class<? extends RNXActivity> getEmptyActivityClass(String projectId) {
        Class clazz;
        if(!mFreeStack.isEmpty()) {
            clazz = mFreeStack.pop();
            mClassToProjectIdMap.put(clazz, projectId);
            mUsedStack.push(clazz);
            Log.d(TAG, "getEmptyActivityClass() free activity" + clazz.getName());
            return clazz;
        }

        // Caps the pool at RNXActivity1 to RNXActivity20; with nothing free, a request for a 21st
        // class throws.
        if (index > 20) {
            throw new RuntimeException("Activity stack used up!");
        }

        try {
            clazz = Class.forName(String.format("com.obdetro.react.activityfork.RNXActivity%d", index++));
            mClassToProjectIdMap.put(clazz, projectId);
            mUsedStack.push(clazz);
            Log.d(TAG, "getEmptyActivityClass() new activity" + clazz.getName());
            return clazz;
        } catch (ClassNotFoundException e) {
        }
        // Reached only when the numbered class cannot be loaded; by then index has already
        // advanced past that number.
        return null;
    }

    public synchronized Class<? extends RNXActivity> getTransparentActivityClass(String projectId) {
        Class clazz;
        if(!mFreeTransparentStack.isEmpty()) {
            clazz = mFreeTransparentStack.pop();
            mClassToProjectIdMap.put(clazz, projectId);
            mUsedTransparentStack.push(clazz);
            Log.d(TAG, "getTransparentActivityClass() free activity" + clazz.getName());
            return clazz;
        }

        // The same cap with five classes, TransparentRNXActivity1 to TransparentRNXActivity5.
        if (transparenIndex > 5) {
            throw new RuntimeException("Transparent Activity stack used up!");
        }
        try {
            clazz = Class.forName(String.format("com.obdetro.react.activityfork.TransparentRNXActivity%d", transparenIndex++));
            mClassToProjectIdMap.put(clazz, projectId);
            mUsedTransparentStack.push(clazz);
            Log.d(TAG, "getTransparentActivityClass() new activity" + clazz.getName());
            return clazz;
        } catch (ClassNotFoundException e) {

        }
        return null;
    }

    /**
     * Returns null for a class this holder never allocated.
     */
    public String getProjectIdFromActivityClass(Class<? extends RNXActivity> clz) {
        return mClassToProjectIdMap.get(clz);
    }

}
