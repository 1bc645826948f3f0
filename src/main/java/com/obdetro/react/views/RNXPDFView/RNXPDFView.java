/*
 * Provides a React Native view manager named RNXPDFView that creates PDFView instances and loads a
 * PDF from the fileURL prop. Content and file URIs are loaded directly, and strings starting with
 * "/" get the file scheme prefixed. Any other string is handed to a background thread, where only
 * http(s) URLs are opened; the resulting stream is then passed back to the UI thread for the
 * viewer to read. Failures from each of these paths go to onError, which logs them and, outside
 * product builds, passes RuntimeExceptions to the React context.
 */
package com.obdetro.react.views.RNXPDFView;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * RNX 组件 : PDF 文件视图
 * 支持的参数：
 * fileURL：文件地址。
 * 支持：http(s)，content://，file://
 * 需要先声明访问网络权限 <uses-permission android:name="android.permission.INTERNET" />
 * 支持的方法：无
 **/
public class RNXPDFView extends SimpleViewManager<PDFView> implements OnErrorListener {
    private static final String CLASS_NAME = "RNXPDFView";
    /**
     * Both patterns are used with String.matches, which must match the whole string, so the
     * trailing .* lets any path follow the scheme.
     */
    private static final String HTTP_RESOURCE = "(^https://.*)|(^http://.*)";
    private static final String CONTENT_RESOURCE = "(^content://.*)|(^file://.*)";
    private static final String FILE_RESOURCE = "file:///";

    /**
     * Kept from construction so that onError can report exceptions to React.
     */
    private ReactContext mReactContext;

    public RNXPDFView(ReactApplicationContext reactContext) {
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return CLASS_NAME;
    }

    @Override
    protected PDFView createViewInstance(ThemedReactContext reactContext) {
        return new PDFView(reactContext, null);
    }

    /**
     * props - fileURL
     **/
    @ReactProp(name = "fileURL")
    public void setFileURL(PDFView pdfView, String uri) {
        Log.u(CLASS_NAME, String.format("FileURL:%s", uri));
        // A null or empty value loads nothing and is reported through onError as a
        // RuntimeException.
        if (TextUtils.isEmpty(uri)) {
            onError(new RuntimeException("FileURL is empty!"));
            return;
        }
        if (uri.matches(CONTENT_RESOURCE)) {
            pdfView.fromUri(Uri.parse(uri)).onError(this).load();
            return;
        }
        // An absolute filesystem path has FILE_RESOURCE put in front of it so that Uri.parse
        // yields a file-scheme URI.
        if (uri.startsWith("/")) {
            pdfView.fromUri(Uri.parse(FILE_RESOURCE + uri)).onError(this).load();
            return;
        }
        // Strings matching none of the earlier checks reach this thread, but only those matching
        // HTTP_RESOURCE cause any work.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (uri.matches(HTTP_RESOURCE)) {
                    try {
                        // openStream performs network I/O, which Android does not allow on the
                        // main thread; that is why this runs on its own thread.
                        InputStream inputStream = new URL(uri).openStream();
                        // The view is loaded on the UI thread; the viewer reads the stream itself.
                        UiThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pdfView.fromStream(inputStream).onLoad(new OnLoadCompleteListener() {
                                    @Override
                                    public void loadComplete(int nbPages) {
                                        // The stream is closed only after the viewer reports that
                                        // every page has loaded.
                                        if (null != inputStream) {
                                            try {
                                                inputStream.close();
                                            } catch (IOException e) {
                                            }
                                        }
                                    }
                                }).onError(RNXPDFView.this).load();
                            }
                        });
                    } catch (Exception e) {
                        // The failure is wrapped in a RuntimeException carrying only the message,
                        // so onError treats it as reportable.
                        onError(new RuntimeException(e.getMessage()));
                    }
                }
            }
        }).start();
    }

    @Override
    public void onError(Throwable t) {
        Log.u(CLASS_NAME, t.toString());
        if (!GlobalEnv.isProduct() && t instanceof RuntimeException)
            mReactContext.handleException((RuntimeException) t);
    }
}
