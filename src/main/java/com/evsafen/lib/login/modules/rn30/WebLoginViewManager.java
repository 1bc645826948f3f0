/*
 * Bridges a native login web view to React Native: JavaScript props set its URL and login
 * parameters, and each login result it reports is passed back to JavaScript and stored. On a
 * result, the view first resolves any Promise that showWebViewPage left in its tag, then
 * dispatches a topOnLoginResult event, then parses the result JSON into a map that LoginUtil saves
 * as global login headers and a watermark. The React context saved by createViewInstance is shared
 * by event dispatch and by showWebViewPage, so a view must be created before either is used.
 */
package com.evsafen.lib.login.modules.rn30;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.evsafen.lib.login.LoginUtil;
import com.evsafen.lib.login.LoginView;
import com.evsafen.lib.login.modules.OnLoginResultEvent;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.ObjectMapperProvider;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class WebLoginViewManager extends SimpleViewManager<LoginView> {

    /**
     * Name returned by getName, under which JavaScript looks up this manager.
     */
    private static final String REACT_CLASS = "RNXWebLoginViewManager";

    /**
     * Overwritten by every createViewInstance call, so it always holds the context of the most
     * recently created view.
     */
    private ReactContext mReactContext;
    private static final int COMMAND_SHOW_WEBVIEW_PAGE = 1;

    @Override
    protected LoginView createViewInstance(ThemedReactContext reactContext) {
        mReactContext = reactContext;
        return new LoginView(reactContext) {
            @Override
            public void onLoginResult(String jsonObj) {
                super.onLoginResult(jsonObj);
                // The tag holds the Promise that showWebViewPage stored; it is cleared after
                // resolving so that a later result cannot resolve the same Promise again.
                Object tag = getTag();
                if (tag != null && tag instanceof Promise) {
                    ((Promise) tag).resolve(jsonObj);
                    setTag(null);
                }
                // The event name matches the topOnLoginResult key exported below, which JavaScript
                // receives as the onLoginResult prop.
                OnLoginResultEvent event = new OnLoginResultEvent(getId(), jsonObj);
                UIManagerAdapter.dispatchEvent(WebLoginViewManager.this.mReactContext, event);
                try {
                    ObjectMapper objectMapper = ObjectMapperProvider.getObjectMapper();
                    // Parsing fails if the result is not a JSON object; the error is only logged,
                    // because the Promise and event were already delivered above.
                    HashMap headerMap = objectMapper.readValue(jsonObj,
                            new TypeReference<HashMap<String, Object>>() {
                            });
                    LoginUtil.addAndSaveGlobalLoginHeaders(headerMap);
                    LoginUtil.setWaterMark(headerMap);
                } catch (Throwable e) {
                    Log.u("RNXWebLoginViewManager", "addGlobalLoginHeaders", e);
                }

            }
        };
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Maps the native event name to the JavaScript prop name used for direct (non-bubbling)
        // events.
        Map<String, Map<String, String>> exportedCustomDirectEventTypeConstants = MapBuilder.newHashMap();
        exportedCustomDirectEventTypeConstants.put(
                "topOnLoginResult",
                MapBuilder.of("registrationName", "onLoginResult"));
        return exportedCustomDirectEventTypeConstants;
    }

    @ReactProp(name = "url")
    public void setUrl(LoginView webView, String url) {
        webView.setUrl(url);
    }

    @ReactProp(name = "loginParams")
    public void setLoginParams(LoginView webView, ReadableMap loginParams) {
        if (loginParams != null) {
            HashMap<String, Object> originParams = ((ReadableNativeMap) loginParams).toHashMap();
            HashMap<String, String> params = new HashMap<>();
            for (Map.Entry<String, Object> entry : originParams.entrySet()) {
                // Every value is turned into a string; a JavaScript number comes out of toHashMap
                // as a Double, so 3 becomes "3.0".
                params.put(entry.getKey(), entry.getValue().toString());
            }
            webView.setLoginParam(params);
        }
    }

    @ReactProp(name = "urlAndLoginParams")
    public void setUrlAndLoginParams(LoginView webView, ReadableMap data) {
        if (data != null) {
            // Unlike the separate url and loginParams props, this sets both together and then
            // shows the page at once; a missing loginParams map gives an empty parameter map.
            String url = data.getString("url");
            ReadableMap loginParams = data.getMap("loginParams");

            HashMap<String, String> params = new HashMap<>();
            if (loginParams != null) {
                HashMap<String, Object> originParams = ((ReadableNativeMap) loginParams).toHashMap();
                for (Map.Entry<String, Object> entry : originParams.entrySet()) {
                    params.put(entry.getKey(), entry.getValue().toString());
                }
            }
            webView.setUrl(url);
            webView.setLoginParam(params);
            webView.showLoginPage();
        }
    }

    @ReactMethod
    public void showWebViewPage(int tag,final Promise promise) {
        // Looks up the native view by its React tag and runs the callback on the resolved view.
        UIManagerAdapter.resolveViewUI(mReactContext, tag, new UIManagerAdapter.ResolveViewAdapter<LoginView>() {
            @Override
            public void onResolveView(LoginView view) {
                // The Promise stays pending until the view's next onLoginResult resolves it.
                view.setTag(promise);
                view.showLoginPage();
            }
        });

    }
    @Override
    public void onDropViewInstance(LoginView view) {
        super.onDropViewInstance(view);
        // Lets the view release its own resources when React removes it.
        view.onDestory();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
