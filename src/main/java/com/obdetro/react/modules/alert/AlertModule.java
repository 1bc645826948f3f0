/*
 * Implements the RCTAlertManager native module, which shows an AlertView dialog for a React Native
 * alert call. alertWithArgs first checks that a live activity exists. It then reads the title,
 * message, buttons, cancel and destructive keys and an alert type from the args map. Plain text,
 * secure text and login-password types inflate an extra input view. When a button is tapped, the
 * callback receives the button's index and either an empty string, the entered text, or a map
 * holding login and password.
 */
package com.obdetro.react.modules.alert;

import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.rn30.react.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class AlertModule extends ReactContextBaseJavaModule {
  private static final String NAME = "RCTAlertManager";
  private static final String KEY_TYPE = "type";
  private static final String KEY_TITLE = "title";
  private static final String KEY_MESSAGE = "message";
  private static final String KEY_BUTTONS = "buttons";
  private static final String KEY_CANCEL_BUTTON_KEY = "cancelButtonKey";
  private static final String KEY_DESTRUCTIVE_BUTTON_KEY = "destructiveButtonKey";

  public AlertModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void alertWithArgs(ReadableMap args, final Callback callback) {
    // From API 17 on, isDestroyed is checked as well, because that method exists only from API 17.
    boolean canShow = Build.VERSION.SDK_INT >= 17
        ? (getCurrentActivity() != null && !getCurrentActivity().isFinishing()
        && !getCurrentActivity().isDestroyed()) :
        (getCurrentActivity() != null && !getCurrentActivity().isFinishing());
    if (!canShow) {
      // Without a usable activity the callback gets index 0 and an empty string, the same shape as
      // a tap on the first button.
      callback.invoke(0, "");
      return;
    }

    final String title;
    String message;
    ReadableArray buttons;
    final List<SimpleButton> allButtons = new ArrayList<>();
    final Integer cancelButtonIndex;
    final SimpleButton cancelButton;
    final Integer destructiveButtonIndex;
    final SimpleButton destructiveButton;
    final List<SimpleButton> destructiveButtonList = new ArrayList<>();
    final AlertType alertType;

    // populate data
    title = args.hasKey(KEY_TITLE) ? args.getString(KEY_TITLE) : null;
    message = args.hasKey(KEY_MESSAGE) ? args.getString(KEY_MESSAGE) : null;
    buttons = args.hasKey(KEY_BUTTONS) ? args.getArray(KEY_BUTTONS) : null;
    if (buttons != null) {
      int length = buttons.size();
      for (int x = 0; x < length; x++) {
        // Each entry is read with its own index as a string for the key; for example, entry 2 uses
        // key "2".
        ReadableMap buttonMap = buttons.getMap(x);
        String key = Integer.toString(x);
        allButtons.add(new SimpleButton(x, buttonMap.getString(key)));
      }
    }
    // The cancel and destructive keys arrive as strings and are parsed to ints, so "1" selects
    // allButtons index 1, and a non-numeric string makes Integer.valueOf throw
    // NumberFormatException.
    cancelButtonIndex = args.hasKey(KEY_CANCEL_BUTTON_KEY) ?
        Integer.valueOf(args.getString(KEY_CANCEL_BUTTON_KEY)) : null;
    cancelButton = (cancelButtonIndex != null) ? allButtons.get(cancelButtonIndex) : null;
    destructiveButtonIndex = args.hasKey(KEY_DESTRUCTIVE_BUTTON_KEY) ?
        Integer.valueOf(args.getString(KEY_DESTRUCTIVE_BUTTON_KEY)) : null;
    destructiveButton = (destructiveButtonIndex != null) ? allButtons.get(destructiveButtonIndex) : null;
    if (destructiveButton != null) {
      destructiveButtonList.add(destructiveButton);
    }
    // A missing type falls back to DEFAULT, which is not one of the cases below, so extView stays
    // null.
    alertType = args.hasKey(KEY_TYPE) ? AlertType.fromName(args.getString(KEY_TYPE)) : AlertType.DEFAULT;

    // populate extview
    final View extView;
    switch (alertType) {
      case SECURE_TEXT:
        // Secure text reuses the plain text layout and only switches the input type to a password
        // field that masks what is typed.
        extView = View.inflate(getReactApplicationContext(), R.layout.alterview_ext_edittext, null);
        ((EditText) extView.findViewById(R.id.edit_text)).setInputType(
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        break;
      case PLAIN_TEXT:
        extView = View.inflate(getReactApplicationContext(), R.layout.alterview_ext_edittext, null);
        break;
      case LOGIN_PASSWORD:
        extView = View.inflate(getReactApplicationContext(), R.layout.alterview_ext_login_pwd, null);
        break;
      default:
        extView = null;
        break;
    }

    //show alert
    new AlertView.Builder(getCurrentActivity())
        .setTitle(title)
        .setContentMessage(message)
        .setCancelButton(cancelButton)
        .setDestructiveButtons(destructiveButtonList)
        .setAllButtons(allButtons)
        .setOnItemClickListener(new OnItemClickListener<SimpleButton>() {
          @Override
          public void onItemClick(int position, SimpleButton button) {
            // The input view is read when the tap happens, so the callback sees whatever the user
            // typed before choosing a button.
            Object result = "";
            if (extView != null) {
              switch (alertType) {
                case PLAIN_TEXT:
                case SECURE_TEXT:
                  result = ((EditText) extView.findViewById(R.id.edit_text)).getText().toString();
                  break;
                case LOGIN_PASSWORD:
                  WritableMap map = Arguments.createMap();
                  map.putString("login", ((EditText) extView.findViewById(R.id.login)).getText().toString());
                  map.putString("password", ((EditText) extView.findViewById(R.id.password)).getText().toString());
                  result = map;
                  break;
                default:
                  break;
              }
            }
            // Sends the button's index in the buttons array, just as the action sheet module does.
            callback.invoke(button.getPosition(), result);
          }
        }).setExtView(extView).build().show();
  }
}
