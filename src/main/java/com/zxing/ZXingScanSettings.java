/*
 * Value holder for scanner settings: zoom scale, logo position, camera type, torch mode and scan
 * area. A fluent Builder fills the same fields, and build() passes them to the constructor.
 * ZXingBarcodePicker keeps one Builder, writes to it from its setters and builds settings when the
 * camera opens. Fields that were never set keep Java defaults: 0 for zoom and null for the rest.
 * The array and the Rect are stored by reference, so later changes to the caller's objects show
 * through.
 */
package com.zxing;

import android.graphics.Rect;

/**
 * 统一的扫描配置类，可以在任何地方创建，不需要跟随view
 */
public class ZXingScanSettings {

    private double zoomScaled;

    /**
     * Two entries, x then y, truncated to ints by ZXingBarcodePicker.setLogoPosition.
     */
    private int[] logoPosition;

    private String cameraType;

    private String torchMode;

    //参考的坐标是 top left right bottom的屏幕四个坐标，不带具体的坐标点
    private Rect scanArea;

    public ZXingScanSettings(double zoomScaled, int[] logoPosition, String cameraType, String torchMode, Rect scanArea) {
        this.zoomScaled = zoomScaled;
        this.logoPosition = logoPosition;
        this.cameraType = cameraType;
        this.torchMode = torchMode;
        this.scanArea = scanArea;
    }

    public double getZoomScaled() {
        return zoomScaled;
    }

    public int[] getLogoPosition() {
        return logoPosition;
    }

    public void setLogoPosition(int[] logoPosition) {
        this.logoPosition = logoPosition;
    }

    public void setZoomScaled(double zoomScaled) {
        this.zoomScaled = zoomScaled;
    }

    public String getCameraType() {
        return cameraType;
    }

    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    public String getTorchMode() {
        return torchMode;
    }

    public void setTorchMode(String torchMode) {
        this.torchMode = torchMode;
    }

    public Rect getScanArea() {
        return scanArea;
    }

    public void setScanArea(Rect scanArea) {
        this.scanArea = scanArea;
    }

    public static class Builder {
        private double zoomScaled;

        private int[] logoPosition;

        private String cameraType;

        private String torchMode;

        //参考的坐标是 top left right bottom的屏幕四个坐标，不带具体的坐标点
        private Rect scanArea;

        public Builder setZoomScaled(double zoomScaled) {
            this.zoomScaled = zoomScaled;
            return this;
        }

        public Builder setLogoPosition(int[] logoPosition) {
            this.logoPosition = logoPosition;
            return this;
        }

        public Builder setCameraType(String cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        public Builder setTorchMode(String torchMode) {
            this.torchMode = torchMode;
            return this;
        }

        public Builder setScanArea(Rect scanArea) {
            this.scanArea = scanArea;
            return this;
        }

        /**
         * Each call creates a new object from the builder's current values, so the builder can
         * still be changed and built again.
         */
        public ZXingScanSettings build() {
            return new ZXingScanSettings(zoomScaled, logoPosition, cameraType, torchMode, scanArea);
        }
    }
}
