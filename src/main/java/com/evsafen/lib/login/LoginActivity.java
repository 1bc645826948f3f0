/*
 * Hosts a web login page and returns its result to the caller. onCreate reads the URL, login
 * params and SDK params from the launching intent, has LoginUtil load the page, registers itself
 * for LoginUtil's callbacks and adds LoginUtil's view to the container. Title callbacks update the
 * header and back button. The back key and the header button both go through mLoginUtil.goBack().
 * onLoginResult ends the activity with RESULT_OK and the result string, and onDestroy unregisters
 * before destory is called.
 */
package com.evsafen.lib.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evsafen.sdk.utils.Log;

import java.util.HashMap;

public class LoginActivity extends Activity implements LoginUtil.LoginListener {
    private final static String TAG = LoginActivity.class.getSimpleName();
    private ViewGroup mContainer;
    private View mBtnBack;
    private TextView mTvTitle;
    private LoginUtil mLoginUtil;
    /**
     * Set from the disable_back_key SDK param; when true, key presses not consumed by web
     * navigation are swallowed.
     */
    private boolean mIsDisableBackKey = false;
    /**
     * 跳转至登陆页面的Intent中存放登陆页面Url的Extra Key
     */
    public static final String EXTRA_KEY_LOGIN_URL = "loginUrl";
    /**
     * 跳转至登陆页面的Intent中存放登陆参数的Extra Key
     */
    public static final String EXTRA_KEY_LOGIN_PARAM = "loginParam";

    /**
     * 跳转至登陆页面的Intent中存放SDK参数的Extra Key
     */
    public static final String EXTRA_KEY_SDK_PARAM = "sdkParam";

    /**
     * 跳转至登陆页面的Intent中存放登录后的用户信息的Extra Key
     */
    public static final String EXTRA_LOGIN_RESULT = "loginResult";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContainer = (ViewGroup) findViewById(R.id.fl_login_content);
        mBtnBack = findViewById(R.id.btn_login_back);
        mTvTitle = (TextView) findViewById(R.id.tv_login_title);
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> sdkParams = new HashMap<>();
        String url = null;
        if (getIntent() != null) {
            // Both maps are replaced by the extras, so a missing login param yields null.
            params = (HashMap<String, String>) getIntent().getSerializableExtra(EXTRA_KEY_LOGIN_PARAM);
            url = getIntent().getStringExtra(EXTRA_KEY_LOGIN_URL);
            // These casts are unchecked, so an extra of another Serializable type throws
            // ClassCastException.
            sdkParams = (HashMap<String, String>) getIntent().getSerializableExtra(EXTRA_KEY_SDK_PARAM);
            processSdkParams(sdkParams);
            Log.d(TAG,"url:"+url+"     params:"+params);
        } else {
            Log.d(TAG,"Intent is null");
        }
        // On the null-intent branch, url is null and the empty maps created above reach LoginUtil.
        mLoginUtil = new LoginUtil(this);
        mLoginUtil.loadLoginPage(this, url, params);
        mLoginUtil.registLoginListener(this);
        mContainer.addView(mLoginUtil.getView());
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoginUtil.goBack();
            }
        });
    }


    @SuppressWarnings("SuspiciousMethodCalls")
    private void processSdkParams(HashMap<String, String> sdk_params) {
        if (sdk_params == null || sdk_params.size() == 0)return;
        String key = "disable_back_key";
        if (sdk_params.containsKey(key)){
            // Boolean.valueOf gives true only for "true", ignoring case; any other value,
            // including a null mapping, gives false.
            mIsDisableBackKey = Boolean.valueOf(sdk_params.get(key));
        }
    }

    @Override
    protected void onDestroy() {
        mLoginUtil.unRegistLoginListener(this);
        mLoginUtil.destory();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Short-circuit evaluation means goBack runs only for the back key; a true result means it
        // consumed the press.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                mLoginUtil.goBack()) {
            return true;
        } else if (mIsDisableBackKey){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageLoadProgressChanged(WebView webView, int newProgress) {
        // TODO 如果需要再update
    }

    @Override
    public void onPageTitleReceived(WebView webView, String title) {
        mTvTitle.setText(title);
        // INVISIBLE keeps the button's layout space, unlike GONE.
        if (!webView.canGoBack()) {
            mBtnBack.setVisibility(View.INVISIBLE);
        } else {
            mBtnBack.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoginResult(String loginResult) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_LOGIN_RESULT, loginResult);
        // The result reaches the caller's onActivityResult when the activity was started with
        // startActivityForResult.
        setResult(RESULT_OK, intent);
        finish();
    }
}
