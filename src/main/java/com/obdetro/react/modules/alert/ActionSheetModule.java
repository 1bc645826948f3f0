/*
 * Exposes an action sheet to React Native JavaScript under the module name ActionSheetManager.
 * showActionSheetWithOptions reads the title, option labels, cancel and destructive indices and
 * tint color from the options map and builds SimpleButton objects. Once the current activity is
 * available, it hands them to AlertView in ActionSheet style. A tap reports the chosen button's
 * index in the options array through the callback, and the share variant always answers its
 * failure callback.
 */
package com.obdetro.react.modules.alert;

import android.app.Activity;

import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

public class ActionSheetModule extends ReactContextBaseJavaModule {
    private static final String NAME = "ActionSheetManager";

    public ActionSheetModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /*
    Expected parameters:
    1. title: string
    2. options: [string]
    3. cancelButtonIndex: number
    4. destructiveButtonIndex: number
    5. tintColor: number
     */
    @ReactMethod
    public void showActionSheetWithOptions(ReadableMap options, final Callback callback) {
        final String title;
        final Integer tintColor;
        final Integer cancelButtonIndex;
        final List<SimpleButton> allButtons = new ArrayList<>();
        final Integer destructiveButtonIndex;
        final SimpleButton cancelButton;
        final List<SimpleButton> destructiveButtonList = new ArrayList<>();

        ReadableArray optionsArray;
        if (options.hasKey("title")) {
            title = options.getString("title");
        } else {
            title = null;
        }
        if (options.hasKey("options")) {
            optionsArray = options.getArray("options");
        } else {
            optionsArray = null;
        }
        if (optionsArray != null) {
            int length = optionsArray.size();
            // Each button keeps its position in the options array, and that position is what the
            // callback reports later.
            for (int x = 0; x < length; x++) {
                allButtons.add(new SimpleButton(x, optionsArray.getString(x)));
            }
        }
        if (options.hasKey("cancelButtonIndex")) {
            cancelButtonIndex = options.getInt("cancelButtonIndex");
        } else {
            cancelButtonIndex = null;
        }
        // The cancel button is the same SimpleButton object as its entry in allButtons, chosen by
        // the index sent from JavaScript.
        if (cancelButtonIndex != null) {
            cancelButton = allButtons.get(cancelButtonIndex);
        } else {
            cancelButton = null;
        }
        if (options.hasKey("destructiveButtonIndex")) {
            destructiveButtonIndex = options.getInt("destructiveButtonIndex");
        } else {
            destructiveButtonIndex = null;
        }
        // At most one destructive button is added, but it goes into a list because
        // AlertView.Builder takes a list.
        if (destructiveButtonIndex != null) {
            destructiveButtonList.add(allButtons.get(destructiveButtonIndex));
        }
        // A missing tintColor stays null, and that null is passed as both the cancel color and the
        // other buttons' color.
        if (options.hasKey("tintColor")) {
            tintColor = options.getInt("tintColor");
        } else {
            tintColor = null;
        }

        // The activity is fetched asynchronously; when none is present nothing is shown and the
        // callback is not invoked.
        getReactApplicationContext().getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override
            public void operate(Activity currentActivity) {
                if (currentActivity != null) {
                    showAlert(callback, title, allButtons, cancelButton, destructiveButtonList, tintColor, currentActivity);
                }
            }
        });
    }

    private void showAlert(final Callback callback,
                           final String title,
                           final List<SimpleButton> allButtons,
                           final SimpleButton cancelButton,
                           final List<SimpleButton> destructiveButtonList,
                           final Integer tintColor,
                           final Activity currentActivity) {

        new AlertView.Builder(currentActivity)
                .setStyle(AlertView.Style.ActionSheet)
                .setTitle(title)
                .setCancelButton(cancelButton)
                .setDestructiveButtons(destructiveButtonList)
                .setAllButtons(allButtons)
                .setCancelButtonColor(tintColor)//取消按钮字色
                .setOtherButtonsColor(tintColor)
                .setOnItemClickListener(new OnItemClickListener<SimpleButton>() {
                    @Override
                    public void onItemClick(int position, SimpleButton button) {

                        // Reports the button's index in the original options array rather than the
                        // clicked row position, with an empty string as the second argument.
                        callback.invoke(button.getPosition(), "");

                    }
                }).build().show();
    }


    @ReactMethod
    public void showShareActionSheetWithOptions(ReadableMap options, Callback failureCallback, Callback successCallback) {
        //暂不支持Android的分享action

        failureCallback.invoke("not support in android");
    }
}
