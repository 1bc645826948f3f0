/*
 * Each init call returns a new launcher bound to the one ResultFragment tagged TAG in the
 * activity, adding that fragment first if it is absent. startActivityForResult stores the callback
 * on the fragment and starts the intent from it, and the fragment's onActivityResult hands the
 * result on.
 */
package com.evsafen.sdk.tool.activitylaunch;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;

/**
 * Starts an activity for a result and hands the result to a callback, through a fragment without
 * a view added to the calling activity, so the activity needs no onActivityResult of its own.
 */
public class ActivityLauncher {
    private static final String TAG = "ActivityLauncher";
    private final ResultFragment fragment;

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private ActivityLauncher(ResultFragment fragment) {
        this.fragment = fragment;
    }

    public static ActivityLauncher init(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        ResultFragment fragment = (ResultFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ResultFragment();
            manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            // Runs the add at once, so the fragment is attached before start calls
            // startActivityForResult on it; commitAllowingStateLoss lets the add go through even
            // after the activity has saved its state.
            manager.executePendingTransactions();
        }
        return new ActivityLauncher(fragment);
    }

    public void startActivityForResult(Intent intent, Callback callback) {
        fragment.start(intent, callback);
    }

    public static class ResultFragment extends Fragment {
        private Callback callback;

        void start(Intent intent, Callback callback) {
            this.callback = callback;
            // Every launch uses request code 1 and a single callback slot, so a second launch
            // before the first returns replaces the first callback.
            startActivityForResult(intent, 1);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The callback is cleared before it runs, so a result is delivered at most once; a
            // result arriving with no callback set, as in a recreated fragment, is dropped.
            Callback pending = callback;
            callback = null;
            if (pending != null) {
                pending.onActivityResult(resultCode, data);
            }
        }
    }
}
