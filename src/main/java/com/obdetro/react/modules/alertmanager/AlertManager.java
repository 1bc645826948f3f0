/*
 * Shows modal dialogs with up to two buttons for JS and lets JS close them by id. alert converts
 * the button array to JSON, then waits for the current activity before showAlert builds a
 * ChooseDialog, shows it and stores it in dialogMap under the caller's id. A button click removes
 * that entry and passes the button's index to the JS callback. hidden looks the entry up, removes
 * it and dismisses the dialog if it is still showing, settling a promise. Reusing an id while its
 * dialog is open overwrites the earlier entry.
 */
package com.obdetro.react.modules.alertmanager;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.adapter.ArgumentsExt;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.update.BaseDialog;
import com.evsafen.sdk.update.ChooseDialog;
import com.evsafen.sdk.utils.Log;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertManager extends ReactContextBaseJavaModule {

    /**
     * Weak references keep the map from holding a dialog or activity alive; once either is
     * collected, hidden treats the id as unknown.
     */
    SparseArray<Pair<WeakReference<ChooseDialog>, WeakReference<Activity>>> dialogMap = new SparseArray<>();

    public AlertManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void alert(final int id, final String title, final String message, final ReadableArray str_btns, final Callback callback) {
        // The ReadableArray is converted on the calling thread, before the async hop, so only the
        // JSON copy is read later.
        final JSONArray buttons = ArgumentsExt.toJsonObject(str_btns);
        getReactApplicationContext().getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override
            public void operate(Activity activity) {
                showAlert(id, title, message, buttons, callback, activity);
            }
        });
    }

    private void showAlert(final int id, final String title, final String message, final JSONArray str_btns, final Callback callback, Activity activity) {
        // Nothing is shown and the JS callback is never invoked when there is no usable activity.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            Log.e(getName(), "showDialog error");
            return;
        }

        ChooseDialog.Builder builder = new ChooseDialog.Builder(activity);
        builder.setTitle(title);
        builder.setContent(message);

        try {
            // Zero or one button gives a single cancel button that reports index 0; its label is
            // the first object's "text", falling back to the fixed default label.
            if (str_btns.length() <= 1) {
                builder.setOneCancelBtn(str_btns.length() == 1 ? str_btns.getJSONObject(0).optString("text", "知道了") : "知道了", new BaseDialog.BaseDialogClickListener.OnCancelListener() {
                    @Override
                    public void onClick() {
                        dialogMap.remove(id);
                        callback.invoke(0);
                    }
                });
            } else {
                // Only the first two entries are read; any further buttons are ignored.
                for (int i = 0; i < Math.min(str_btns.length(), 2); i++) {
                    final int finalIndex = i;
                    JSONObject sub_obj = str_btns.getJSONObject(i);
                    String type = sub_obj.optString("type");
                    // An untyped first button becomes positive and an untyped second becomes
                    // negative, so [{text:"OK"},{text:"No"}] reports 0 for OK and 1 for No; a type
                    // other than these two adds no button.
                    if (TextUtils.isEmpty(type)) {
                        if (i == 0) {
                            type = "positive";
                        } else {
                            type = "negative";
                        }
                    }

                    if ("positive".equals(type)) {
                        builder.setPositiveBtn(sub_obj.optString("text"), new BaseDialog.BaseDialogClickListener.OnBottomListener() {
                            @Override
                            public void onClick() {
                                dialogMap.remove(id);
                                // The callback gets the array index, not the button type.
                                callback.invoke(finalIndex);
                            }
                        });
                    }

                    if ("negative".equals(type)) {
                        builder.setNegativeBtn(sub_obj.optString("text"), new BaseDialog.BaseDialogClickListener.OnCancelListener() {
                            @Override
                            public void onClick() {
                                dialogMap.remove(id);
                                callback.invoke(finalIndex);
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error is only logged; the dialog is still built with whatever buttons were
            // set before it.
            Log.u(getName(),ErrorStackUtil.getCrashStack(e));
        }
        ChooseDialog dialog = builder.build();
        // Back presses cannot close the dialog, so it ends only by a button click or a call to
        // hidden.
        dialog.setCancelable(false);
        dialog.show();
        dialogMap.put(id, new Pair(new WeakReference(dialog), new WeakReference(activity)));
    }

    @ReactMethod
    public void hidden(int id, Promise promise) {
        Pair<WeakReference<ChooseDialog>, WeakReference<Activity>> pair = dialogMap.get(id);
        // Rejects with 1001 when the id is unknown or either reference has been cleared.
        if (pair == null || pair.first.get() == null || pair.second.get() == null) {
            promise.reject("1001", "can't find id " + id);
            return;
        }

        // The entry is removed before the activity check, so a second hidden for the same id gets
        // "can't find".
        dialogMap.remove(id);
        Activity act = pair.second.get();
        if (act.isDestroyed() || act.isFinishing()) {
            promise.reject("1001", "activity is finished " + id);
            return;
        }

        ChooseDialog dialog = pair.first.get();
        // A dialog that is no longer showing rejects with 1002 instead of resolving.
        if (dialog.isShowing()) {
            dialog.dismiss();
            promise.resolve("succ");
        } else {
            promise.reject("1002", "not showing");
        }
    }

    @Override
    public String getName() {

        return "RNXAlertManager";
    }
}
