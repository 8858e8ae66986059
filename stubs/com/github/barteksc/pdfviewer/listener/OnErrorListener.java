/* Stand-in for AndroidPdfViewer (barteksc/AndroidPdfViewer), which the build's repository does not serve. */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
