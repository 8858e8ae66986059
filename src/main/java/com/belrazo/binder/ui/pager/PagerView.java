package com.belrazo.binder.ui.pager;

import app.model.BinderFile;
import app.model.Item;

import java.util.List;

/**
 * Implementations must accept a null list in updateItems and removeItems, since the presenter
 * passes null for several events.
 */
public interface PagerView {
    /**
     * Show pages with specified data
     *
     * @param items where to get the page data
     */
    void setListItems(List<Item> items);

    /**
     * Update pages with specified data
     *
     * @param items where to get the page data
     */
    <T> void updateItems(List<T> items);

    /**
     * Add pages with specified data
     *
     * @param items where to get the page data
     */
    <T> void addItems(List<T> items);

    /**
     * Remove pages with specified data
     *
     * @param items where to get the page data
     */
    <T> void removeItems(List<T> items);

    void showLoading();

    void hideLoading();

    /**
     * Show empty view
     */
    void showEmpty();

    /**
     * Select page by specified Item
     *
     * @param page where the selected data
     */
    void selectPage(Item page);

    interface Listener {
        void onLoadMore();

        void onFolderSelected(BinderFile folder);

        void onPageIndexChanged(int position);

        void onPagesLoaded(List<Item> pages);

        boolean canNavigate();

        /** Loads the pages again. */
        void refreshPages();

        /** The pages could not be shown. */
        void showErrorDialog();

        /** Whether the container holds the state (the files) the pager is shown with. */
        boolean hasViewState();
    }
}
