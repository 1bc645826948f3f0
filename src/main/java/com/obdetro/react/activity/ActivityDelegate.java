/*
 * Defines the callbacks a host activity forwards to a delegate: lifecycle, activity results, keys,
 * back, permissions, focus, configuration, context menu, finish and new intents. Every method here
 * does nothing. The boolean ones return false and getContentView returns null, so a host that
 * falls back to its own handling on false or null acts as if no delegate were present. Subclasses
 * override only the calls they need.
 */
package com.obdetro.react.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.facebook.react.modules.core.PermissionListener;

/**
 * ReactActivity的代理协议，用于分多种RN容器
 */
public abstract class ActivityDelegate {

    /**
     * A shared instance with no activity that hosts can use as a default, so callbacks forwarded
     * before a real delegate is chosen do nothing. It is static, so calling setActivity on it
     * would affect every holder.
     */
    public static final ActivityDelegate EMPTY = new ActivityDelegate(null) {};

    public ActivityDelegate(Activity activity) {
        mActivity = activity;
    }

    protected Activity mActivity;

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    protected void onCreate(Bundle savedInstanceState) {
    }

    protected void onStart() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onStop() {
    }

    public void onDestroy() {
    }

    protected void onSaveInstanceState(Bundle outState) {
        
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    public void invokeDefaultOnBackPressed() {
    }

    public void requestPermissions(
            String[] permissions,
            int requestCode,
            PermissionListener listener) {
    }

    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    public void finish() {
    }

    /**
     * False means the intent was not consumed, so the host should run its default handling.
     */
    protected boolean onNewIntent(Intent intent) {
        return false;
    }

    public View getContentView() {
        return null;
    }
}
