/*
 * A lazily created singleton that, on creation, registers one uncaught-exception listener. That
 * listener writes the top React instance's project id and the open page stack into the crash
 * report's parameter map.
 */
package com.obdetro.kit;

import com.facebook.react.ReactInstanceManager;
import com.evsafen.sdk.errors.UncaughtExceptionManager;
import com.obdetro.react.init.RNPageStack;
import com.obdetro.react.init.ReactHostManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adds the React side of the app to every crash report: the project in front and the pages open.
 */
public class RNXCrashInfo {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile RNXCrashInfo sInstance;

    public static RNXCrashInfo getInstance() {
        if (sInstance == null) {
            synchronized (RNXCrashInfo.class) {
                if (sInstance == null) {
                    sInstance = new RNXCrashInfo();
                }
            }
        }
        return sInstance;
    }

    private RNXCrashInfo() {
        // The listener is added only in the constructor, so crash reports gain these fields only
        // after getInstance has been called once.
        UncaughtExceptionManager.addExceptionListener(new UncaughtExceptionManager.OnExceptionListener() {
            @Override
            public void onUncaughtException(Thread thread, Throwable ex, Map<String, String> paramMap) {
                ReactInstanceManager top = ReactHostManager.getInstance().getTopReactInstanceManager();
                // With no React instance on top, "rnxProjectId" is left out of the report.
                if (top != null) {
                    paramMap.put("rnxProjectId", String.valueOf(top.getProjectId()));
                }
                List<String> pages = new ArrayList<>();
                for (RNPageStack.PageItem item : RNPageStack.inst().getAllPages()) {
                    // Each page is written as "projectId:name", so two pages of project p1 appear
                    // as "[p1:Home, p1:Detail]".
                    pages.add(item.projectId + ":" + item.name);
                }
                // An empty stack still adds the key, with the value "[]".
                paramMap.put("rnxPages", pages.toString());
            }
        });
    }
}
