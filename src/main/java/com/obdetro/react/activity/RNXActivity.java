/*
 * Hosts a React Native page by forwarding almost every activity callback to an ActivityDelegate.
 * onCreate chooses the path. If the activity was recreated after being killed, or the initer's
 * root view is not registered, it relaunches the app's launcher activity and finishes. A fresh
 * launch builds a delegate from the ReactIniter in the intent. A multi-task resume reuses the
 * delegate handed over through onMultiTaskRestoreState. Boolean key and menu callbacks ask the
 * delegate first and fall back to the platform. It also forces the font scale to 1, and re-exposes
 * the key and context-menu listener registries as static pass-throughs.
 */
package com.obdetro.react.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.obdetro.react.init.RNXRootViewManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.SupportMultiTask;
import com.obdetro.tool.ProjectIdHolder;
import com.evsafen.sdk.tool.PageRecorder;
import com.evsafen.sdk.utils.Log;
import com.evsafen.standardwormpex.initutils.QUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RNXActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler, PermissionAwareActivity, PageRecorder.PageStateChangeConfiger, ProjectIdHolder, SupportMultiTask {
    private static final String TAG = "RNXActivity";

    /**
     * Starts as EMPTY rather than null, so callbacks that arrive before onCreate picks a delegate
     * do nothing.
     */
    private ActivityDelegate mDelegate = ActivityDelegate.EMPTY;
    private ReactIniter reactIniter;
    /**
     * Holds the decor view's flags as they were at the end of a successful onCreate. It stays 0 on
     * the paths that finish early.
     */
    private int mOriginalSystemUiVisibility;
    private int mVcTag;
    /**
     * Set by onMultiTaskSaveState. When true, onDestroy keeps the delegate alive instead of
     * destroying it.
     */
    protected boolean isInMultiTask = false;

    public static void addOnKeyEventListeners(DispatchKeyEventHandler.OnKeyEventListener onKeyEventListener) {
        DispatchKeyEventHandler.addOnKeyEventListeners(onKeyEventListener);
    }

    public static void addOnKeyEventListeners(String descript, DispatchKeyEventHandler.OnKeyEventListener onKeyEventListener) {
        DispatchKeyEventHandler.addOnKeyEventListeners(descript, onKeyEventListener);
    }

    public static void removeOnKeyEventListeners(String descript, DispatchKeyEventHandler.OnKeyEventListener onKeyEventListener) {
        DispatchKeyEventHandler.removeOnKeyEventListeners(descript, onKeyEventListener);
    }

    /**
     * 提供一组接口给APP，在创建ContextMenu时向RN派发一些更新.
     */
    public static void addContextItemSelectedListener(RNXDelegate.ContextItemSelectedListener contextItemSelectedListener) {
        RNXDelegate.addContextItemSelectedListener(contextItemSelectedListener);
    }

    public static void removeContextItemSelectedListener(RNXDelegate.ContextItemSelectedListener contextItemSelectedListener) {
        RNXDelegate.removeContextItemSelectedListener(contextItemSelectedListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        QUtil.traceBegin("ReactActOnCreate");
        super.onCreate(savedInstanceState);
        //当Activity因为内存不足被回收之后，重建Activity
        if (savedInstanceState != null) {
            // Returns before any delegate is created; recoverReactContext finishes this activity.
            recoverReactContext(savedInstanceState);
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.u(TAG, "extra is null " + getIntent());
            finish();
            return;
        }
        // An _restore_index_ extra of 0 or more marks a multi-task resume. When the key is absent
        // the default is -1, so the launch counts as fresh.
        boolean isResume = extras.getInt("_restore_index_", -1) >= 0;
        if (!isResume) {
            reactIniter = (ReactIniter) extras.getSerializable("INTENT_REACT_INITER");
            if (reactIniter == null) {
                Log.u(TAG, "reactIniter is null " + getIntent());
                finish();
                return;
            }
            // Passes a null bundle here, because savedInstanceState is already known to be null on
            // this path.
            if (RNXRootViewManager.getInstance().getRootView(reactIniter) == null) {//当创建完Application之后直接走RNXActivity
                Log.u(TAG, "创建完Application直接走RNXActivity的情况");
                recoverReactContext(savedInstanceState);
                return;
            }

            // The factory chooses the delegate class for this initer. onCreate is forwarded with
            // the null bundle.
            mDelegate = RNXDelegateFactory.create(RNXActivity.this, reactIniter);
            mDelegate.onCreate(savedInstanceState);
        } else {
            // mDelegate and mVcTag are set only by onMultiTaskRestoreState. Unless that ran on
            // this instance before onCreate, mDelegate is still EMPTY and this branch does
            // nothing.
            if (mDelegate instanceof RNXDelegate) {
                ((RNXDelegate) mDelegate).onCreateForRestoreActivity(mVcTag);
            }
        }


        // Captured after the delegate's onCreate, so flags the delegate added, such as
        // LAYOUT_FULLSCREEN in the rn30 variant, are part of the stored value.
        setOriginalSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (mDelegate == null) {
            return;
        }
        // The platform handles the intent only when the delegate returns false.
        if (!mDelegate.onNewIntent(intent)) {
            super.onNewIntent(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mDelegate != null) {
            mDelegate.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDelegate != null) {
            mDelegate.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDelegate != null) {
            mDelegate.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mDelegate != null) {
            mDelegate.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Outside multi-task mode the delegate is torn down. In multi-task mode it is kept for a
        // later activity, and only its content view is detached, because a view that still has a
        // parent cannot be added to another one.
        if (!isInMultiTask) {
            if (mDelegate != null) {
                mDelegate.onDestroy();
            }
        } else {
            //否则释放该rootview，防止重建时，rootview仍存在父布局
            View rootView = mDelegate.getContentView();
            if (rootView != null) {
                ViewParent parent = rootView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(rootView);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDelegate != null) {
            mDelegate.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mDelegate != null) {
            mDelegate.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Short-circuits: when the delegate returns true, the platform dispatch never runs and the
        // event counts as consumed.
        return (null != mDelegate && mDelegate.dispatchKeyEvent(event)) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (null != mDelegate && mDelegate.onKeyDown(keyCode, event))
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (null != mDelegate && mDelegate.onKeyUp(keyCode, event))
                || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return (null != mDelegate && mDelegate.onKeyLongPress(keyCode, event))
                || super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // When the delegate returns true it owns the back press, and under RN's
        // DefaultHardwareBackBtnHandler contract it can later call invokeDefaultOnBackPressed.
        // When mDelegate is null, the press is ignored.
        if (mDelegate != null) {
            if (!mDelegate.onBackPressed()) {
                super.onBackPressed();
                return;
            }
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        // A null or empty request is dropped, and the listener is never called.
        if (permissions == null || permissions.length == 0) {
            return;
        }
        if (null != mDelegate) {
            mDelegate.requestPermissions(permissions, requestCode, listener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The platform delivers empty arrays when the request was interrupted; those results are
        // not forwarded.
        if (permissions.length == 0) {
            return;
        }
        if (null != mDelegate) {
            mDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mDelegate != null) {
            mDelegate.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDelegate != null) {
            mDelegate.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return (mDelegate != null && mDelegate.onContextItemSelected(item))
                || super.onContextItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        if (mDelegate != null) {
            mDelegate.finish();
        }
    }

    @Override
    public Resources getResources() {
        // Pins fontScale to 1 so the system font-size setting does not scale text; for example, a
        // user setting of 1.3 is reset to 1. The shared Configuration is updated only when it
        // differs, so repeated calls cost little.
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != 1) {
            config.fontScale = 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * Restarts the app from its launcher activity with CLEAR_TOP and no transition, then always
     * finishes. A missing launch intent, or any other exception, is only logged.
     */
    private void recoverReactContext(Bundle savedInstanceState) {
        try {
            final Context applicationContext = getApplicationContext();
            Intent launchIntent = applicationContext.getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            applicationContext.startActivity(launchIntent);
            Log.u("backToReactVC: recoverReactContext()");
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            Log.u("recoverReactContextError", e.toString());
        }
        finish();
    }

    @Override
    public boolean configPageStateChangeInfo(JSONObject args, boolean resumed) throws JSONException {
        return false;
    }

    @Override
    public String getProjectId() {
        // Only an RNXDelegate is asked for the project id. EMPTY and any other delegate yield
        // native.
        if (mDelegate != null && (mDelegate instanceof RNXDelegate)) {
            return ((ProjectIdHolder) mDelegate).getProjectId();
        }
        return "native";
    }

    public int getOriginalSystemUiVisibility() {
        return mOriginalSystemUiVisibility;
    }

    private void setOriginalSystemUiVisibility(int originalSystemUiVisibility) {
        mOriginalSystemUiVisibility = originalSystemUiVisibility;
    }

    @Override
    public void onMultiTaskSaveState(int vcTag) {
        // The flag is set before forwarding, so the onDestroy that follows keeps the delegate for
        // the next activity instead of destroying it.
        isInMultiTask = true;
        if (mDelegate instanceof RNXDelegate) {
            ((RNXDelegate) mDelegate).onMultiTaskSaveState(vcTag);
        }
    }

    @Override
    public void onMultiTaskRestoreState(int vcTag, ActivityDelegate delegate) {
        // Rebinds the delegate handed over from an earlier activity to this instance. It must run
        // before onCreate for the restore branch there to use it.
        delegate.setActivity(this);
        mDelegate = delegate;
        mVcTag = vcTag;
    }

    @Override
    public ActivityDelegate getActivityDelegate() {
        return mDelegate;
    }
}
