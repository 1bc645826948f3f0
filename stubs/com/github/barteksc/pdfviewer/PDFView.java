// Stand-in for android-pdf-viewer (not served): shows each page of a PDF, rendered by Android's PdfRenderer off the UI thread, in a vertical scroll.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's PDFView, which extends RelativeLayout and offers zoom and swipe, this stub
 * is a plain ScrollView that stacks page images.
 */
public class PDFView extends ScrollView {

    private final LinearLayout mPages;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPages = new LinearLayout(context);
        mPages.setOrientation(LinearLayout.VERTICAL);
        addView(mPages);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator() {
            @Override
            ParcelFileDescriptor open() throws IOException {
                return getContext().getContentResolver().openFileDescriptor(uri, "r");
            }
        };
    }

    /**
     * PdfRenderer needs a seekable file, so the stream is copied to the cache folder first.
     */
    public Configurator fromStream(InputStream stream) {
        return new Configurator() {
            @Override
            ParcelFileDescriptor open() throws IOException {
                File file = File.createTempFile("pdfview", ".pdf", getContext().getCacheDir());
                file.deleteOnExit();
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        };
    }

    private List<Bitmap> render(ParcelFileDescriptor descriptor, int width) throws IOException {
        List<Bitmap> pages = new ArrayList<>();
        try (PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Every page is rendered up front to a full-width ARGB_8888 bitmap kept while
                    // shown, where the library renders only the visible parts on demand.
                    Bitmap bitmap = Bitmap.createBitmap(
                            width, Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pages.add(bitmap);
                }
            }
        }
        return pages;
    }

    private void show(List<Bitmap> pages) {
        mPages.removeAllViews();
        for (Bitmap bitmap : pages) {
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            image.setImageBitmap(bitmap);
            mPages.addView(image);
        }
    }

    /**
     * Of the library's configurator options, such as password and default page, only onError and
     * onLoad exist here.
     */
    public abstract class Configurator {
        private OnErrorListener mOnError;
        private OnLoadCompleteListener mOnLoad;

        abstract ParcelFileDescriptor open() throws IOException;

        public Configurator onError(OnErrorListener listener) {
            mOnError = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            mOnLoad = listener;
            return this;
        }

        /**
         * Called on the UI thread; opening and rendering run on a worker thread, and the pages
         * and listeners come back on the UI thread.
         */
        public void load() {
            // Before layout this falls back to the screen width, where the library waits for the
            // view to get its size before it loads.
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            Handler ui = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Bitmap> pages = render(open(), width);
                        ui.post(new Runnable() {
                            @Override
                            public void run() {
                                show(pages);
                                if (mOnLoad != null) {
                                    mOnLoad.loadComplete(pages.size());
                                }
                            }
                        });
                    } catch (Exception e) {
                        ui.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnError != null) {
                                    mOnError.onError(e);
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
