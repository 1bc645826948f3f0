/*
 * Creates LoginView instances for React Native and turns each login result into three effects:
 * settling a waiting promise, emitting the onLoginResult event, and saving login headers parsed
 * from the result JSON. JS can set the url and loginParams props separately, or pass both through
 * urlAndLoginParams, which also opens the page. It can also call showWebViewPage with a view tag,
 * which parks the promise on the view's tag before opening the page. The context of the last
 * created view is kept in a field and used for event dispatch and view lookup.
 */
package com.evsafen.lib.login.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.fasterxml.jackson.core.type.TypeReference;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.evsafen.lib.login.LoginUtil;
import com.evsafen.lib.login.LoginView;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.ObjectMapperProvider;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class WebLoginViewManager extends SimpleViewManager<LoginView> {

    private static final String REACT_CLASS = "RNXWebLoginViewManager";
    private static final int COMMAND_SHOW_WEBVIEW_PAGE = 1;

    /**
     * Each createViewInstance call overwrites this, so with several views it holds the most recent
     * context.
     */
    private ReactContext mReactContext;

    @Override
    protected LoginView createViewInstance(final ThemedReactContext reactContext) {
        mReactContext = reactContext;
        return new LoginView(reactContext) {
            @Override
            public void onLoginResult(String loginResult) {
                super.onLoginResult(loginResult);

                // 处理promise
                Object tag = getTag();
                // The tag holds a promise only when showWebViewPage stored one; clearing it
                // afterwards keeps a later result from resolving that promise again.
                if (tag != null && tag instanceof Promise) {
                    ((Promise) tag).resolve(loginResult);
                    setTag(null);
                }

                // 处理事件
                OnLoginResultEvent loginResultEvent = new OnLoginResultEvent(getId(), loginResult);
                // The event is sent whether or not a promise was waiting, with this view's id as
                // its target.
                UIManagerAdapter.dispatchEvent(WebLoginViewManager.this.mReactContext, loginResultEvent);

                // 增加登录头
                try {
                    // The result is parsed as a JSON object; a parse failure, or any error while
                    // saving headers or the watermark, is logged and swallowed, and the promise
                    // and event above have already gone out.
                    HashMap<String, Object> loginResultMap = ObjectMapperProvider.getObjectMapper().readValue(loginResult,
                            new TypeReference<HashMap<String, Object>>() {
                            });
                    LoginUtil.addAndSaveGlobalLoginHeaders(loginResultMap);
                    LoginUtil.setWaterMark(loginResultMap);
                } catch (Throwable throwable) {
                    Log.u(REACT_CLASS, "addGlobalLoginHeaders", throwable);
                }

            }
        };
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        Map<String, Map<String, String>> eventTypeConstants = MapBuilder.newHashMap();
        // Maps the native event name to the JS prop onLoginResult.
        eventTypeConstants.put(OnLoginResultEvent.EVENT_NAME, MapBuilder.of("registrationName", "onLoginResult"));
        return eventTypeConstants;
    }

    @ReactProp(name = "url")
    public void setUrl(LoginView view, String url) {
        view.setUrl(url);
    }

    @ReactProp(name = "loginParams")
    public void setLoginParams(LoginView view, ReadableMap loginParams) {
        // A null map, as sent when the prop is removed, leaves the view's earlier params
        // unchanged.
        if (loginParams != null) {
            ReadableNativeMap jsParamsMap = (ReadableNativeMap) loginParams;
            HashMap<String, Object> jsParamsHashMap = jsParamsMap.toHashMap();
            HashMap<String, String> loginParam = new HashMap<>();
            for (HashMap.Entry entry : jsParamsHashMap.entrySet()) {
                // Values are turned into text with toString; for example, a JS number 3 arrives as
                // a Double and becomes "3.0".
                loginParam.put((String) entry.getKey(), entry.getValue().toString());
            }
            view.setLoginParam(loginParam);
        }
    }

    @ReactProp(name = "urlAndLoginParams")
    public void setUrlAndLoginParams(LoginView view, ReadableMap urlAndLoginParams) {
        if (null != urlAndLoginParams) {
            String url = urlAndLoginParams.getString("url");
            ReadableNativeMap loginParams = (ReadableNativeMap) urlAndLoginParams.getMap("loginParams");
            HashMap<String, String> loginParam = new HashMap<>();
            // A null loginParams entry gives an empty map, which still replaces any earlier params
            // on the view.
            if (loginParams != null) {
                HashMap<String, Object> jsParamsHashMap = loginParams.toHashMap();
                for (HashMap.Entry entry : jsParamsHashMap.entrySet()) {
                    loginParam.put((String) entry.getKey(), entry.getValue().toString());
                }
            }
            view.setUrl(url);
            view.setLoginParam(loginParam);
            // No promise is attached on this path, so the result reaches JS only as the
            // onLoginResult event.
            view.showLoginPage();
        }

    }

    @ReactMethod
    public void showWebViewPage(final int viewTag, final Promise promise) {
        // The view is looked up from its tag. On success, the promise is parked on the view for
        // onLoginResult; on a lookup failure, the error is logged and the promise is rejected.
        UIManagerAdapter.resolveViewUI(mReactContext, viewTag, new UIManagerAdapter.ResolveViewListener<LoginView>() {
            @Override
            public void onResolveView(LoginView loginView) {
                // The tag is set before the page opens, so the promise is already in place when a
                // result arrives.
                loginView.setTag(promise);
                loginView.showLoginPage();
            }

            @Override
            public void onException(IllegalViewOperationException exception) {
                Log.u("showWebViewPage", ErrorStackUtil.getCrashStack(exception));
                promise.reject(exception);
            }
        });
    }

    @Override
    public void onDropViewInstance(LoginView view) {
        super.onDropViewInstance(view);
        // Calls the view's own teardown after the base class has dropped the instance.
        view.onDestory();
    }

}
