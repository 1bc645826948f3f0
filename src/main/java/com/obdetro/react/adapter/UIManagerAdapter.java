/*
 * Routes UI manager calls to one of two React Native UI manager modules, the one in the rn30
 * package or the standard com.facebook.react one, chosen by the version RNVersion reports for the
 * context's project id. Some helpers use one fixed module whatever the version. resolveViewUI
 * resolves a view tag lazily: it queues a UI block that looks up the view on the hierarchy manager
 * when the block runs, then passes the view, or the lookup exception, to a listener.
 */
package com.obdetro.react.adapter;

import android.view.View;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.events.Event;
import com.facebook.rn30.react.uimanager.NativeViewHierarchyManager;
import com.facebook.rn30.react.uimanager.UIManagerModule;
import com.obdetro.tool.RNVersion;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.Log;

public class UIManagerAdapter {

    /**
     * Callback for resolveViewUI that receives either the resolved view or the lookup exception,
     * called from inside the queued block.
     */
    public interface ResolveViewListener<T extends View> {
        void onResolveView(T view);
        void onException(IllegalViewOperationException e);
    }

    /**
     * Base listener that rethrows lookup failures, so they propagate out of the block's execute.
     */
    public static abstract class ResolveViewAdapter<T extends View> implements ResolveViewListener<T> {
        @Override
        public void onException(IllegalViewOperationException e) {
            throw e;
        }
    }

    /**
     * Base listener that logs the crash stack of a lookup failure and then swallows it.
     */
    public static abstract class ResolveViewLogException<T extends View> implements  ResolveViewListener<T> {
        @Override
        public void onException(IllegalViewOperationException e) {
            Log.u("ResolveViewError", ErrorStackUtil.getCrashStack(e));
        }
    }

    public static void dispatchEvent(ReactContext context, Event event) {
        Assertions.assertCondition(context != null);
        // Only RN30 goes to the rn30 module; every other version uses the standard module.
        if(RNVersion.get(context.getProjectId()) == RNVersion.Version.RN30) {
            context.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(event);
        } else {
            context.getNativeModule(com.facebook.react.uimanager.UIManagerModule.class).getEventDispatcher().dispatchEvent(event);
        }
    }

    @Deprecated
    public static View resolveView(ReactContext context, int viewTag) {
        Assertions.assertCondition(context != null);
        // Versions other than RN30 and RN63 get null instead of an exception.
        switch (RNVersion.get(context.getProjectId())) {
            case RN30:
                return context.getNativeModule(UIManagerModule.class).resolveView(viewTag);
            case RN63:
                return context.getNativeModule(com.facebook.react.uimanager.UIManagerModule.class).resolveView(viewTag);
            default:
                return null;
        }
    }

    public static ReactShadowNode resolveShadowNode(ReactContext context, int viewTag) {
        Assertions.assertCondition(context != null);
        // Uses the standard module regardless of project version; resolve30ShadowNode is the rn30
        // counterpart.
        return context.getNativeModule(com.facebook.react.uimanager.UIManagerModule.class).getUIImplementation().resolveShadowNode(viewTag);
    }

    public static com.facebook.rn30.react.uimanager.ReactShadowNode resolve30ShadowNode(ReactContext context, int viewTag) {
        Assertions.assertCondition(context != null);
        return context.getNativeModule(UIManagerModule.class).getUIImplementation().resolveShadowNode(viewTag);
    }

    /**
     * The overload is picked at compile time by the UIBlock type, and that type decides which
     * module receives the block.
     */
    public static void addUIBlock(ReactContext context, UIBlock uiBlock) {
        Assertions.assertCondition(context != null);
        context.getNativeModule(com.facebook.react.uimanager.UIManagerModule.class).addUIBlock(uiBlock);
    }

    public static void addUIBlock(ReactContext context, com.facebook.rn30.react.uimanager.UIBlock uiBlock) {
        Assertions.assertCondition(context != null);
        context.getNativeModule(UIManagerModule.class).addUIBlock(uiBlock);
    }

    /**
     * Asynchronous: returns before the view is looked up. For a version that is neither RN30 nor
     * RN63, nothing is queued and the listener is never called.
     */
    public static void resolveViewUI(ReactContext context, int viewTag, final ResolveViewListener listener) {
        Assertions.assertCondition(listener != null);
        switch (RNVersion.get(context.getProjectId())) {
            case RN30:
                context.getNativeModule(UIManagerModule.class);
                // Catching inside execute sends a failed lookup for the tag to the listener
                // instead of letting the exception escape execute.
                addUIBlock(context, new com.facebook.rn30.react.uimanager.UIBlock(){
                    @Override
                    public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                        try {
                            listener.onResolveView(nativeViewHierarchyManager.resolveView(viewTag));
                        } catch (IllegalViewOperationException e) {
                            listener.onException(e);
                        }
                    }
                });
                break;
            case RN63:
                context.getNativeModule(com.facebook.react.uimanager.UIManagerModule.class);
                addUIBlock(context, new UIBlock(){
                    @Override
                    public void execute(com.facebook.react.uimanager.NativeViewHierarchyManager nativeViewHierarchyManager) {
                        try {
                            listener.onResolveView(nativeViewHierarchyManager.resolveView(viewTag));
                        } catch (IllegalViewOperationException e) {
                            listener.onException(e);
                        }
                    }
                });
                break;
        }
    }

}
