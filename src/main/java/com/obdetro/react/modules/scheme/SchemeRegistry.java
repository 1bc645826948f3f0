/*
 * A process-wide stack of activities held by weak references, so an activity destroyed without
 * unregistering can still be garbage-collected.
 */
package com.obdetro.react.modules.scheme;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The scheme activities on screen, newest last; SchemeModule.schemeCallback sets its result on the
 * newest.
 */
public class SchemeRegistry {
    private static final SchemeRegistry sInstance = new SchemeRegistry();

    private final List<WeakReference<Activity>> mActivities = new ArrayList<>();

    public static SchemeRegistry getInstance() {
        return sInstance;
    }

    public synchronized void register(Activity activity) {
        mActivities.add(new WeakReference<>(activity));
    }

    public synchronized void unregister(Activity activity) {
        // Walks backwards so that removing an entry does not shift the entries not yet visited. On
        // the way it removes every copy of the activity and every cleared reference.
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            Activity registered = mActivities.get(i).get();
            if (registered == null || registered == activity) {
                mActivities.remove(i);
            }
        }
    }

    public synchronized Activity getLatest() {
        // Skips cleared references and returns the newest activity still alive, or null if none is
        // left.
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            Activity activity = mActivities.get(i).get();
            if (activity != null) {
                return activity;
            }
        }
        return null;
    }
}
