/*
 * Base React Native package whose subclasses supply modules through the overridable new* hooks,
 * each of which returns an empty list by default. The final create* methods combine the hook
 * results with objects that act as both native module and view manager. Those objects are built
 * once per project id and cached in two concurrent maps, one for the uimanager ViewManager type
 * and one for the rn30 type. The native module list reuses whatever cached instances exist, so
 * both lists can share the same objects for a project. resetForProjectId drops them so the next
 * calls build new ones.
 */
package com.obdetro.adapter;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.rn30.react.uimanager.ViewManager;
import com.obdetro.tool.RNVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 扩展ReactPackage，以项目ID区分RN组件
 **/
public abstract class RNXPackage implements ReactPackage {

    // Modules that are both native modules and view managers, cached per project id
    private Map<String, List<ViewManager>> mRN30BothMap = new ConcurrentHashMap<>();
    /**
     * Keyed by project id and filled by whichever of createNativeModules (only under RN63) or
     * createViewManagers runs first for that id.
     */
    private Map<String, List<com.facebook.react.uimanager.ViewManager>> mBothMap = new ConcurrentHashMap<>();

    @Override
    public final List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A raw List lets ViewManager instances be added to what is returned as a list of
        // NativeModule.
        List modules = new ArrayList<>();

        modules.addAll(newNativeModules(reactContext));

        // The rn30 entries exist only after createRN30ViewManagers has run for this project id;
        // before that nothing is added here.
        List<ViewManager> cachedList = mRN30BothMap.get(reactContext.getProjectId());
        if (cachedList != null) {
            modules.addAll(cachedList);
        }

        List<com.facebook.react.uimanager.ViewManager> bothCachedList = mBothMap.get(reactContext.getProjectId());
        // Outside RN63 a missing entry is not created here; createViewManagers creates it later.
        if (RNVersion.isRN63(reactContext) && bothCachedList == null) {
            bothCachedList = newBothNativeModuleAndViewManager(reactContext);
            mBothMap.put(reactContext.getProjectId(), bothCachedList);
        }

        if (bothCachedList != null) {
            modules.addAll(bothCachedList);
        }

        return modules;
    }

    @Override
    public final List<com.facebook.react.uimanager.ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<com.facebook.react.uimanager.ViewManager> modules = new ArrayList<>();

        modules.addAll(newViewManagers(reactContext));

        List<com.facebook.react.uimanager.ViewManager> cachedList = mBothMap.get(reactContext.getProjectId());
        if (cachedList == null) {
            cachedList = newBothNativeModuleAndViewManager(reactContext);
            mBothMap.put(reactContext.getProjectId(), cachedList);
        }

        if (cachedList != null) {
            modules.addAll(cachedList);
        }

        return modules;
    }

    public final List<ViewManager> createRN30ViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> modules = new ArrayList<>();

        modules.addAll(newRN30ViewManagers(reactContext));

        // Unlike the other cache, this always builds new instances and overwrites the entry, so a
        // second call replaces the objects that createNativeModules picks up.
        List<ViewManager> cachedList = newRN30BothNativeModuleAndViewManager(reactContext);
        mRN30BothMap.put(reactContext.getProjectId(), cachedList);

        modules.addAll(cachedList);

        return modules;
    }

    public void resetForProjectId(String projectId) {
        mBothMap.remove(projectId);
        mRN30BothMap.remove(projectId);
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the argument array, and emptyList is
     * immutable, so callers that need to add must copy, as addList does.
     */
    public final List<NativeModule> ArraysAsNativeModules(NativeModule ... modules) {
        if (modules==null || modules.length==0) {
            return Collections.emptyList();
        }
        return Arrays.asList(modules);
    }

    public final List<ViewManager> ArraysAsRN30ViewManagers(ViewManager... modules) {
        if (modules==null || modules.length==0) {
            return Collections.emptyList();
        }
        return Arrays.asList(modules);
    }

    public final List<com.facebook.react.uimanager.ViewManager> ArraysAsViewManagers(com.facebook.react.uimanager.ViewManager ... modules) {
        if (modules==null || modules.length==0) {
            return Collections.emptyList();
        }
        return Arrays.asList(modules);
    }

    public final List<NativeModule> addList(List<NativeModule> list, NativeModule ... modules) {
        // Returns the given list itself, possibly null, when there is nothing to add or no list.
        // Otherwise it returns a new list with the original elements first.
        if (modules==null || modules.length ==0 || list==null) {
            return list;
        }
        // 构造新列表
        List<NativeModule> newList = new ArrayList<>(list.size() + modules.length);
        // 拷贝原有
        newList.addAll(list);
        // 拷贝新增
        newList.addAll(Arrays.asList(modules));
        return newList;
    }

    public List<NativeModule> newNativeModules(ReactApplicationContext reactContext) {
        return ArraysAsNativeModules();
    }

    public List<com.facebook.react.uimanager.ViewManager> newViewManagers(ReactApplicationContext reactContext) {
        return ArraysAsViewManagers();
    }

    public List<ViewManager> newRN30ViewManagers(ReactApplicationContext reactContext) {
        return ArraysAsRN30ViewManagers();
    }

    public List<com.facebook.react.uimanager.ViewManager> newBothNativeModuleAndViewManager(ReactApplicationContext reactContext) {
        return ArraysAsViewManagers();
    }

    public List<ViewManager> newRN30BothNativeModuleAndViewManager(ReactApplicationContext reactContext) {
        return ArraysAsRN30ViewManagers();
    }
}
