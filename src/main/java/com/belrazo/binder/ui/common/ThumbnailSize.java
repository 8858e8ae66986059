package com.belrazo.binder.ui.common;

/** The largest size, in pixels, a page thumbnail is drawn at: {width, height}. */
public final class ThumbnailSize {

    public static final int[] maxSize = {400, 520};

    private ThumbnailSize() {
    }
}
