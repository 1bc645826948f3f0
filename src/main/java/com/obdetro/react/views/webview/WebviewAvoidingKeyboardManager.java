/*
 * Exposes a React Native module that, when enabled from script, resizes the current activity's
 * root content view to the visible window height on every layout change, so a soft keyboard does
 * not overlap it. Each enabled activity gets its own AndroidBug5497Workaround holding a global
 * layout listener. These are kept in a concurrent map keyed by activity. Enabling resolves the
 * promise once the activity is known, and disabling detaches the listener at once. An application
 * lifecycle callback detaches it when the activity is destroyed and is unregistered once the map
 * is empty.
 */
package com.obdetro.react.views.webview;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebviewAvoidingKeyboardManager extends ReactContextBaseJavaModule {
  private static final String NAME = "ADRWebviewAvoidingKeyboardManager";
  /**
   * Each entry owns a listener attached to that activity's content view, so removing an entry must
   * also detach its listener or the resizing keeps running.
   */
  private Map<Activity, AndroidBug5497Workaround> mMap = new ConcurrentHashMap<>();

  public WebviewAvoidingKeyboardManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Enabling fetches the activity asynchronously and rejects with a code when none exists.
   * Disabling uses the current activity directly and resolves even if nothing was tracked, because
   * remove ignores null and absent entries.
   */
  @ReactMethod
  public void avoidingKeyboard(boolean adrAvoidingKeyboard, final Promise promise) {
    if (adrAvoidingKeyboard) {
      getReactApplicationContext().getCurrentActivityAsync(new AsyncActivityOperator() {
        @Override
        public void operate(Activity activity) {
          if (activity == null) {
            promise.reject("-1001", "no currentActivity");
          } else {
            add(activity);
            promise.resolve("succ");
          }
        }
      });
    } else {
      remove(getCurrentActivity());
      promise.resolve("succ");
    }
  }

  /**
   * Only onActivityDestroyed acts: it drops the destroyed activity's entry and detaches its
   * listener.
   */
  private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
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
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
      remove(activity);
    }
  };

  /**
   * Replaces any existing entry for the activity and detaches the old listener, so one resize
   * listener per activity stays on its content view.
   */
  private void add(Activity activity) {
    if (activity == null) {
      return;
    }
    AndroidBug5497Workaround v = mMap.put(activity, new AndroidBug5497Workaround(activity));
    if (v != null) {
      v.mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(v.listener);
    }
    // Registering here is what lets the destroy callback later clean up this activity's entry.
    activity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
  }

  private void remove(Activity activity) {
    if (activity == null) {
      return;
    }
    AndroidBug5497Workaround v = mMap.remove(activity);
    if (v != null) {
      v.mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(v.listener);
    }
    // The callback is unregistered only when no activity remains tracked, so the other tracked
    // activities still get cleanup on destruction.
    if (mMap.isEmpty()) {
      activity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Attaches to the first child of the activity's android.R.id.content frame. That child must
   * exist and carry FrameLayout.LayoutParams, or construction throws.
   */
  private static class AndroidBug5497Workaround {
    private final ViewTreeObserver.OnGlobalLayoutListener listener;
    private View mChildOfContent;
    /**
     * Last applied visible height. It starts at 0, so the first layout pass with a non-zero
     * visible area always sets the height.
     */
    private int mPreviewBottom;
    private FrameLayout.LayoutParams frameLayoutParams;

    private AndroidBug5497Workaround(Activity activity) {
      FrameLayout content = activity.findViewById(android.R.id.content);
      mChildOfContent = content.getChildAt(0);

      listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          possiblyResizeChildOfContent();
        }
      };
      // The listener is kept in a field so that add and remove can detach exactly this instance
      // later.
      mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(listener);
      frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    // Shrinks the content view to the visible window area so the keyboard does not cover it.
    private void possiblyResizeChildOfContent() {
      Rect r = new Rect();
      mChildOfContent.getRootView().getWindowVisibleDisplayFrame(r);
      // Height of the visible window area. For a frame with top 60 and bottom 1200 the content
      // gets height 1140; if the keyboard moves bottom to 700, it gets 640.
      int bottom = r.bottom - r.top;
      // Skipping unchanged heights stops requestLayout from triggering yet another global layout
      // pass and call to this listener, so the loop settles.
      if (bottom != mPreviewBottom) {
        frameLayoutParams.height = bottom;
        mChildOfContent.requestLayout();
        mPreviewBottom = bottom;
      }
    }
  }
}
