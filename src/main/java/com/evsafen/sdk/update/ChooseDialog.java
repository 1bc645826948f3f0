/*
 * Builds a confirmation dialog with an optional title, message and up to two buttons. Builder
 * setters only record text, listeners and visibility flags; build() constructs the dialog, whose
 * super constructor inflates the layout through initView(), and the ChooseDialog constructor then
 * applies the recorded settings to those views. Each button runs its listener, if one was given,
 * and then dismisses the dialog the builder last built.
 */
package com.evsafen.sdk.update;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ChooseDialog extends BaseDialog {
    private TextView mTitleView;

    private Button mPositiveBtn;

    private Button mNegativeBtn;

    private TextView mContentView;

    private View mView;

    private View btnLine;

    /**
     * Setters return this for chaining; the int overloads resolve string resources at once through
     * the builder's context.
     */
    public static class Builder {
        private CharSequence mTitle;

        private CharSequence mPositiveText;

        private boolean isNegativeVisible = false;

        private boolean isPositiveVisible = false;

        private boolean isOnlyCancelBtnVisible = false;

        private BaseDialogClickListener.OnBottomListener mActionListener;

        private CharSequence mContentText;

        private BaseDialogClickListener.OnCancelListener mCancelListener;

        private CharSequence mNegativeText;

        private final Context mContext;

        /**
         * Set by build() and read by the button handlers to dismiss, so dismissal works only for
         * dialogs created through build().
         */
        private ChooseDialog mDialog;

        public Builder(Context context) {
            mContext = context;
        }

        private String getString(int id) {
            return mContext.getResources().getString(id);
        }

        public Builder setTitle(CharSequence title) {
            this.mTitle = title;
            return this;
        }

        public Builder setContent(CharSequence contentText) {
            mContentText = contentText;
            return this;
        }

        public Builder setNegativeBtn(CharSequence negativeText, BaseDialogClickListener.OnCancelListener listener) {
            mNegativeText = negativeText;
            mCancelListener = listener;
            isNegativeVisible = true;
            return this;
        }

        public Builder setPositiveBtn(CharSequence positiveText, BaseDialogClickListener.OnBottomListener listener) {
            mPositiveText = positiveText;
            mActionListener = listener;
            isPositiveVisible = true;
            return this;
        }

        public Builder setPositiveBtn(int resId, BaseDialogClickListener.OnBottomListener listener) {
            mPositiveText = getString(resId);
            mActionListener = listener;
            isPositiveVisible = true;
            return this;
        }

        public Builder setTitle(int resId) {
            mTitle = getString(resId);
            return this;
        }

        public Builder setContent(int resId) {
            mContentText = getString(resId);
            return this;
        }

        public Builder setNegativeBtn(int resId, BaseDialogClickListener.OnCancelListener listener) {
            mNegativeText = getString(resId);
            mCancelListener = listener;
            isNegativeVisible = true;
            return this;
        }

        /**
         * Turns on single-button mode; it shares the negative text and listener fields with
         * setNegativeBtn, so the last call's text and listener are used.
         */
        public Builder setOneCancelBtn(String negativeText, BaseDialogClickListener.OnCancelListener listener) {
            mNegativeText = negativeText;
            mCancelListener = listener;
            isOnlyCancelBtnVisible = true;
            return this;
        }

        public Builder setOneCancelBtn(int resId, BaseDialogClickListener.OnCancelListener listener) {
            mNegativeText = getString(resId);
            mCancelListener = listener;
            isOnlyCancelBtnVisible = true;
            return this;
        }

        public ChooseDialog build() {
            mDialog = new ChooseDialog(this);
            return mDialog;
        }
    }

    /**
     * Views are already bound when this body runs, because BaseDialog's constructor calls
     * initView(); the view fields here have no initializers, which keeps those assignments from
     * being reset after super returns.
     */
    public ChooseDialog(final Builder builder) {
        super(builder.mContext);
        // TextUtils.isEmpty treats null and an empty string alike, so a missing title hides the
        // title view entirely.
        if (!TextUtils.isEmpty(builder.mTitle)) {
            mTitleView.setText(builder.mTitle);
        } else {
            mTitleView.setVisibility(View.GONE);
        }

        if (builder.isPositiveVisible) {
            mPositiveBtn.setText(builder.mPositiveText);
            mPositiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.mActionListener != null) {
                        builder.mActionListener.onClick();
                    }
                    // The listener runs before dismissal, so the dialog is still up while it
                    // executes.
                    builder.mDialog.dismiss();
                }
            });
        }

        if (builder.isNegativeVisible) {
            mNegativeBtn.setText(builder.mNegativeText);
            mNegativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.mCancelListener != null) {
                        builder.mCancelListener.onClick();
                    }
                    builder.mDialog.dismiss();
                }
            });
        }

        // Applied after the two-button branches, so it replaces any negative-button handler and
        // hides the positive button and divider, using a one-button background shape.
        if (builder.isOnlyCancelBtnVisible) {
            mNegativeBtn.setBackgroundResource(R.drawable.dialog_btn_onebtn_shape);
            btnLine.setVisibility(View.GONE);
            mPositiveBtn.setVisibility(View.GONE);
            mNegativeBtn.setText(builder.mNegativeText);
            mNegativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.mCancelListener != null) {
                        builder.mCancelListener.onClick();
                    }
                    builder.mDialog.dismiss();
                }
            });
        }

        // Same rule as the title: null or empty content hides the message view.
        if (!TextUtils.isEmpty(builder.mContentText)) {
            mContentView.setText(builder.mContentText);
        } else {
            mContentView.setVisibility(View.GONE);
        }
    }

    /**
     * Called from the BaseDialog constructor, before this class's constructor body; it inflates
     * dialog_choose with no parent and caches its title, content, button and divider views.
     */
    @Override
    protected View initView() {
        mView = mInflater.inflate(R.layout.dialog_choose, null);
        mTitleView = (TextView)mView.findViewById(R.id.tv_dialog_title);
        mPositiveBtn = (Button)mView.findViewById(R.id.btn_dialog_action);
        btnLine = mView.findViewById(R.id.btn_line);
        mNegativeBtn = (Button)mView.findViewById(R.id.btn_dialog_cancel);
        mContentView = (TextView)mView.findViewById(R.id.tv_dialog_content);
        return mView;
    }
}
