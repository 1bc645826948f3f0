/*
 * A process-wide singleton that owns one WaterMarkDrawable. It sets the drawable as the background
 * of a layout inflated into each activity's content view. Lifecycle callbacks, registered at most
 * once, add or remove that view whenever an activity starts, according to the shared isHidden
 * flag. The mark text lives here and the drawable reads it through its listener at draw time, so
 * setWaterMark followed by refresh updates a visible watermark without rebuilding views. Every
 * activity's view uses the same drawable instance.
 */
package com.obdetro.watermark.modules;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdetro.watermark.utils.SizeUtil;
import com.evsafen.sdk.utils.ApplicationUtil;

import watermark_module.R;

public class WaterMarkManager {
    private static final String TAG = "WaterMarkManager";
    /**
     * Created when the class initialises, so the application from ApplicationUtil must already
     * exist the first time getInstance is called.
     */
    private static final WaterMarkManager ourInstance = new WaterMarkManager();

    private WaterMarkDrawable mWaterMarkDrawable;
    /**
     * Starts hidden, so activities get no watermark until something unhides it.
     */
    private boolean isHidden = true;
    private String mWaterMark = "";
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;


    public static WaterMarkManager getInstance() {
        return ourInstance;
    }

    private WaterMarkManager() {
        // The colour comes from resources, and the default size is 12 dp converted to pixels.
        mWaterMarkDrawable = new WaterMarkDrawable(ApplicationUtil.getApplication().getResources().getColor(R.color.atom_ui_watermark_color));
        mWaterMarkDrawable.setTextSize(SizeUtil.dp2px(ApplicationUtil.getApplication(), 12));
        mWaterMarkDrawable.setGetValueLisenter(new WaterMarkDrawable.GetValueLisenter() {
            @Override
            public String getValue() {
                // A null mark is handed over as the empty string, which makes the drawable draw
                // nothing.
                if (mWaterMark == null) {
                    return "";
                }
                return mWaterMark;
            }
        });
    }

    /**
     * 注册监听Activity的生命周期
     */
    public void registerWaterMark(Application application) {
        // hiddenWaterMark calls this every time, so this guard keeps duplicate callbacks from
        // being registered.
        if (mActivityLifecycleCallbacks != null) {
            Log.d(TAG, "已经注册过了");
            return;
        }
        mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Activities also pass through start when they come back to the front, so a hide
                // or show made while another activity was on top is applied here.
                if (!isHidden) {
                    addWaterMarkView(activity);
                } else {
                    removeWaterMark(activity);
                }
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

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
        application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    /**
     * 反注册
     */
    public void unregisterWaterMark(Application application) {
        if (mActivityLifecycleCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            // Clearing the field lets a later registerWaterMark install new callbacks.
            mActivityLifecycleCallbacks = null;
        }
    }

    /**
     * 控制水印的显示、隐藏
     */
    public void hiddenWaterMark(boolean hidden, Activity activity) {
        if (activity == null) {
            Log.d(TAG, "hidden error,activity is null");
            return;
        }
        isHidden = hidden;
        // Callbacks stay registered, so every activity follows the hidden state when it starts, and
        // only the given activity loses its view right away.
        if (hidden) {
            registerWaterMark(ApplicationUtil.getApplication());
            removeWaterMark(activity);
        } else {
            registerWaterMark(ApplicationUtil.getApplication());
            addWaterMarkView(activity);
        }
    }

    private void removeWaterMark(Activity activity) {
        if (activity == null)
            return;
        ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        View watermarkContainerView = contentView.findViewById(R.id.watermark_iv);
        if (watermarkContainerView != null) {
            // Removes the parent of watermark_iv, the inflated root that holds the drawable, which
            // takes the whole inflated layout off the content view.
            contentView.removeView((View) watermarkContainerView.getParent());
        }
    }

    private void addWaterMarkView(Activity activity) {
        if (activity == null) {
            return;
        }
        ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        View watermarkFindView = contentView.findViewById(R.id.watermark_iv);
        // This lookup keeps a second copy from being added when an activity starts again.
        if (watermarkFindView == null) {
            // Inflating without a parent drops the root's XML layout parameters; addView then
            // supplies the content view's defaults.
            View watermarkView = LayoutInflater.from(activity).inflate(R.layout.atom_ui_view_watermark_layout, null, false);
            watermarkView.setBackground(mWaterMarkDrawable);
            contentView.addView(watermarkView);
        }
    }

    public void setWaterMark(String mark) {
        // Only stores the text; on-screen views show it after refresh or the next redraw.
        mWaterMark = mark;
    }

    public void setColor(int color) {
        mWaterMarkDrawable.setColor(color);
    }

    public void setTextSize(int textSize) {
        // The size is given in dp and stored in pixels.
        mWaterMarkDrawable.setTextSize(SizeUtil.dp2px(ApplicationUtil.getApplication(), textSize));
    }

    public boolean getHidden(){
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        // Only changes the flag; views follow when an activity next starts, unlike
        // hiddenWaterMark, which also updates one activity at once.
        this.isHidden = hidden;
    }

    public void refresh(Activity activity) {
        if (activity == null) {
            return;
        }
        ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        View watermarkFindView = contentView.findViewById(R.id.watermark_iv);
        // The drawable is the background of the watermark_iv view's parent, so the parent is invalidated too.
        if (watermarkFindView != null) {
            watermarkFindView.invalidate();
            ((View) watermarkFindView.getParent()).invalidate();
            watermarkFindView.requestLayout();
        }
    }

}
