/*
 * Records calls to methods of one target object and later replays them by reflection. Each call is
 * keyed by a weakly held Activity and the method name, and only the newest call per pair is kept.
 * replaceActivityWithId moves every call recorded for an Activity into a ready list tagged with an
 * integer id, and replay(id) invokes each ready call carrying that id on the target. Calls must go
 * record, then replaceActivityWithId, then replay, because replay reads only the ready list.
 */
package com.facebook.react.modules.common;

import android.app.Activity;
import android.text.TextUtils;

import com.evsafen.sdk.utils.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * 用于重复执行Module方法，可以在当前Activity恢复后重新执行，中间通过记录Activity和方法信息实现
 * 同一Activity的同一方法可多次record，以最后的为准；将当前Activity转化为新Activity，以同步属性；这样的话，使用此类的class声明方法时，
 * 逻辑需要以Activity为主。
 */
public class ReInvokeModuleFunction {
    private static final String TAG = "ReInvokeModuleFunction";
    /**
     * Pending calls not yet bound to an id; entries whose Activity has been collected are dropped
     * by clean before each record or move.
     */
    private final List<FunctionBean> mReplayList = new ArrayList<>();
    /**
     * Calls moved out by replaceActivityWithId; replay does not remove them, so a second replay
     * with the same id invokes them again.
     */
    private List<FunctionBean> mReadyToPlayList = new ArrayList<>();

    /**
     * Target whose declared methods are looked up by name and invoked.
     */
    private final Object mObject;

    public ReInvokeModuleFunction(Object object) {
        mObject = object;
    }

    public void record(@Nullable Activity activity, String functionName, Object[] params) {
        record(activity, functionName, params, null);
    }

    /**
     * A null paramsType defers type resolution to replay, which infers it from the argument
     * objects.
     */
    public void record(@Nullable Activity activity, String functionName, Object[] params, Class[] paramsType) {
        clean();
        if (activity == null || TextUtils.isEmpty(functionName)) {
            return;
        }
        FunctionBean toRemove = null;
        // Activities are compared by identity, so recording the same name again for the same
        // Activity drops the older entry and appends the new one; recording A, B, then A again
        // leaves the order B, A.
        for (FunctionBean bean : mReplayList) {
            Activity beanActivity = bean.activityReference != null ? bean.activityReference.get() : null;
            if (activity == beanActivity && functionName.equals(bean.functionName)) {
                toRemove = bean;
                break;
            }
        }
        if (toRemove != null) {
            mReplayList.remove(toRemove);
        }
        mReplayList.add(new FunctionBean(new WeakReference<>(activity), functionName, params, paramsType));
    }

    public void replay(int id) {
        //noinspection ConstantConditions
        Class objectClass = mObject.getClass();
        for (FunctionBean bean : mReadyToPlayList) {
            if (id != bean.id) {
                continue;
            }
            // Types are inferred only when not given, from runtime classes: an Integer param looks
            // up Integer first, then a matching int, and a null element throws NullPointerException here.
            if (bean.paramsType == null && bean.params != null) {
                Class[] classes;
                classes = new Class[bean.params == null ? 0 : bean.params.length];
                if (bean.params != null) {
                    for (int j = 0; j < bean.params.length; j++) {
                        classes[j] = bean.params[j].getClass();
                    }
                }
                bean.paramsType = classes;
            }
            try {
                Log.d(TAG, "开始执行方法 " + bean);
                Method method;
                try {
                    // getDeclaredMethod sees only methods declared on the target's own class, not
                    // inherited ones.
                    method = objectClass.getDeclaredMethod(bean.functionName, bean.paramsType);
                } catch (NoSuchMethodException e) {
                    method = findCompatibleMethod(objectClass, bean.functionName, bean.paramsType);
                }
                method.invoke(mObject, bean.params);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "获取对象失败 " + e.getMessage(), e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "执行失败 " + e.getMessage(), e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "执行失败 " + e.getMessage(), e);
            }
        }
    }

    /**
     * A null activity only runs clean; otherwise each entry recorded for this Activity is tagged
     * with id and moved, so a later record can no longer replace it.
     */
    public void replaceActivityWithId(Activity activity, int id) {
        clean();

        if (activity == null) {
            return;
        }

        Iterator<FunctionBean> iterator = mReplayList.iterator();
        while (iterator.hasNext()) {
            FunctionBean bean = iterator.next();
            Activity beanActivity = bean.activityReference != null ? bean.activityReference.get() : null;
            if (activity == beanActivity) {
                bean.id = id;
                iterator.remove();
                mReadyToPlayList.add(bean);
            }
        }

    }

    /**
     * Returns the first declared method with the same name and arity whose parameters, with
     * primitives boxed, accept each given type. For types (Integer, String), a method (int,
     * Object) matches, because Integer accepts Integer and Object accepts String. Which match
     * comes first follows getDeclaredMethods order.
     */
    private static Method findCompatibleMethod(Class objectClass, String name, Class[] types) throws NoSuchMethodException {
        int count = types == null ? 0 : types.length;
        for (Method method : objectClass.getDeclaredMethods()) {
            Class[] declared = method.getParameterTypes();
            if (!method.getName().equals(name) || declared.length != count) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < count && match; i++) {
                match = wrap(declared[i]).isAssignableFrom(types[i]);
            }
            if (match) {
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Maps each of the eight primitive types to its wrapper so isAssignableFrom can compare it
     * with the boxed runtime classes of arguments; other types pass through.
     */
    private static Class wrap(Class type) {
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    private void clean() {
        // 移除Activity已被回收的记录
        Iterator<FunctionBean> iterator = mReplayList.iterator();
        while (iterator.hasNext()) {
            FunctionBean bean = iterator.next();
            if (bean.activityReference == null || bean.activityReference.get() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * One recorded call; id stays 0 until replaceActivityWithId sets it.
     */
    private static class FunctionBean {
        public FunctionBean(WeakReference<? extends Activity> activityReference, String functionName, Object[] params, Class[] paramsType) {
            this.id = id;
            this.activityReference = activityReference;
            this.functionName = functionName;
            this.params = params;
            this.paramsType = paramsType;
        }

        public WeakReference<? extends Activity> activityReference;
        public String functionName;
        public Object[] params;
        public Class[] paramsType;
        public int id;

        @SuppressWarnings("unused")
        @Override
        public String toString() {
            return "FunctionBean{" +
                    "id=" + id +
                    ", functionName='" + functionName + '\'' +
                    ", params=" + Arrays.toString(params) +
                    '}';
        }
    }

}
