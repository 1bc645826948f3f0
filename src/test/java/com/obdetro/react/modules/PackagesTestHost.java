package com.obdetro.react.modules;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.evsafen.sdk.utils.ActivityStackInitHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.SharedPreferenceUtil;
import com.obdetro.adapter.RNXPackage;
import com.obdetro.react.RNXReactPackage;
import com.obdetro.tool.RNVersion;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the tests of this area's packages: a ReactApplicationContext of an RN 0.63
 * project whose CatalystInstance records the JS module calls and answers with the modules the
 * packages create (through createNativeModules, initialized on the native modules thread as the
 * bridge does) and a UIManagerModule over the packages' view managers. Its UI blocks run against
 * the views registered here by tag (Yoga's native layout, behind React Native's own view
 * registration, can't run here).
 */
public final class PackagesTestHost {
    /**
     * The RN version below is registered under this id, and the context takes the same id, so a
     * lookup of the version by the context's project finds RN63.
     */
    public static final String PROJECT_ID = ModulesTestHost.PROJECT_ID;

    public final ReactApplicationContext context;
    /** Each call to a JavaScript module: {module name, method name, arguments...}. */
    public final List<Object[]> jsCalls = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> mModules = new HashMap<>();
    private final List<ViewManager> mViewManagers = new ArrayList<>();
    private UIManagerModule mUIManager;
    private NativeViewHierarchyManager mViews;
    private final List<UIBlock> mUIBlocks = new CopyOnWriteArrayList<>();
    /**
     * Tags go 11, 21, 31 and so on. This is the form React Native gives root tags (tag % 10 == 1).
     */
    private int mNextTag = 11;

    /**
     * The parts of the app's start these modules rest on (SdkInitHelper, ApplicationUtil.init), in
     * the app's own task (the activity stack only follows activities of that task).
     */
    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the one running task. Its id is an activity's task id, so activities built later
        // are taken as the app's own by the activity stack.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, Activity.class);
        task.id = Robolectric.buildActivity(Activity.class).get().getTaskId();
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        ApplicationUtil.init(app);
        SharedPreferenceUtil.init(app);
        app.registerActivityLifecycleCallbacks(ActivityStackInitHelper.init());
        return app;
    }

    public PackagesTestHost(ReactPackage... packages) {
        // This must be set before the context exists, because modules created below may ask for
        // the version of this project.
        RNVersion.getRNVersionHolder().set(PROJECT_ID, RNVersion.Version.RN63);
        ReactChoreographer.initialize(); // as ReactInstanceManager does
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.setProjectId(PROJECT_ID);
        // The instance is in place before any package creates modules, because the queues and the
        // module lookups go through it.
        context.initializeWithInstance(catalystInstance());
        NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(context, null);
        for (ReactPackage reactPackage : packages) {
            builder.processPackage(reactPackage);
            // View managers are kept apart because the registry holds only native modules.
            mViewManagers.addAll(reactPackage.createViewManagers(context));
        }
        final NativeModuleRegistry registry = builder.build();
        for (NativeModule module : registry.getAllModules()) {
            // This is keyed by name: a later module with the same name replaces an earlier one.
            mModules.put(module.getName(), module);
        }
        mViews = new NativeViewHierarchyManager(new ViewManagerRegistry(mViewManagers));
        mUIManager = new UIManagerModule(context, mViewManagers, -1) {
            @Override
            public void addUIBlock(UIBlock block) {
                // Blocks wait here until runUIBlocks, instead of going to a UI batch.
                mUIBlocks.add(block);
            }

            @Override
            public View resolveView(int tag) {
                // Tags resolve only to views registered through view() or register().
                return mViews.resolveView(tag);
            }

            @Override
            public void onHostResume() {
                // no frame loop of UI batches: runUIBlocks runs them
            }
        };
        // Nor the event dispatcher's frame loop: the view events are the JS calls recorded here.
        context.removeLifecycleEventListener((LifecycleEventListener) mUIManager.getEventDispatcher());
        // This is added after the registry is built, so it takes no part in the initialization
        // below and is initialized on its own at the end.
        mModules.put(mUIManager.getName(), mUIManager);
        final CountDownLatch initialized = new CountDownLatch(1);
        // The initialization runs on the native modules thread, as the bridge does it. The latch
        // makes the constructor return only after it has finished.
        context.runOnNativeModulesQueueThread(() -> {
            try {
                Method notify = NativeModuleRegistry.class.getDeclaredMethod("notifyJSInstanceInitialized");
                notify.setAccessible(true);
                notify.invoke(registry);
            } catch (ReflectiveOperationException e) {
                // This error goes to the queue's exception handler. The countDown in finally
                // releases the wait at once instead of letting the 10 seconds run out.
                throw new AssertionError(e);
            } finally {
                initialized.countDown();
            }
        });
        try {
            // The bound turns a stuck queue into a failure instead of a hanging test.
            if (!initialized.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("modules not initialized");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        mUIManager.initialize();
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // A wrong T is not caught here; it fails as a ClassCastException where the caller assigns
        // the result.
        T module = (T) mModules.get(name);
        if (module == null) {
            throw new AssertionError("no module " + name);
        }
        return module;
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewManager> T viewManager(String name) {
        for (ViewManager manager : mViewManagers) {
            // The first manager with that name wins.
            if (manager.getName().equals(name)) {
                return (T) manager;
            }
        }
        throw new AssertionError("no view manager " + name);
    }

    /** A view of the manager, shown in the activity under a new tag (as a root the UI manager knows). */
    public View view(String managerName, Activity activity) {
        View view = viewManager(managerName).createView(new ThemedReactContext(context, activity), null, null, null);
        // The view is attached to the activity's window before it gets its tag.
        activity.setContentView(view);
        return register(view);
    }

    /** The view under a new tag, as the UI manager knows the views JS made. */
    public View register(View view) {
        // Each call takes the next free tag, so two views never share one.
        mViews.addRootView(mNextTag, view);
        mNextTag += 10;
        return view;
    }

    /**
     * A package of just these modules of the app's RNXReactPackage, as it creates them: the whole
     * package's other modules each need their own part of the host.
     */
    @SafeVarargs
    public static RNXPackage rnxReactPackage(final Class<? extends NativeModule>... types) {
        return new RNXPackage() {
            @Override
            public List<NativeModule> newNativeModules(ReactApplicationContext reactContext) {
                List<NativeModule> modules = new ArrayList<>();
                // A fresh full package is built on every call. It keeps exact classes only, so a
                // subclass of a listed type is left out.
                for (NativeModule module : new RNXReactPackage().newNativeModules(reactContext)) {
                    if (Arrays.asList(types).contains(module.getClass())) {
                        modules.add(module);
                    }
                }
                return modules;
            }
        };
    }

    /** Runs the UI blocks the modules queued (a batch of the bridge) and lets the main thread run. */
    public void runUIBlocks() {
        // The list is copy-on-write, so removing while iterating is allowed. Blocks queued while
        // these run are left for the next call.
        for (UIBlock block : mUIBlocks) {
            mUIBlocks.remove(block);
            block.execute(mViews);
        }
        // Five idles of 20 ms let main-thread posts delayed up to 100 ms run.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** The data of each RCTDeviceEventEmitter event of that name, in order. */
    public List<Object> events(String name) {
        List<Object> result = new ArrayList<>();
        for (Object[] call : jsCalls) {
            // For emit(name, data) the call is {module, "emit", name, data}.
            if ("RCTDeviceEventEmitter".equals(call[0]) && "emit".equals(call[1]) && name.equals(call[2])) {
                result.add(call[3]);
            }
        }
        return result;
    }

    /** The payload of each view event of that name (RCTEventEmitter.receiveEvent), in order. */
    public List<Object> viewEvents(String name) {
        List<Object> result = new ArrayList<>();
        for (Object[] call : jsCalls) {
            // For receiveEvent(tag, name, payload) the call is {module, "receiveEvent", tag, name,
            // payload}.
            if ("RCTEventEmitter".equals(call[0]) && "receiveEvent".equals(call[1]) && name.equals(call[3])) {
                result.add(call[4]);
            }
        }
        return result;
    }

    private CatalystInstance catalystInstance() {
        final ReactQueueConfiguration queues = ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), e -> {
                    throw new AssertionError(e);
                });
        return (CatalystInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{CatalystInstance.class},
                (proxy, method, args) -> {
                    // Only the methods listed here answer. Others return false when they return a
                    // boolean, and null otherwise. A null for any other primitive return type
                    // throws NullPointerException.
                    switch (method.getName()) {
                        case "getReactQueueConfiguration":
                            return queues;
                        case "getJSModule":
                            return jsModule((Class<?>) args[0]);
                        case "getNativeModule":
                            // A lookup by name is exact. A lookup by class takes the first
                            // instance found in HashMap order, so when several modules match,
                            // which one is returned is not fixed.
                            return args[0] instanceof String ? mModules.get(args[0]) : byClass((Class<?>) args[0]);
                        case "hasNativeModule":
                            return byClass((Class<?>) args[0]) != null;
                        case "getNativeModules":
                            return new ArrayList<>(mModules.values());
                        // These are by identity, so the proxy works as a key and in comparisons.
                        // Through the default branch they would return null and fail.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    private NativeModule byClass(Class<?> type) {
        for (NativeModule module : mModules.values()) {
            if (type.isInstance(module)) {
                return module;
            }
        }
        return null;
    }

    private Object jsModule(Class<?> jsInterface) {
        return ModulesTestHost.recordingJsModule(jsInterface, jsCalls);
    }
}
