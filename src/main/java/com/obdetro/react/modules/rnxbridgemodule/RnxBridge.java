/*
 * Exposes the inter-project broadcast to JavaScript. sendBroadcast turns the JS array and map into
 * a Java list and a JSONObject, hands them to the RnxBridgeManager singleton and resolves with the
 * project ids that received the message. The calling project's own id is published as the constant
 * "projectId".
 */
package com.obdetro.react.modules.rnxbridgemodule;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.rn30.react.common.MapBuilder;
import com.obdetro.adapter.ArgumentsExt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class RnxBridge extends ReactContextBaseJavaModule {
    public RnxBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void sendBroadcast(ReadableArray projectIds, ReadableMap args, Promise promise) {
        // A null or empty array leaves this list empty, which makes the manager broadcast to
        // native listeners and to every React instance.
        List<String> projectList = new ArrayList<>();
        if (projectIds != null && projectIds.size() > 0) {
            for (int i = 0; i < projectIds.size(); i++) {
                String projectId = projectIds.getString(i);
                projectList.add(projectId);
            }
        }

        JSONObject data = ArgumentsExt.toJsonObject(args, false);

        List<String> influence = RnxBridgeManager.getInstance().sendBroadcast(projectList, data);
        // Null means no React instance exists, so nothing was sent to anyone.
        if (influence == null) {
            promise.reject("1001", "no js engine is live");
            return;
        }

        // For example, a broadcast with no receivers that reaches one instance with id projA
        // resolves {code: 0, influence: ["native", "projA"]}.
        WritableMap ret = Arguments.createMap();
        ret.putInt("code", 0);
        ret.putArray("influence", Arguments.fromList(influence));
        promise.resolve(ret);
    }

    @Override
    public String getName() {
        return "RNXBridge";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        return MapBuilder.<String, Object>of("projectId", getReactApplicationContext().getProjectId());
    }
}
