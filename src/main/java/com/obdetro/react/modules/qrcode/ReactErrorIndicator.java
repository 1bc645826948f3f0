package com.obdetro.react.modules.qrcode;

import android.content.Context;

import com.belritra.barcodepicker.internal.ErrorIndicator;

/**
 * Takes the place of the picker's own error indicator, so that a camera the app may not use is
 * told to JS instead of being shown on the picker.
 */
public class ReactErrorIndicator extends ErrorIndicator {

    private OnCameraNoAccessListener mListener;

    public ReactErrorIndicator(Context context) {
        super(context);
    }

    /**
     * Passing null brings back the picker's own message.
     */
    public void setOnNoCameraAccessListener(OnCameraNoAccessListener listener) {
        mListener = listener;
    }

    @Override
    public void showNoCameraAccess() {
        // Without a listener this behaves as the base class does.
        if (mListener != null) {
            mListener.onCameraNoAccess();
        } else {
            super.showNoCameraAccess();
        }
    }
}
