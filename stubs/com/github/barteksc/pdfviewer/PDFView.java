/*
 * Stand-in for AndroidPdfViewer (com.github.mhiew:android-pdf-viewer, package
 * com.github.barteksc.pdfviewer). The library is served, but it draws through pdfium-android, whose
 * native libraries are built for Android (they need Android's libc, liblog, libandroid and
 * libjnigraphics) and cannot load in the host JVM that Robolectric runs in; so the build leaves the
 * library out and this shows the pages of a PDF file one under the other, drawn by the platform's
 * PdfRenderer; where the host has no renderer (Robolectric), each page is a plain placeholder page
 * image.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends ScrollView {
    private final LinearLayout pages;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public final class Configurator {
        private final File file;
        private boolean swipe = true;
        private OnErrorListener onError;
        private OnPageErrorListener onPageError;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enable) {
            swipe = enable;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onError = listener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            onPageError = listener;
            return this;
        }

        /** Draws every page at the view's width; a file that can't be opened goes to onError. */
        public void load() {
            pages.removeAllViews();
            setVerticalScrollBarEnabled(swipe);
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fd)) {
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        Bitmap blank = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        // a renderer that draws nothing here (Robolectric) leaves the page blank:
                        // it shows as a plain placeholder page image
                        if (bitmap.sameAs(blank)) bitmap.eraseColor(Color.LTGRAY);
                        ImageView view = new ImageView(getContext());
                        view.setAdjustViewBounds(true);
                        view.setImageBitmap(bitmap);
                        pages.addView(view);
                    } catch (RuntimeException e) {
                        if (onPageError != null) {
                            onPageError.onPageError(i, e);
                        }
                    }
                }
            } catch (LinkageError e) {
                // a host without the platform renderer (Robolectric's SDK 35)
            } catch (IOException | RuntimeException e) {
                if (onError != null) {
                    onError.onError(e);
                }
                return;
            }
            // no page came from the renderer: each page the file holds shows a plain placeholder page image
            if (pages.getChildCount() == 0) {
                int count = countPages(file);
                for (int i = 0; i < count; i++) {
                    ImageView view = new ImageView(getContext());
                    view.setImageDrawable(new ColorDrawable(Color.LTGRAY));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width * 22 / 17);
                    lp.bottomMargin = width / 40;
                    pages.addView(view, lp);
                }
            }
        }
    }

    /** The page objects the file holds (at least one). */
    private static int countPages(File file) {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(text);
            int n = 0;
            while (m.find()) n++;
            return Math.max(1, n);
        } catch (IOException e) {
            return 1;
        }
    }
}
