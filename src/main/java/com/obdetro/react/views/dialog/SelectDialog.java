/*
 * Shows a dialog with camera, album and cancel buttons and hands each tap to the listener passed
 * in for that button. A tap does not dismiss the dialog itself; each listener receives the dialog
 * and decides what to do with it. Touches outside the dialog are ignored, but Dialog's default
 * cancelable setting is left as it is, so the back key can still close it.
 */
package com.obdetro.react.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.garronix.rnx_adr.R;

public class SelectDialog extends Dialog implements View.OnClickListener {

    private CameraOpenListener cameraOpenListener;
    private AblumOpenListener ablumOpenListener;
    private DialogCancelListener dialogCancelListener;

    /**
     * Any listener may be null, and the button that belongs to it then does nothing.
     */
    public SelectDialog(Context context, CameraOpenListener cameraOpenListener
            , AblumOpenListener ablumOpenListener
            , DialogCancelListener dialogCancelListener) {
        super(context);
        this.ablumOpenListener = ablumOpenListener;
        this.cameraOpenListener = cameraOpenListener;
        this.dialogCancelListener = dialogCancelListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView looks up views that exist only after setContentView, so this call must come
        // first.
        setContentView(R.layout.dialog_commom);
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        findViewById(R.id.camera).setOnClickListener(this);
        findViewById(R.id.ablum).setOnClickListener(this);
        findViewById(R.id.common_cancel).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // The tapped button is matched by its view id from the layout, and any other id is
        // ignored.
        int i = v.getId();
        if (i == R.id.camera) {
            if (cameraOpenListener != null) {
                cameraOpenListener.onClick(this);
            }
        } else if (i == R.id.ablum) {
            if (ablumOpenListener != null) {
                ablumOpenListener.onClick(this);
            }
        } else if (i == R.id.common_cancel) {
            if (dialogCancelListener != null) {
                dialogCancelListener.onClick(this);
            }
        }

    }

    /**
     * Each callback receives the dialog, so the caller can dismiss it or use it after choosing.
     */
    public interface CameraOpenListener {
        void onClick(SelectDialog dialog);
    }

    public interface AblumOpenListener {
        void onClick(SelectDialog dialog);
    }

    public interface DialogCancelListener {
        void onClick(SelectDialog dialog);
    }
}
