/*
 * Routes JavaScript bridge calls to plugin instances by handler name. addPlugin registers either
 * one given name or every name found in a class's annotations, and refuses a name that is already
 * taken; removePlugin drops a class's names. receiveMessage looks up the class, creates and caches
 * one instance per class on first use and calls its onCreate, then runs receiveJsMsg on the main
 * thread. An unknown name gets an error reply, and pluginDestroy calls onDestroy on every cached
 * instance before emptying the cache.
 */
package com.obdetro.react.views.hywebview.plugin;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evsafen.sdk.utils.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PluginManager {

    private static final String TAG = "PluginManager";


    /**
     * Bound to the main looper, so receiveJsMsg runs on the UI thread whatever thread delivered
     * the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 已加载插件
     */
    private Map<String, HyPlugin> mPlugins = Collections.synchronizedMap(new HashMap<>());

    /**
     * jshandler和插件名称映射
     */
    private Map<String, String> mHandlerNameClassNameMap = Collections.synchronizedMap(new HashMap<>());


    /**
     * Registers one handler name without reading annotations; receiveMessage later casts instances
     * of this class to HyPlugin.
     */
    public void addPlugin(String handlerName, Class clazz) throws DuplicatedHandlerNameException {
        if (mHandlerNameClassNameMap.containsKey(handlerName)) {
            throw new DuplicatedHandlerNameException();
        }
        mHandlerNameClassNameMap.put(handlerName, clazz.getName());
    }

    /**
     * 添加插件
     *
     * @param className
     * @throws DuplicatedHandlerNameException 存在名称冲突
     */
    public void addPlugin(String className) throws DuplicatedHandlerNameException {

        // A reflection failure is logged and leaves map null, so the class is skipped without an
        // exception.
        Map<String, String> map = null;
        try {
            map = PluginInfoUtil.parseMethodAnnotation(className);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (map == null) {
            return;
        }
        // Names are checked and added one at a time, so names added before a collision stay
        // registered when the exception is thrown.
        for (Map.Entry entry : map.entrySet()) {
            if (mHandlerNameClassNameMap.containsKey(entry.getKey())) {
                throw new DuplicatedHandlerNameException();
            }
            mHandlerNameClassNameMap.put((String) entry.getKey(), (String) entry.getValue());
        }

    }

    /**
     * 移除插件
     *
     * @param className
     */
    public void removePlugin(String className) {
        try {
            Map<String, String> map = PluginInfoUtil.parseMethodAnnotation(className);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Only handler names are removed; a cached instance of the class stays in mPlugins
                // until pluginDestroy.
                mHandlerNameClassNameMap.remove(entry.getKey());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 分发事件
     *
     * @param msg 待处理消息
     */
    public void receiveMessage(final ContextParam msg) {
        final String handlerName = msg.handlerName;
        if (TextUtils.isEmpty(handlerName)) {
            return;
        }
        String className = mHandlerNameClassNameMap.get(handlerName);
        if (className != null) {
            HyPlugin plugin = mPlugins.get(className);
            if (plugin == null) {
                try {
                    // The plugin is built through its no-argument constructor; on failure plugin
                    // stays null and the call falls through to the not-exist reply.
                    plugin = (HyPlugin) Class.forName(className).newInstance();
                    plugin.onCreate();
                    mPlugins.put(className, plugin);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (plugin != null) {
                final HyPlugin finalPlugin = plugin;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finalPlugin.receiveJsMsg(new JSResponse(msg), handlerName);
                    }
                });
                return;
            }
        }
        // Reached for an unknown handler name or a failed instantiation; it replies with code -1.
        msg.bridge.response(msg.id, false, -1, "api not exist!", null, msg.webView);
    }


    /**
     * 销毁
     */
    public void pluginDestroy() {
        for (HyPlugin plugin : mPlugins.values()) {
            plugin.onDestroy();
        }
        mPlugins.clear();
    }
}
