/*
 * A singleton that hosts a floating debug button on app activities and serves per-project config
 * values. initialize has to run first, because the FloatView, mConfigMap and the preferences exist
 * only after it. Lifecycle callbacks add the one FloatView to each resumed activity's decor view
 * and remove it on pause, skipping config screens. get reads ConfigManager's current build type
 * for a project and parses the stored string into the type of the default. ConfigActivity calls
 * dispatchOnConfigChangeListener when it pauses to pass the active values to the project's
 * listener.
 */
package com.obdetro.debugbutton;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.obdetro.debugbutton.config.ConfigLoadingListener;
import com.obdetro.debugbutton.config.ConfigManager;
import com.obdetro.debugbutton.config.ConfigModel;
import com.obdetro.debugbutton.surface.FloatView;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DebugButton {
    /**
     * Key in the default SharedPreferences holding whether the button is hidden, so the state
     * survives restarts.
     */
    public static final String HIDE_KEY = "debug_button_hide_for_monkey_test";

    /**
     * Held weakly so the singleton does not keep the Application alive; getApplication returns
     * null once it is gone.
     */
    private WeakReference<Application> mApplicationWeakReference;
    private FloatView mFloatView;
    private static DebugButton instance = new DebugButton();
    /**
     * Maps a projectID to its config activity class, which shouldShowButton uses to hide the
     * button. Online configs are recorded with a null class.
     */
    Map<String, Class<? extends Activity>> mConfigMap;
    /**
     * Created on the first add; it keeps one listener per project, and a later add replaces the
     * earlier one.
     */
    private Map<String, OnConfigChangeListener> mOnConfigChangeListenerMap;

    private SharedPreferences mHideSP;

    public static DebugButton getInstance() {
        return instance;
    }

    private DebugButton() {

    }

    /**
     * 初始化方法实现，由注解的方式{@link com.obdetro.debugbutton.DebugButtonInitHelper#init(Application)}被调用。
     *
     * @param application application实例
     */
    public void initialize(Application application) {
        mApplicationWeakReference = new WeakReference<>(application);
        mHideSP = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
        mConfigMap = new HashMap<>();
        // Callbacks are registered before the FloatView exists, but they read mFloatView only when
        // an activity resumes, by which time initialize has finished.
        application.registerActivityLifecycleCallbacks(createActivityLifecycleCallback());
        ConfigManager.getInstance().init(application);
        mFloatView = new FloatView(new ContextThemeWrapper(application.getApplicationContext(), R.style.Theme_AppCompat_Light_NoActionBar));
        //距离最右边的位置。
        mFloatView.setPosition(0.2f, true);
        if (isHideDebugButtonForMonkeyTest()) {
            // Writes the stored true back and sets the view GONE, restoring the hidden state on
            // start.
            hideDebugButtonForMonkeyTest(true);
        }
    }

    /**
     * Has no body; setDebugButtonPosition does the positioning.
     */
    public void setDebugButtonPostion() {

    }

    /**
     * 设置DebugButton的当前位置
     * 0.0f是左边第一个，1.0是右边第一个，0.5f是居中
     */
    public void setDebugButtonPosition(float postion, boolean isRightToLeft) {
        mFloatView.setPosition(postion, isRightToLeft);
    }

    /**
     * 如果增加自定义属性需要使用此方法注册界面。
     *
     * @param projectID   工程id
     * @param activiyCass 该工程对应的配置页面，该页面上不显示DebugButton
     */
    public void registerActivityConfig(String projectID, Class<? extends Activity> activiyCass) {
        // Null or empty input is ignored; registering the same projectID again replaces the class.
        if (activiyCass == null || projectID == null || projectID.isEmpty()) {
            return;
        }
        mConfigMap.put(projectID, activiyCass);
    }

    /**
     * 注册在线的配置。
     */
    public void registerOnlineConfig(String projectID) {
        // Defaults to no listener and LOAD_INSTANTLY.
        registerOnlineConfig(projectID, null, LOAD_INSTANTLY);
    }

    /**
     * 注册在线的配置。
     */
    public void registerOnlineConfig(String projectID, ConfigLoadingListener configLoadingListener) {
        registerOnlineConfig(projectID, configLoadingListener, LOAD_INSTANTLY);
    }

    /**
     * 注册在线的配置。
     */
    public void registerOnlineConfig(String projectID, ConfigLoadingListener listener, int loadMode) {
        if (TextUtils.isEmpty(projectID)) {
            return;
        }
        // Only the two mode constants are accepted; any other value, like an empty ID, returns
        // without calling the listener.
        if (loadMode != LOAD_INSTANTLY && loadMode != LOAD_STRICTLY) {
            return;
        }

        if (ConfigManager.getInstance().getConfigData().get(projectID) != null) {
            //无需进行加载，当前config数据已包含该project id
            if (listener != null) {
                // An already loaded project reports success at once instead of loading again.
                listener.onSuccess();
            }
            return;
        }

        // The caller's listener, which may be null, comes first. The internal one records the
        // project in mConfigMap with a null class, which never matches an activity in
        // shouldShowButton.
        ConfigManager.getInstance().loadConfig(projectID, loadMode, new ConfigLoadingListener[]{listener, new ConfigLoadingListener() {
            @Override
            public void onSuccess() {
                mConfigMap.put(projectID, null);
            }

            @Override
            public void onFailure(String msg) {

            }
        }});

    }


    /**
     * 设置点击button双击时候的监听器。
     */
    public void setDoubleClickListener(View.OnClickListener listener) {
        // These setters write FloatView fields directly and need initialize to have created
        // mFloatView.
        mFloatView.mOnDoubleClickListener = listener;
    }

    /**
     * 移除双击监听
     */
    public void removeDoubleClickListener() {
        mFloatView.mOnDoubleClickListener = null;
    }

    /**
     * 设置点击button单击时候的监听器。
     */
    public void setSingleClickListener(View.OnClickListener listener) {
        mFloatView.mOnSingleClickListener = listener;
    }

    /**
     * 移除单击事件
     */
    public void removeSingleeClickListener() {
        mFloatView.mOnSingleClickListener = null;
    }

    /**
     * 根据projectID和自定义value的名称获得当前环境下的数值。
     * 获得的数值为默认值的基本类型，调用时无需转换。
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String projectID, String key, T defaultValue) {

        // Product builds get the default without any lookup.
        if (GlobalEnv.isProduct()) {
            return defaultValue;
        }
        T result = null;
        try {
            ConfigModel model = ConfigManager.getInstance().getConfigData().get(projectID);
            if (model == null) {
                if (!GlobalEnv.isProduct()) {
                    Log.i("DebugButton", String.format("(key : %s)未找到该projectID(%s),返回原值%s", key, projectID, defaultValue));
                }
                return defaultValue;
            }

            String buildType = ConfigManager.getInstance().getCurrentBuildTypeMap().get(projectID);
            // A project with no chosen type reads "release" here, while ConfigActivity shows "dev"
            // in that case.
            buildType = (buildType == null) ? "release" : buildType;
            Map<String, String> keyValue = model.mBuildTypeNameAndValues.get(buildType);
            // A chosen type with no values (renamed or deleted since) gives the default.
            if (keyValue == null) {
                return defaultValue;
            }
            String valueString = keyValue.get(key);

            if (!GlobalEnv.isProduct()) {
                Log.i("DebugButton", String.format("(key : %s)当前配置为%s,返回值为%s", key, buildType, valueString));
            }

            if (valueString == null) {
                return defaultValue;
            }

            // A null default gives null even when a value is stored, since no target type can be
            // inferred.
            if (defaultValue == null) {
                result = null;
            } else if (defaultValue instanceof Byte) {
                Byte temp = Byte.valueOf(valueString);
                result = (T) temp;
            } else if (defaultValue instanceof Short) {
                Short temp = Short.valueOf(valueString);
                result = (T) temp;

            } else if (defaultValue instanceof Integer) {
                Integer temp = Integer.valueOf(valueString);
                result = (T) temp;
            } else if (defaultValue instanceof Long) {
                Long temp = Long.valueOf(valueString);
                result = (T) temp;
            } else if (defaultValue instanceof Character) {
                Character temp = valueString.charAt(0);
                result = (T) temp;
            } else if (defaultValue instanceof Float) {
                Float temp = Float.valueOf(valueString);
                result = (T) temp;

            } else if (defaultValue instanceof Double) {
                Double temp = Double.valueOf(valueString);
                result = (T) temp;

            } else if (defaultValue instanceof String) {
                result = (T) valueString;
            } else if (defaultValue instanceof Boolean) {
                // Any string other than a case-insensitive "true" yields false.
                boolean temp = Boolean.valueOf(valueString);
                result = (T) Boolean.valueOf(temp);
            } else {
                // Only boxed primitives and String are supported; any other default type throws.
                throw new RuntimeException("Can not return custom value except basic type");
            }

        } catch (SecurityException e) {
            Log.e("DebugButton", e.getMessage(), e);
        }

        return result;

    }

    private Application.ActivityLifecycleCallbacks createActivityLifecycleCallback() {
        return new Application.ActivityLifecycleCallbacks() {
            private FrameLayout mDecorView;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            /**
             * 页面恢复时把FloatView添加到decorView里面，暂停时移除
             */
            @Override
            public void onActivityResumed(Activity activity) {
                // The single FloatView goes into the resumed activity's decor view, and mDecorView
                // keeps only that latest parent for the pause callback to use.
                if (shouldShowButton(activity)) {
                    mDecorView = Utils.getDecorView(activity.findViewById(android.R.id.content));
                    mDecorView.addView(mFloatView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (mDecorView == null || mFloatView == null) {
                    return;
                }
                // Removing on pause frees the view from its parent so the next resumed activity
                // can add it, since a View can have only one parent.
                mDecorView.removeView(mFloatView);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
    }

    private boolean shouldShowButton(Activity activity) {
        // The button is hidden on the global settings screen, the config screen and any registered
        // config activity class.
        if (activity instanceof GlobalSettingActivity || activity instanceof ConfigActivity) {
            return false;
        }
        return mConfigMap == null || !mConfigMap.containsValue(activity.getClass());
    }

    Application getApplication() {
        return mApplicationWeakReference == null ? null : mApplicationWeakReference.get();
    }

    /**
     * 添加配置修改监听器，配置页关闭时按projectID通知当前环境的配置。
     */
    public void addOnConfigChangeListener(String projectID, OnConfigChangeListener listener) {
        if (mOnConfigChangeListenerMap == null) {
            mOnConfigChangeListenerMap = new HashMap<>();
        }
        mOnConfigChangeListenerMap.put(projectID, listener);
    }

    /**
     * 通知Listener配置改变。
     */
    void dispatchOnConfigChangeListener(String projectID, Map<String, String> nameAndValue) {
        // Does nothing when no listener was ever added or none is registered for this projectID.
        if (mOnConfigChangeListenerMap != null) {
            OnConfigChangeListener onConfigChangeListener = mOnConfigChangeListenerMap.get(projectID);
            if (onConfigChangeListener != null) {
                onConfigChangeListener.onConfigChange(nameAndValue);
            }
        }
    }

    /**
     * 设置Debug button按钮是否半透明。
     *
     * @param alpha 范围在0-255之间
     */
    public void setFloatViewAlpha(int alpha) {
        // The value is kept on the FloatView and applied to its image straight away.
        mFloatView.mAlpha = alpha;
        mFloatView.mImageView.setImageAlpha(alpha);
    }

    /**
     * 设置是否隐藏DebugButton按钮，并保存该状态
     */
    public void hideDebugButtonForMonkeyTest(boolean hide) {
        // Saves the flag and then toggles visibility; before initialize both steps are skipped.
        if (mHideSP != null) {
            mHideSP.edit().putBoolean(HIDE_KEY, hide).apply();
        }
        if (mFloatView != null) {
            if (hide) {
                mFloatView.setVisibility(View.GONE);
            } else {
                mFloatView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * FloatView是否是隐藏状态
     */
    public boolean isHideDebugButtonForMonkeyTest() {
        // Reports not hidden before initialize has loaded the preferences.
        if (mHideSP == null) {
            return false;
        } else {
            return mHideSP.getBoolean(HIDE_KEY, false);
        }

    }


    /**
     * values 为当前选定环境下的所有value对
     */
    public interface OnConfigChangeListener {
        void onConfigChange(Map<String, String> values);
    }

    /**
     * These two values are the only modes registerOnlineConfig accepts.
     */
    public static final int LOAD_INSTANTLY = 0;
    public static final int LOAD_STRICTLY = 2;
}
