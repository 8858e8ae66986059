package com.belrazo.binder.ui.page;

import app.meet.ResultCallback;
import app.model.BinderFile;

/**
 * A page of the page screen as the screen drives it (PageFragment is one): its id, annotating
 * and signing on it, its selection and overlays, and the elements still being saved.
 */
public interface PagePane {
    String getPageId();

    /** The password given for the page's file was wrong: what the page shows of it is dropped. */
    void onInvalidPassword(BinderFile file);

    void hideOverlays();

    void enterAnnotationMode();

    void setSignMode(boolean signMode);

    void scrollToTop();

    void clearSelection();

    /** While not interactive, taps on the page select nothing. */
    void setInteractive(boolean interactive);

    /** Elements are still being saved. */
    boolean isUploading();

    /** Lets the selection go; done hears once nothing is being saved any more. */
    void finishSelection(ResultCallback<Void> done);
}
