/*
 * Runs the wrapped Runnable and discards any RuntimeException it throws; Errors still propagate.
 */
package com.evsafen.standardwormpex.toast;

public class CaughtRunnable implements Runnable {

    private final Runnable mRunnable;

    public CaughtRunnable(Runnable runnable) {
        mRunnable = runnable;
    }

    @Override
    public void run() {
        try {
            mRunnable.run();
        } catch (RuntimeException e) {
        }
    }
}
