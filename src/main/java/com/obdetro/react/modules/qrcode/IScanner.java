package com.obdetro.react.modules.qrcode;

/**
 * What the "RNBarcodeScannerView" managers ask of a scanner view, whichever engine it runs on.
 */
public interface IScanner {
    /**
     * Called for the "start" command.
     */
    void startScan();

    void stopScan();

    void setZoomScaled(double zoomScaled);

    /**
     * The area as fractions of the view.
     */
    void setScanArea(double x, double y, double width, double height);

    void setTorchMode(String torchMode);

    void setLogoPosition(double x, double y);

    void setCameraType(String cameraType);

    /**
     * No prop of ConfigableScannerManger sets this.
     */
    void setShowScanArea(boolean showScanArea);

    /**
     * One code per enabled symbology name, from CodeUtil.toCode.
     */
    void setEnabledSymbology(int[] symbologies);

    /**
     * Each frame that decodes is saved in this directory from now on.
     */
    void setSaveSuccessFrame(String dirPath);

    /**
     * Ends the saving begun by setSaveSuccessFrame.
     */
    void stopSaveFrame();

    /**
     * The name the scanner goes by when it asks for the camera.
     */
    String getBizName();
}
