/* Stand-in for AndroidPdfViewer's listener (com.github.mhiew:android-pdf-viewer), left out of the build with the library: see PDFView. */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
