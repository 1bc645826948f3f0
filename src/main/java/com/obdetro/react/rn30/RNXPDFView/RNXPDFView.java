package com.obdetro.react.rn30.RNXPDFView;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RNXPDFView extends SimpleViewManager<PDFView> implements OnErrorListener {

    /**
     * Prefix joined onto absolute paths; the path keeps its own leading slash after it.
     */
    private static final String FILE_RESOURCE = "file:///";

    /**
     * Both patterns are used with String.matches, which needs the whole string to match, so any
     * text after the scheme is accepted.
     */
    private static final String CONTENT_RESOURCE = "(^content://.*)|(^file://.*)";

    private static final String HTTP_RESOURCE = "(^https://.*)|(^http://.*)";

    private static final String CLASS_NAME = "RNXPDFView";


    public RNXPDFView(ReactApplicationContext context) {
        super(context);
    }

    @Override
    protected PDFView createViewInstance(final ThemedReactContext context) {
        final PDFView pdfView = new PDFView(context, null);
        return pdfView;
    }

    @ReactProp(name = "fileURL")
    public void setFileURL(final PDFView pdfView, final String uri) {
        Log.u(CLASS_NAME, String.format("FileURL:%s", uri));

        // Null or empty values are reported through onError and nothing is loaded.
        if (TextUtils.isEmpty(uri)) {
            onError(new RuntimeException("FileURL is empty!"));
            return;
        }
        if (uri.matches(CONTENT_RESOURCE)) {
            pdfView.fromUri(Uri.parse(uri))
                    .onError(this)
                    .load();
        } else {
            if (uri.startsWith("/")) {
                pdfView.fromUri(Uri.parse(FILE_RESOURCE + uri))
                        .onError(this)
                        .load();
            } else {
                // Opening a network stream may block, so it happens off the UI thread; strings
                // that are neither http(s) nor handled above reach this thread and are dropped
                // without an error.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (uri.matches(HTTP_RESOURCE)) {
                            InputStream inputStream = null;
                            try {
                                inputStream = new URL(uri).openStream();

                                final InputStream finalInputStream = inputStream;
                                // The view is loaded on the UI thread; the viewer reads the
                                // stream itself.
                                UiThreadUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pdfView.fromStream(finalInputStream)
                                                .onLoad(new OnLoadCompleteListener() {
                                                    @Override
                                                    public void loadComplete(int nbPages) {
                                                        // The stream is closed here once the viewer reports
                                                        // that all pages are loaded.
                                                        if (null != finalInputStream) {
                                                            try {
                                                                finalInputStream.close();
                                                            } catch (IOException e) {
                                                                //ignore
                                                            }
                                                        }
                                                    }
                                                })
                                                .onError(RNXPDFView.this)
                                                .load();
                                    }
                                });

                            } catch (Exception e) {
                                // Runs on the background thread, so onError is called off the UI
                                // thread; wrapping the message makes it a RuntimeException that
                                // onError can forward.
                                onError(new RuntimeException(e.getMessage()));
                            }
                        }
                    }
                }).start();

            }
        }
    }


    @Override
    public void onError(Throwable t) {
        Log.u(CLASS_NAME, t.toString());
        // Only a RuntimeException can be passed to handleException, so other throwables are just
        // logged; in production builds nothing is forwarded.
        if (!GlobalEnv.isProduct() && t instanceof RuntimeException) {
            getReactApplicationContext().handleException((RuntimeException) t);
        }
    }

    @Override
    public String getName() {
        return CLASS_NAME;
    }
}
