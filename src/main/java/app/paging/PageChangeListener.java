package app.paging;

/** Told when the page shown changes. */
public interface PageChangeListener {
    void onPageChanged(String pageId, int index);
}
