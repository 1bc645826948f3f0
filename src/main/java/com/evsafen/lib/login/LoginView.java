/*
 * Puts LoginUtil's web view into a screen with a back button and a centred title, and listens to
 * it for page titles. Callers set the cookie parameters and URL, then call showLoginPage. An empty
 * URL falls back to a production or test address chosen by build type. onDestory unregisters this
 * view and tears down the WebView.
 */
package com.evsafen.lib.login;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.Log;

import java.util.HashMap;

public class LoginView extends FrameLayout implements LoginUtil.LoginListener {

  private static final String TAG = LoginView.class.getSimpleName();

  private LoginUtil mLoginUtil;
  private View mBtnBack;
  private TextView mTvTitle;
  private ViewGroup mContainer;
  /**
   * Chosen once per instance, according to the build type.
   */
  private String defaultURL = GlobalEnv.isProduct() ?
      "https://sso.example/sso/index.html#/login/id" :
      "http://sso-test.example/sso/index.html#/login/id";
  private String mUrl;
  private HashMap<String, String> mLoginParams;

  public LoginView(Context context) {
    super(context);
    init();
  }

  public LoginView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public LoginView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    LayoutInflater mInflater = LayoutInflater.from(getContext());
    View loginView = mInflater.inflate(R.layout.activity_login, null);
    mContainer = (ViewGroup) loginView.findViewById(R.id.fl_login_content);
    mBtnBack = loginView.findViewById(R.id.btn_login_back);
    mBtnBack.setVisibility(View.VISIBLE);
    mTvTitle = (TextView) loginView.findViewById(R.id.tv_login_title);
    mTvTitle.setGravity(Gravity.CENTER);

    mLoginUtil = new LoginUtil(getContext());
    mLoginUtil.registLoginListener(this);
    // LoginUtil's root view fills the content area, and the back button steps back through web
    // history.
    mContainer.addView(mLoginUtil.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    mBtnBack.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        mLoginUtil.goBack();
      }
    });

    addView(loginView);
  }

  public void setLoginParam(HashMap<String, String> data) {
    mLoginParams = data;
  }

  /**
   * An empty or null URL selects defaultURL. If setUrl is never called, mUrl stays null when
   * showLoginPage loads it.
   */
  public void setUrl(String url) {
    if (TextUtils.isEmpty(url)) {
      mUrl = defaultURL;
      Log.d(TAG, "setUrl url is empty");
      return;
    }
    mUrl = url;
  }

  public void showLoginPage() {
    mLoginUtil.loadLoginPage(getContext(), mUrl, mLoginParams);
  }

  public void onDestory() {
    mLoginUtil.unRegistLoginListener(this);
    mLoginUtil.destory();
  }

  @Override
  public void onPageTitleReceived(WebView webView, String newTitle) {
    mTvTitle.setText(newTitle);
    if (!webView.canGoBack()) {
      mBtnBack.setVisibility(View.GONE);
    } else {
      mBtnBack.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Progress and login results are ignored by this view.
   */
  @Override
  public void onPageLoadProgressChanged(WebView webView, int newProgress) {

  }

  @Override
  public void onLoginResult(String result) {

  }
}
