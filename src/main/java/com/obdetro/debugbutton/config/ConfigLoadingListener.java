package com.obdetro.debugbutton.config;

/**
 * Told how loading a project's online config ended. It may be called off the main thread.
 */
public interface ConfigLoadingListener {
    void onSuccess();

    /**
     * Called only with a non-null message; a null message goes to onSuccess instead.
     */
    void onFailure(String msg);
}
