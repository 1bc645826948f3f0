/*
 * An ImageView that shows a generated code image and rebuilds it off the UI thread. The content,
 * width, height and scale setters set the dirty flag; setType does not. generateCode does work
 * only while dirty, clears the flag, and then passes a snapshot of the view's settings to a
 * GenertateThread task. That task calls GenerateBarCode.generateQRCode in the background and, back
 * on the UI thread, sets the result on the view if the view still exists. Callers therefore set
 * properties first and then call generateCode once for the whole batch.
 */
package com.obdetro.react.modules.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BarCodeImageView extends ImageView {

    private boolean dirty = false;

    private String type;

    private String content;

    private int imageWidth;

    private int imageHeight;

    private boolean scale;

    public BarCodeImageView(Context context) {
        super(context);
        init(context);
    }

    public BarCodeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BarCodeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // FIT_XY stretches the generated bitmap to the view bounds, ignoring its aspect ratio.
        setScaleType(ScaleType.FIT_XY);
    }

    /**
     * The content argument replaces the stored content, but only once the dirty check has passed.
     */
    public void generateCode(String content) {
        if (!dirty) {
            return;
        }
        // The flag is cleared before the empty check, so a change to empty content uses up the
        // dirty state without starting any work.
        dirty = false;
        this.content = content;
        if (TextUtils.isEmpty(content)) {
            return;
        }
        // Values are copied into the task, so setter calls made later do not affect a generation
        // already running. Each call starts its own task.
        new GenertateThread(this, getType(), getContent(), getImageWidth(), getImageHeight(), isScale()).execute();
    }

    public int getImageWidth() {
        // Negative sizes are clamped to 0 and stored, so for example -5 reads back as 0.
        if (imageWidth <= 0) {
            imageWidth = 0;
        }
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        dirty = true;
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        if (imageHeight <= 0) {
            imageHeight = 0;
        }
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        dirty = true;
        this.imageHeight = imageHeight;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        dirty = true;
        this.content = content;
    }

    public void setScale(boolean scale) {
        dirty = true;
        this.scale = scale;
    }

    public boolean isScale() {
        return scale;
    }

    public String getType() {
        // A null or empty type becomes "QRCode", and that default is saved into the field.
        if (type == null || "".equalsIgnoreCase(type)) {
            this.type = "QRCode";
        }
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private static class GenertateThread extends AsyncTask<String, Void, Bitmap> {


        /**
         * A weak reference, so a pending task does not keep a detached view alive.
         */
        private WeakReference<BarCodeImageView> mOuter;

        private String barType;

        private String content;

        private int width;

        private int height;

        private boolean scale;

        public GenertateThread(BarCodeImageView outer, String barType, String content, int width, int height, boolean scale) {
            mOuter = new WeakReference<>(outer);
            this.barType = barType;
            this.content = content;
            this.width = width;
            this.height = height;
            this.scale = scale;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Runs on a background thread, using only the values copied in the constructor.
            return GenerateBarCode.generateQRCode(barType, content, width, height, scale);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            BarCodeImageView outer = mOuter.get();
            if (outer != null) {
                // Runs on the UI thread. A null bitmap is also passed, which clears the image the
                // view was showing.
                outer.setImageBitmap(bitmap);
            }
        }
    }
}
