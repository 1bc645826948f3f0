// Stand-in for android-pdf-viewer (not served): told when a document cannot be shown.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
