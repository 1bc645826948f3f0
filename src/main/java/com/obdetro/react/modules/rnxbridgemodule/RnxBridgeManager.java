/*
 * Routes JSON messages between React Native projects and native code. Each project is identified
 * by the project id of its ReactInstanceManager, and native code by the reserved id "native".
 * Broadcasts reach JavaScript as "rnx_internal_bridge_broadcast" events and reach native code
 * through registered BroadcastListeners. On top of this, request wraps data in an envelope with a
 * random callback id; the receiver looks up a RequestHandler by key and sends a response envelope
 * back to the sender, and receiveResponse matches that envelope to the stored RequestCallback. The
 * three collections are concurrent, and the routing and registration methods are synchronized on
 * the instance.
 */
package com.obdetro.react.modules.rnxbridgemodule;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.adapter.ArgumentsExt;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* 小程序间通信
* */
public class RnxBridgeManager {
    private static final String TAG = "RnxBridgeManager";

    private static final RnxBridgeManager INSTANCE = new RnxBridgeManager();
    public static RnxBridgeManager getInstance() {
        return INSTANCE;
    }

    private static final String NATIVE_PROJECT_ID = "native";
    /**
     * Notified of broadcasts meant for native code; the copy-on-write list lets them be iterated
     * while listeners are being added.
     */
    private final List<BroadcastListener> listeners;
    /**
     * Native request handlers by key; a request for a key that is not in this map gets a
     * "_no_handler_" reply.
     */
    private final Map<String, RequestHandler> handlerMap;
    /**
     * Pending request callbacks by callback id; an entry is removed when a response carrying its
     * id arrives.
     */
    private final Map<String, RequestCallback> requestMap;

    public RnxBridgeManager() {
        listeners = new CopyOnWriteArrayList<>();
        handlerMap = new ConcurrentHashMap<>();
        requestMap = new ConcurrentHashMap<>();

        // Built-in handler that answers with {"data": [...]}, listing every other registered key
        // so a caller can find out which requests native code serves.
        registerHandler("_getHandlerListForProjectId_", new RequestHandler() {
            @Override
            public void onRequest(String key, JSONObject data, Responser responser) throws JSONException {
                List<String> keySet = new ArrayList<>(handlerMap.keySet());
                JSONArray array = new JSONArray();
                for (String k : keySet) {
                    if ("_getHandlerListForProjectId_".equals(k)) {
                        continue;
                    }
                    array.put(k);
                }
                JSONObject retData = new JSONObject();
                retData.put("data", array);
                responser.response(retData);
            }
        });
    }


    /*
    * 向指定id的项目发送请求
    * */
    public synchronized void request(String projectId, String key, JSONObject data, RequestCallback requestCallback) {
        // A fresh UUID per call lets concurrent requests to the same project and key each get
        // their own reply.
        String callbackId = UUID.randomUUID().toString();
        requestMap.put(callbackId, requestCallback);

        JSONObject retData = new JSONObject();
        try {
            retData.put("_is_request_", true);
            retData.put("_from_project_id_", NATIVE_PROJECT_ID);
            retData.put("_callback_id_", callbackId);
            retData.put("_key_", key);
            retData.put("_data_", data);
        } catch (Exception e) {
            Log.u(TAG, ErrorStackUtil.getCrashStack(e));
        }

        // When projectId is "native", the request is handled in-process; if the handler responds
        // at once, the callback runs before this call returns, and reentrant synchronization keeps
        // the nested sendBroadcast calls from blocking.
        List<String> inList = sendBroadcast(Arrays.asList(projectId), retData);
        // A failed delivery, including the case where no React instance exists at all, is reported
        // right away as code 1001.
        if (inList == null || !inList.contains(projectId)) {
            if (requestCallback != null) {
                requestCallback.onFail(1001, "send request fail");
            }
        }
    }

    public synchronized void registerHandler(String key, RequestHandler handler) {
        handlerMap.put(key, handler);
    }

    public synchronized void unregisterHandler(String key) {
        handlerMap.remove(key);
    }

    /**
     * Wraps data as {"key": key, "data": data} before routing; a failed put is only logged, and
     * the partial object is still sent.
     */
    public List<String> sendBroadcast(List<String> receivers, String key, JSONObject data) {
        JSONObject broadcastData = new JSONObject();
        try {
            broadcastData.put("key", key);
            broadcastData.put("data", data);
        } catch (Exception e) {
            Log.e(TAG, ErrorStackUtil.getCrashStack(e));
        }
        return sendBroadcast(receivers, broadcastData);
    }

