package com.belrazo.binder.ui.pager;

import app.model.Attachment;
import model.DocumentSource;
import app.model.Item;
import app.model.Room;
import app.model.Task;
import app.model.Transaction;

/**
 * Read once by PagerPresenter.initialize, which copies each field. Setting a field afterwards does
 * not reach the presenter.
 */
public class PagerArgs {
    /**
     * Must be non-null, because the presenter calls getId on it in attachView.
     */
    private Room folder;
    private Attachment currentFile;
    /**
     * A BinderFile here is replaced by its first page in the presenter when one exists.
     */
    private Item currentPage;
    /**
     * When set, this takes precedence over documentSource and attachments on reload.
     */
    private Transaction query;
    /**
     * Has no effect when currentPage is null.
     */
    private boolean filterEnabled; // keep only the pages of the current file
    private Task attachments;
    private DocumentSource documentSource;
    private int index;
    /**
     * Defaults to -1 while index starts at 0, so a value that was never set can be told apart from
     * the first position.
     */
    private int pageIndex = -1;

    /**
     * @return folder object
     */
    public Room getFolder() {
        return this.folder;
    }

    /**
     * @param folder folder object
     */
    public void setFolder(Room folder) {
        this.folder = folder;
    }

    /**
     * @return currentFile object
     */
    public Attachment getCurrentFile() {
        return this.currentFile;
    }

    /**
     * @param file Attachment object
     */
    public void setCurrentFile(Attachment file) {
        this.currentFile = file;
    }

    /**
     * @return the current page index
     */
    public int getIndex() {
        return index;
    }

    /**
     * @param index the current page index
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public Item getCurrentPage() {
        return this.currentPage;
    }

    /**
     * @param currentPage Page object
     */
    public void setCurrentPage(Item currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * @return index of page
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * @param pageIndex index of page
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * @return the todo attachments
     */
    public Task getAttachments() {
        return this.attachments;
    }

    /**
     * @param attachments Task object
     */
    public void setAttachments(Task attachments) {
        this.attachments = attachments;
    }

    /**
     * @return query Transaction object
     */
    public Transaction getQuery() {
        return query;
    }

    /**
     * @param query Transaction used to list binder items
     */
    public void setQuery(Transaction query) {
        this.query = query;
    }

    /**
     * @return true if filter path is enabled; Otherwise return false.
     */
    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    /**
     * @param isEnabled is true if the filter path is enabled
     */
    public void setFilterEnabled(boolean isEnabled) {
        this.filterEnabled = isEnabled;
    }

    /**
     * @return document source
     */
    public DocumentSource getDocumentSource() {
        return this.documentSource;
    }

    /**
     * @param documentSource Document object
     */
    public void setDocumentSource(DocumentSource documentSource) {
        this.documentSource = documentSource;
    }

}
