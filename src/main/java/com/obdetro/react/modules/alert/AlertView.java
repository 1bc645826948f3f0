/*
 * Gathers a dialog's contents in a Builder and turns them into a Dialog only when show runs on the
 * UI thread. createDialog fills the inflated layout, hides an empty title or message, moves the
 * optional input view in and builds the button list. Every button tap, whether from the list or
 * from the separate cancel view, goes through onButtonClick, which dismisses the dialog before
 * telling the listener. Because the dialog is not cancelable, neither back nor a touch outside
 * closes it.
 */
package com.obdetro.react.modules.alert;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.rn30.react.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog with a title, a message, an optional input view and a list of buttons, either in the
 * middle of the screen (Alert) or at its bottom with the cancel button apart (ActionSheet). It may
 * be built on any thread: the dialog itself is made and shown on the UI thread.
 */
public class AlertView {

    public enum Style {
        ActionSheet,
        Alert
    }

    private final Builder mBuilder;

    private AlertView(Builder builder) {
        mBuilder = builder;
    }

    public void show() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check runs inside the posted runnable because the activity may finish
                // between the call to show and the run on the UI thread. Adding a dialog window to
                // a finished activity fails.
                if (mBuilder.activity.isFinishing() || mBuilder.activity.isDestroyed()) {
                    return;
                }
                // A new Dialog is built on every call, so each show opens its own dialog.
                createDialog().show();
            }
        });
    }

    private Dialog createDialog() {
        final Builder b = mBuilder;
        final Dialog dialog = new Dialog(b.activity, R.style.AlertViewDialog);
        dialog.setCancelable(false);
        View root = View.inflate(b.activity, R.layout.layout_alertview, null);

        setTextOrHide((TextView) root.findViewById(R.id.tvAlertTitle), b.title);
        setTextOrHide((TextView) root.findViewById(R.id.tvAlertMsg), b.message);
        if (b.extView != null) {
            FrameLayout ext = (FrameLayout) root.findViewById(R.id.loAlertExt);
            // A view can have only one parent, so the input view is first detached from any
            // earlier parent, such as the dialog of an earlier show.
            if (b.extView.getParent() instanceof ViewGroup) {
                ((ViewGroup) b.extView.getParent()).removeView(b.extView);
            }
            ext.addView(b.extView);
            ext.setVisibility(View.VISIBLE);
        }

        // The action sheet shows its cancel button below the list; the alert keeps it in place.
        final List<SimpleButton> listed = new ArrayList<>(b.allButtons);
        TextView cancelView = (TextView) root.findViewById(R.id.tvAlertCancel);
        if (b.style == Style.ActionSheet && b.cancelButton != null) {
            // remove matches by equals, and SimpleButton keeps Object's identity equality, so only
            // the very object given to setCancelButton leaves the list. Since listed is a copy,
            // allButtons stays whole for later shows.
            listed.remove(b.cancelButton);
            cancelView.setText(b.cancelButton.getText());
            cancelView.setTextColor(b.cancelButtonColor != null ? b.cancelButtonColor
                    : b.activity.getResources().getColor(R.color.alertview_cancel_color));
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cancel button reports the position after the last row: with three other
                    // buttons listed, it reports 3.
                    onButtonClick(dialog, listed.size(), b.cancelButton);
                }
            });
        }

        ListView listView = (ListView) root.findViewById(R.id.alertButtonListView);
        // Null builder colors fall back to resource colors. The adapter also gets the style, the
        // destructive buttons and their color for drawing the rows.
        listView.setAdapter(new AlertCornorListAdapter<>(b.style, listed, b.destructiveButtons,
                b.otherButtonsColor != null ? b.otherButtonsColor
                        : b.activity.getResources().getColor(R.color.alertview_button_color),
                b.activity.getResources().getColor(R.color.alertview_destructive_color)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes listed, which leaves out an action-sheet cancel button, so it
                // matches the row the user saw.
                onButtonClick(dialog, position, listed.get(position));
            }
        });

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            int width = b.activity.getResources().getDisplayMetrics().widthPixels;
            // Action sheets span the full screen width; alerts take four fifths of it, e.g. a 1080
            // px wide screen gives 864 px.
            window.setLayout(b.style == Style.ActionSheet ? width : width * 4 / 5,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(b.style == Style.ActionSheet ? Gravity.BOTTOM : Gravity.CENTER);
        }
        return dialog;
    }

    private void onButtonClick(Dialog dialog, int position, SimpleButton button) {
        // The dialog is dismissed first, so it closes whether or not a listener is set.
        dialog.dismiss();
        if (mBuilder.onItemClickListener != null) {
            mBuilder.onItemClickListener.onItemClick(position, button);
        }
    }

    private static void setTextOrHide(TextView view, String text) {
        // Null or empty text removes the view from the layout, so it leaves no blank space.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    /**
     * Holds every value createDialog reads. build hands over the builder itself, so setters called
     * after build still change later calls to show.
     */
    public static class Builder {
        private final Activity activity;
        private Style style = Style.Alert;
        private String title;
        private String message;
        private SimpleButton cancelButton;
        /**
         * Both lists start empty because createDialog copies allButtons and passes
         * destructiveButtons to the adapter; the setters must not be given null lists.
         */
        private List<SimpleButton> destructiveButtons = new ArrayList<>();
        private List<SimpleButton> allButtons = new ArrayList<>();
        private Integer cancelButtonColor;
        private Integer otherButtonsColor;
        private OnItemClickListener<SimpleButton> onItemClickListener;
        private View extView;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelButton(SimpleButton cancelButton) {
            this.cancelButton = cancelButton;
            return this;
        }

        public Builder setDestructiveButtons(List<SimpleButton> destructiveButtons) {
            this.destructiveButtons = destructiveButtons;
            return this;
        }

        public Builder setAllButtons(List<SimpleButton> allButtons) {
            this.allButtons = allButtons;
            return this;
        }

        /**
         * A null color keeps the default one.
         */
        public Builder setCancelButtonColor(Integer color) {
            this.cancelButtonColor = color;
            return this;
        }

        public Builder setOtherButtonsColor(Integer color) {
            this.otherButtonsColor = color;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener<SimpleButton> listener) {
            this.onItemClickListener = listener;
            return this;
        }

        public Builder setExtView(View extView) {
            this.extView = extView;
            return this;
        }

        public AlertView build() {
            return new AlertView(this);
        }
    }
}
