/*
 * Splash screen that decides on launch whether to run at all, then starts app initialization and
 * shows a launch image. onCreate finishes at once when interceptOnCreate reports a conflict;
 * otherwise it logs whether this is the process's first launch, starts a NormalFlowManager and
 * shows the splash. NormalFlowManager adapts DefaultFlowManager callbacks to this activity: it
 * drives the loading bar, picks one of two progress dialogs, supplies the ReactIniter and starts
 * the next activity once the app is in the foreground. The splash finishes itself from onStop
 * rather than through the flow's closeSelf, and the back key does nothing.
 */
package com.obdetro.kit.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.infer.annotation.Assertions;
import com.facebook.rn30.react.R;
import com.obdetro.kit.widget.LoadingProgress;
import com.obdetro.react.CustomSplashProvider;
import com.obdetro.react.init.DefaultFlowManager;
import com.obdetro.react.init.DefaultProgressDialog;
import com.obdetro.react.init.EmptyProgressDialog;
import com.obdetro.react.init.ProgressDialog;
import com.obdetro.react.init.RNXMonitor;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.RnxInitHelper;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.standardwormpex.initutils.QUtil;

/**
 * 启动过渡页面，展示启动图，并判断启动冲突。
 */


public class BaseSplashActivity extends Activity {

    /**
     * Written into saved state by onSaveInstanceState and checked by interceptOnCreate, so a
     * splash recreated from saved state finishes immediately.
     */
    public static final String REPEAT_TAG = "repeat_tag";
    public static final String INTENT_IGNORE_IS_TASK_ROOT = "intent_ignore_is_task_root";

    private static final String SPLASH_IMAGE = "splash_image";

    public static final String INIT_TAG = "AppInit";

    /**
     * Static, so it stays false for the rest of the process once set; only the first onCreate in a
     * process logs app_start_init, and later ones log app_start_fromBackground.
     */
    private static boolean isFirstInit = true;


    /**
     * Null until showSplashImage or a flow callback finds the view, and cleared again in
     * onDestroy; every user null-checks it.
     */
    public LoadingProgress mLoadingProgress;

    /**
     * Both dialogs are built in the constructor, and the isEmpty flag in the flow callbacks picks
     * which one to show or hide.
     */
    private ProgressDialog defaultProgressDialog;
    private ProgressDialog emptyProgressDialog;

    public BaseSplashActivity() {
        defaultProgressDialog = new DefaultProgressDialog();
        emptyProgressDialog = new EmptyProgressDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        QUtil.traceBegin("SplashOnCreate");
        super.onCreate(savedInstanceState);
        //如果存在启动冲突，不再继续初始化。
        if (interceptOnCreate(savedInstanceState)) {
            finish();
            return;
        }
        if (isFirstInit) {
            isFirstInit = false;
            Log.u("app_start_type", "app_start_init");
        } else {
            Log.u("app_start_type", "app_start_fromBackground");
        }

        // The flow starts before the splash layout exists, so early progress callbacks may find no
        // loading_progress view; their null checks skip the update in that case.
        startInitFlow();

        if (shouldShowSplash()) {
            showSplashImage();
        }
        QUtil.traceEnd();
    }

    /**
     * 对应进程被杀时ActivityStack还存在的情况，需要在activity被恢复时对其进行拦截(即activity被恢复时mainActivity仍然过渡页)
     */
    protected boolean interceptOnCreate(Bundle savedInstanceState) {
        //如果repeattag为true当前已经显示了启动页，就不需要显示了。
        if (savedInstanceState != null && savedInstanceState.getBoolean(REPEAT_TAG, false)) {
            // Saved state carrying REPEAT_TAG means this splash already ran once before being
            // recreated.
            return true;
        }

        //调用方要求忽略任务栈根判断时，不拦截。
        if (getIntent().getBooleanExtra(INTENT_IGNORE_IS_TASK_ROOT, false)) {
            return false;
        }

        //不是任务栈根或不在自身任务中时拦截。
        if (!isTaskRoot() || !ActivityStackUtil.isInSelfTask(this)) {
            return true;
        }

        return false;
    }


    protected void startInitFlow() {
        new NormalFlowManager().start();
    }

    protected void afterSendCrash() {
        // The splash resource id must be positive unless the application supplies its own splash
        // view; the project id must be non-null in every case.
        if (!(ApplicationUtil.getApplication() instanceof CustomSplashProvider)) {
            Assertions.assertCondition(RnxInitHelper.splashImageId > 0, "You need override mSplashResource!");
        }
        Assertions.assertNotNull(RnxInitHelper.mainProjectId, "You need override mProjectName!");
    }

    protected ReactIniter getReactIniter() {
        // The launch counts as cold when ReactHostManager has no complete host for the main
        // project id.
        RNXMonitor.Splash.setCold(!ReactHostManager.getInstance().hasCompleteReactHost(RnxInitHelper.mainProjectId));
        ReactIniter.Builder builder = ReactIniter.getBuilder()
                .setProjectID(RnxInitHelper.mainProjectId)
                .setEmptyProgressDialog(true)
                .setModuleName("naive");
        // Uses the same CustomSplashProvider test as showSplashImage, so the initer's launch image
        // matches the splash that was shown.
        if (ApplicationUtil.getApplication() instanceof CustomSplashProvider) {
            return builder
                    .setLaunchImageCustomImpl(true)// 反向控制的启动图
                    .build();
        } else {
            return builder
                    .setLaunchImageId(RnxInitHelper.splashImageId)// 正向传值的启动图
                    .build();
        }

    }

