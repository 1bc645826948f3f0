/*
 * A React view manager registered as "RNXBarCodeView" that creates a BarCodeImageView for each
 * native view. The @ReactProp setters copy values onto the view, and the view marks itself dirty.
 * After each update transaction, the manager asks the view to regenerate, so a batch of prop
 * changes produces at most one generation. The type and content fields hold the last non-null
 * values set on any view, while each view renders from its own copy.
 */
package com.obdetro.react.modules.qrcode;

import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import javax.annotation.Nullable;

public class BarcodeGenManager extends SimpleViewManager<BarCodeImageView> {

    private static final String REACT_CLASS = "RNXBarCodeView";

    private static final String DEFAULT_TYPE = "QRCode";

    /**
     * Overwritten on every createViewInstance call, so it refers only to the most recently created
     * view.
     */
    private BarCodeImageView mImageView;

    private String type = DEFAULT_TYPE;

    /**
     * This is the last non-null content set on any view; each view renders its own.
     */
    private String content = "";

    @ReactProp(name = "codeType")
    public void setCodeType(BarCodeImageView parent, @Nullable String type) {
        // A null type is ignored, so the view keeps its earlier type, or the "QRCode" default from
        // getType.
        if (type != null) {
            this.type = type;
            parent.setType(this.type);
        }
    }

    @ReactProp(name = "codeContent")
    public void setContent(BarCodeImageView parent, @Nullable String content) {
        if (content != null) {
            this.content = content;
            parent.setContent(this.content);
        }
    }

    @ReactProp(name = "width")
    public void setWidth(BarCodeImageView parent, @Nullable float width) {
        // 0 means unset. The value is converted from dp to pixels and truncated: 100 dp at density
        // 2.0 gives 200 px.
        if (width != 0) {
            parent.setImageWidth((int) PixelUtil.toPixelFromDIP(width));
        }
    }

    @ReactProp(name = "height")
    public void setHight(BarCodeImageView parent, @Nullable float hight) {
        if (hight != 0) {
            parent.setImageHeight((int) PixelUtil.toPixelFromDIP(hight));
        }
    }

    @ReactProp(name = "scale")
    public void setScale(BarCodeImageView parent, boolean scale) {
        parent.setScale(scale);
    }

    @Override
    public BarCodeImageView createViewInstance(ThemedReactContext reactContext) {
        mImageView = new BarCodeImageView(reactContext);
        return mImageView;
    }

    @Override
    protected void onAfterUpdateTransaction(BarCodeImageView view) {
        super.onAfterUpdateTransaction(view);
        // Called once after all props in the batch are applied. generateCode does nothing unless a
        // setter marked the view dirty.
        view.generateCode(view.getContent());
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
