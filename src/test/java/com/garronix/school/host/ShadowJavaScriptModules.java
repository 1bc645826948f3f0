package com.garronix.school.host;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's stand-in for the JS engine, which can't run here: it takes the calls native code makes
 * to JavaScript modules (printing them with -Dhost.printJs=true) and, for AppRegistry.runApplication,
 * does what the bundle's root component does first: it mounts a view into the root view, through
 * the engine's own UI manager.
 */
@Implements(className = "com.facebook.react.bridge.JavaScriptModuleRegistry$JavaScriptModuleInvocationHandler")
public class ShadowJavaScriptModules {
    /** View tags as the JS side hands them out: even numbers, none a multiple of 10. */
    private static final AtomicInteger sNextTag = new AtomicInteger(2);
    /** Each call as "Module.method[args]", for runs and tests to read. */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @RealObject
    private Object mReal;

    @Implementation
    protected Object invoke(Object proxy, Method method, Object[] args) {
        // The interface this proxy was made for; its simple name is what gets logged and matched
        // below.
        Class<?> module = ReflectionHelpers.getField(mReal, "mModuleInterface");
        // The proxy passes null args for a method without parameters, which is shown as "()".
        String call = module.getSimpleName() + "." + method.getName() + (args == null ? "()" : Arrays.toString(args));
        CALLS.add(call);
        // Boolean.getBoolean reads a system property; only the value "true", in any case, turns
        // printing on.
        if (Boolean.getBoolean("host.printJs")) {
            System.out.println("js " + call);
        }
        if (module.getSimpleName().equals("AppRegistry") && method.getName().equals("runApplication")) {
            CatalystInstance instance = ReflectionHelpers.getField(mReal, "mCatalystInstance");
            // The second argument of runApplication carries rootTag as a number; the cast drops
            // any fraction, so 11.0 becomes 11.
            final int rootTag = (int) ((ReadableMap) args[1]).getDouble("rootTag");
            final UIManagerModule uiManager = instance.getNativeModule(UIManagerModule.class);
            // Runs on the native modules queue, where the UI manager's calls from JS arrive.
            instance.getReactQueueConfiguration().getNativeModulesQueueThread().runOnQueue(new Runnable() {
                @Override
                public void run() {
                    int tag = nextTag();
                    // Not collapsable, so the layout optimizer keeps it as a native view.
                    uiManager.createView(tag, "RCTView", rootTag, JavaOnlyMap.of("collapsable", false));
                    uiManager.setChildren(rootTag, JavaOnlyArray.of(tag));
                    // Ends the batch so the queued create and setChildren are dispatched; without
                    // it, nothing is mounted.
                    uiManager.onBatchComplete();
                }
            });
        }
        // JS module methods return nothing, so every call gets null.
        return null;
    }

    /**
     * Counts up by 2 from 2 and skips multiples of 10: 2, 4, 6, 8, 12, 14 and so on. The atomic
     * add keeps tags unique across threads.
     */
    private static int nextTag() {
        int tag;
        do {
            tag = sNextTag.getAndAdd(2);
        } while (tag % 10 == 0);
        return tag;
    }
}
