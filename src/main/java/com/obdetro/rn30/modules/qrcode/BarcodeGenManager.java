/*
 * Exposes BarCodeImageView to JavaScript as RNXBarCodeView and maps its props onto the view. Each
 * prop setter updates the view as the prop arrives. When React Native has applied a batch of
 * props, onAfterUpdateTransaction regenerates the code from the view's current content. The image
 * is therefore drawn once per batch, with the latest type, size and content.
 */
package com.obdetro.rn30.modules.qrcode;

import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.modules.qrcode.BarCodeImageView;

import javax.annotation.Nullable;

public class BarcodeGenManager extends SimpleViewManager<BarCodeImageView> {

    private static final String REACT_CLASS = "RNXBarCodeView";
    private static final String DEFAULT_TYPE = "QRCode";
    /**
     * Holds only the most recently created view; the prop setters always use the view passed to
     * them.
     */
    private BarCodeImageView mImageView;
    /**
     * These fields are shared by every view this manager creates; each view renders its own
     * content.
     */
    private String type = DEFAULT_TYPE;
    private String content = "";

    @ReactProp(name = "codeType")
    public void setCodeType(BarCodeImageView view, @Nullable String type) {
        // A null type leaves the view's current type as it is rather than resetting it to QRCode.
        if (type != null) {
            this.type = type;
            view.setType(this.type);
        }
    }

    @ReactProp(name = "codeContent")
    public void setContent(BarCodeImageView view, @Nullable String content) {
        if (content != null) {
            this.content = content;
            view.setContent(this.content);
        }
    }

    @ReactProp(name = "width")
    public void setWidth(BarCodeImageView view, @Nullable float width) {
        // Zero means unset and leaves the width unchanged. Other values are in DIP and are
        // converted, e.g. 100 dp on a 2x density screen becomes 200 px.
        if (width != 0) {
            view.setImageWidth((int) PixelUtil.toPixelFromDIP(width));
        }
    }

    @ReactProp(name = "height")
    public void setHight(BarCodeImageView view, @Nullable float height) {
        // Same zero rule and DIP-to-pixel conversion as the width.
        if (height != 0) {
            view.setImageHeight((int) PixelUtil.toPixelFromDIP(height));
        }
    }

    @ReactProp(name = "scale")
    public void setScale(BarCodeImageView view, boolean scale) {
        view.setScale(scale);
    }

    @Override
    public BarCodeImageView createViewInstance(ThemedReactContext reactContext) {
        mImageView = new BarCodeImageView(reactContext);
        return mImageView;
    }

    @Override
    protected void onAfterUpdateTransaction(BarCodeImageView view) {
        super.onAfterUpdateTransaction(view);
        // Runs after every prop batch, so a change to any prop, even scale alone, redraws the
        // code.
        view.generateCode(view.getContent());
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
