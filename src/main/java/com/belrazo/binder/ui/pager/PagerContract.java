package com.belrazo.binder.ui.pager;

import app.meet.ResultCallback;
import app.model.Item;

import java.util.List;

/**
 * What the page pager asks of its presenter: set up from PagerArgs, bind a PagerView, load the
 * pages (reload), follow the screen's pause and resume, and stop reloading or release.
 */
public interface PagerContract {
    void initialize(PagerArgs arguments);

    void attachView(PagerView view);

    void detachView();

    /** Loads the pages; the callback gets them (or the error). */
    void reload(ResultCallback<List<Item>> callback);

    void onPause();

    void onResume();

    /** From now on reloads are ignored. */
    void pauseReload();

    void release();
}
