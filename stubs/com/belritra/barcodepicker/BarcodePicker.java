// Stand-in for the Belritra SDK's picker view: the camera picture, and the project's "mix" processing of each frame by the wscan decoder (zxing here); the Belritra recognizer itself needs a licence, which the stand-in refuses.
package com.belritra.barcodepicker;

import android.content.Context;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.belritra.barcodepicker.internal.BarcodePickerInternal;
import com.evsafen.wscan.MixProcessFrameListener;

public class BarcodePicker extends FrameLayout {
    private final BarcodePickerInternal picker;
    private final ScanOverlay overlay = new ScanOverlay();

    public BarcodePicker(Context context) {
        super(context);
        TextureView preview = new TextureView(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        picker = new BarcodePickerInternal(context, preview);
    }

    public ScanOverlay getOverlayView() {
        return overlay;
    }

    public void startScanning() {
        if (!BelritraLicense.isLicensed()) {
            picker.refuseLicence(BelritraLicense.getAppKey());
        }
        picker.start();
    }

    public void stopScanning() {
        picker.stop();
    }

    public void applyScanSettings(ScanSettings settings) {
        picker.applyScanSettings(settings);
    }

    /**
     * The listener of the Belritra recognizer's scans.
     */
    public void setOnScanListener(OnScanListener listener) {
        picker.setOnScanListener(listener);
    }

    public void switchTorchOn(boolean on) {
        picker.setTorch(on);
    }

    /**
     * Each frame goes to the listener with the codes found in it; with a directory, each frame is
     * also saved there.
     */
    public void setMixProcessFrameListener(MixProcessFrameListener listener, String saveDir) {
        picker.setMixProcessFrameListener(listener, saveDir);
    }

    public void setMixProcessFrameListener(MixProcessFrameListener listener) {
        picker.setMixProcessFrameListener(listener, null);
    }
}