    synchronized List<String> sendBroadcast(List<String> receivers, final JSONObject broadcastData) {
        List<ReactInstanceManager> instanceManagers = ReactHostManager.getInstance().getReactInstanceManagerList();
        // With no React instance, nothing is delivered, not even to native listeners, and null
        // tells callers so.
        if (instanceManagers == null || instanceManagers.size() == 0) {
            return null;
        }

        List<String> inList = new ArrayList<>();
        //send to specify reactInstanceManager
        if (receivers != null && !receivers.isEmpty()) {
            for (String receiver : receivers) {
                // Native receives envelopes by kind. Responses and requests are handled here and
                // count as delivered only if handling does not throw. Other messages go to the
                // listeners and count only when at least one listener is registered.
                if (NATIVE_PROJECT_ID.equals(receiver)) {//send to native
                    if (broadcastData.has("_is_response_")) {
                        try {
                            receiveResponse(broadcastData);
                            inList.add(NATIVE_PROJECT_ID);
                        } catch (Exception e) {
                            Log.u(TAG, ErrorStackUtil.getCrashStack(e));
                        }
                        continue;
                    }
                    if (broadcastData.has("_is_request_")) {
                        try {
                            receiveRequest(broadcastData);
                            inList.add(NATIVE_PROJECT_ID);
                        } catch (Exception e) {
                            Log.u(TAG, ErrorStackUtil.getCrashStack(e));
                        }
                        continue;
                    }

                    if (listeners.isEmpty()) {
                        continue;
                    }

                    inList.add(NATIVE_PROJECT_ID);
                    for (BroadcastListener listener : listeners) {
                        listener.onReceive(broadcastData);
                    }
                }else {
                    // Only the first instance whose project id matches gets the event. The emit is
                    // posted to that instance's native-modules queue thread, so the id is added to
                    // inList before the event is actually delivered.
                    for (final ReactInstanceManager manager : instanceManagers) {
                        if (receiver.equals(manager.getProjectId())) {
                            inList.add(manager.getProjectId());
                            manager.getCurrentReactContext().runOnNativeModulesQueueThread(new Runnable() {
                                @Override
                                public void run() {
                                    emit(manager, ArgumentsExt.fromJsonObject(broadcastData));
                                }
                            });
                            break;
                        }
                    }
                }

            }
            return inList;
        }

        // With no receivers named, native listeners are called and "native" is listed even if
        // there are no listeners; then every instance gets the event on the calling thread.
        if (!listeners.isEmpty()) {
            for (BroadcastListener listener : listeners) {
                listener.onReceive(broadcastData);
            }
        }
        inList.add(NATIVE_PROJECT_ID);

        //send to all reactInstanceManager
        for (final ReactInstanceManager manager : instanceManagers) {
            if (receivers != null && !receivers.isEmpty() && !receivers.contains(manager.getProjectId())) {
                continue;
            }
            inList.add(manager.getProjectId());
            emit(manager, ArgumentsExt.fromJsonObject(broadcastData));
        }
        return inList;
    }

    /**
     * The reply envelope reuses the request's callback id and is addressed to its
     * "_from_project_id_"; if either field is missing, get or getString throws, and sendBroadcast
     * logs the error.
     */
    private void receiveRequest(JSONObject data) throws JSONException {
        final JSONObject retData = new JSONObject();
        retData.put("_is_response_", true);
        retData.put("_callback_id_", data.get("_callback_id_"));

        final List<String> toProject = Arrays.asList(data.getString("_from_project_id_"));

        if (data.has("_key_")) {
            RequestHandler requestHandler = handlerMap.get(data.getString("_key_"));
            if (requestHandler != null) {
                // The handler may call the Responser later or never. Each call adds "_data_" and
                // sends the same envelope back; if it is never called, the requester's callback
                // stays pending.
                requestHandler.onRequest(data.getString("_key_"), data.has("_data_") ? data.getJSONObject("_data_") : null, new Responser() {
                    @Override
                    public void response(JSONObject dataForRes) throws JSONException {
                        retData.put("_data_", dataForRes);
                        sendBroadcast(toProject, retData);
                    }
                });
                return;
            }
        }
        // Reached when the key is absent or has no handler; the requester then fails with code
        // 1010.
        retData.put("_no_handler_", true);
        sendBroadcast(toProject, retData);
    }

    private void receiveResponse(JSONObject data) throws JSONException {
        // Because the entry is removed here, a second response with the same id is logged and
        // dropped.
        RequestCallback requestCallback = requestMap.remove(data.getString("_callback_id_"));
        if (requestCallback == null) {
            Log.u(TAG, "NO call on response");
            return;
        }
        if (data.has("_no_handler_")) {
            requestCallback.onFail(1010, "no register handler");
            return;
        }
        // "_data_" must be a JSON object here; otherwise getJSONObject throws and sendBroadcast
        // logs the error without calling the callback.
        requestCallback.onSuccess(data.getJSONObject("_data_"));
    }

    /**
     * Emits on whichever thread calls it; the targeted path in sendBroadcast posts this call to
     * the native-modules queue thread, while the untargeted path does not.
     */
    public void emit(ReactInstanceManager reactInstanceManager, WritableMap data) {
        reactInstanceManager.getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("rnx_internal_bridge_broadcast", data);
    }

    public synchronized void addBroadcastListener(BroadcastListener listener) {
        listeners.add(listener);
    }

    public interface BroadcastListener {
        void onReceive(JSONObject data);
    }

    public interface Responser {
        void response(JSONObject data) throws JSONException;
    }

    public interface RequestHandler {
        void onRequest(String key, JSONObject data, Responser responser) throws JSONException;
    }

    /**
     * onFail codes used in this class are 1001 when the request could not be delivered and 1010
     * when the receiver has no handler for the key.
     */
    public interface RequestCallback {
        void onSuccess(JSONObject data) throws JSONException;
        void onFail(int code, String msg);
    }
}
