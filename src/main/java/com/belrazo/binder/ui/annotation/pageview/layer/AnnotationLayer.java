package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;

import app.config.StringRes;
import app.element.ElementInfo;
import app.model.CommentPosition;
import dialog.AlertDialogBuilder;
import model.PositionTag;

/**
 * Asks which converted PDF of a signed document to take: the PDF alone, or the PDF with its
 * certificate of completion.
 */
public class AnnotationLayer {

    /** A media annotation (audio or video clip) placed on a page. */
    public static class Annotation {
        public final String id;
        public final String pageId;
        public final String url;

        public Annotation(String id, String pageId, String url) {
            this.id = id;
            this.pageId = pageId;
            this.url = url;
        }
    }

    /** The screen over a page's annotation layer: told of the layer's events, comments placed and its size. */
    public interface AnnotationLayerListener {
        void onPageEvent(ElementInfo elementInfo);

        void onPageShown();

        void onLayoutChanged();

        float getToolBarHeight();

        void showCommentInput(float tapX, float tapY);

        void onCommentPositionSelected(CommentPosition position);

        void onPositionSelected(PositionTag tag, float x, float y);

        void onToolbarRefresh();
    }

    public interface PdfChoiceListener {
        void onConvertedPdf();

        void onConvertedPdfWithCoc();
    }

    private final Context context;
    private PdfChoiceListener pdfChoiceListener;

    public AnnotationLayer(Context context) {
        this.context = context;
    }

    public void setPdfChoiceListener(PdfChoiceListener listener) {
        this.pdfChoiceListener = listener;
    }

    public void showChoices() {
        CharSequence[] choices = {
                context.getString(StringRes.pdf_document_only),
                context.getString(StringRes.pdf_with_certificate)
        };
        new AlertDialogBuilder(context)
                .setTitleRes(StringRes.export)
                .setItems(choices, (dialog, which) -> {
                    if (pdfChoiceListener == null) {
                        return;
                    }
                    if (which == 0) {
                        pdfChoiceListener.onConvertedPdf();
                    } else {
                        pdfChoiceListener.onConvertedPdfWithCoc();
                    }
                })
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }
}