    /**
     * 启动页面的展示，子类可以考虑继承这个方法。自己添加更多操作。 比如渐变消失！
     */
    protected void showSplashImage() {
        QUtil.traceBegin("showSplashImage");
        RNXMonitor.Splash.begin();
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_splash);
        if (ApplicationUtil.getApplication() instanceof CustomSplashProvider) {
            View splashImpl = ((CustomSplashProvider) ApplicationUtil.getApplication()).setCustomSplashImpl(this);
            FrameLayout contentLayout = (FrameLayout) findViewById(R.id.splash_content);
            contentLayout.addView(splashImpl);
        } else {
            ImageView imageView = (ImageView) this.findViewById(R.id.splash_image);
            imageView.setImageResource(RnxInitHelper.splashImageId);
        }
        // Stays null if the layout has no loading_progress view; the flow callbacks look it up
        // again later.
        mLoadingProgress = (LoadingProgress) this.findViewById(R.id.loading_progress);
        QUtil.traceEnd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismiss the loading view and drop the reference so a destroyed splash keeps no view.
        if (mLoadingProgress != null) {
            mLoadingProgress.dismissView();
            mLoadingProgress = null;
        }
    }

    @Override
    protected void onStop() {
        QUtil.traceBegin("SplashOnStop");
        super.onStop();
        // The splash ends and finishes only if it stops while the app is still in the foreground,
        // for example when the next activity covers it. A stop caused by going to the background
        // leaves it in place.
        if (AppStateUtil.isOnForeground()) {
            RNXMonitor.Splash.end();
            finish();
        }
        QUtil.traceEnd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the REPEAT_TAG check in interceptOnCreate.
        outState.putBoolean(REPEAT_TAG, true);
    }

    @Override
    public void onBackPressed() {
        //禁用默认逻辑
    }

    /**
     * A subclass that returns false never sets the layout, so the loading-bar callbacks find no
     * view and do nothing.
     */
    protected boolean shouldShowSplash() {
        return true;
    }


    protected class NormalFlowManager extends DefaultFlowManager {

        @Override
        protected void showLoadQpProgress() {
            // Looked up lazily because this callback may run before or after showSplashImage has
            // set the field.
            if (mLoadingProgress == null) {
                mLoadingProgress = (LoadingProgress) findViewById(R.id.loading_progress);
            }
            if (mLoadingProgress != null) {
                mLoadingProgress.showView(true);
                // Starts the bar at 1 right after it is shown.
                mLoadingProgress.setProgress(1);
            }
        }

        @Override
        protected void updateProgress(int progress) {
            if (mLoadingProgress == null) {
                mLoadingProgress = (LoadingProgress) findViewById(R.id.loading_progress);
            }
            if (mLoadingProgress != null) {
                mLoadingProgress.setProgress(progress);
            }
        }

        @Override
        protected void afterSendCrash() {
            BaseSplashActivity.this.afterSendCrash();
        }

        @Override
        protected ReactIniter getReactIniter() {
            return BaseSplashActivity.this.getReactIniter();
        }


        /**
         * Left empty on purpose; the activity finishes itself from onStop instead.
         */
        @Override
        protected void closeSelf() {
            //禁用默认关闭逻辑
        }


        @Override
        protected void showRNXProgressDialog(boolean isEmpty) {
            if (isEmpty) {
                emptyProgressDialog.showProgressDialog(BaseSplashActivity.this);
            } else {
                defaultProgressDialog.showProgressDialog(BaseSplashActivity.this);
            }
        }
        @Override
        protected void hideRNXProgressDialog(boolean isEmpty) {
            if (isEmpty) {
                emptyProgressDialog.hideProgressDialog();
            } else {
                defaultProgressDialog.hideProgressDialog();
            }
        }
        @Override
        protected void startActivity(final ReactIniter initer, final Class activityClass) {
            final Intent intent = new Intent(BaseSplashActivity.this, activityClass);
            // This putExtra overload requires ReactIniter to be Parcelable or Serializable.
            intent.putExtra("INTENT_REACT_INITER", initer);
            // The launch is deferred to the foreground callback, so the next activity is not
            // started while the app is in the background.
            AppStateUtil.addAppStateListener(new AppStateUtil.AppState() {
                @Override
                public boolean onForeground() {
                    Log.u("BaseSplashActivity", "onForeground start activity");
                    BaseSplashActivity.this.startActivity(intent);
                    // Called right after startActivity so the custom enter and exit animations
                    // replace the default transition.
                    overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                    return true;
                }

                @Override
                public boolean onBackground() {
                    //切换后台，不需要动作
                    return false;
                }
            }, true);
        }
    }
}
