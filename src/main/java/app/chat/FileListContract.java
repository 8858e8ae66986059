package app.chat;

import app.flow2.FileSource;
import app.model.Contact;

import java.util.Comparator;
import java.util.List;

public interface FileListContract {
    /**
     * Shared ascending-timestamp order: sorting with it puts the oldest contact first, and equal
     * timestamps compare as 0.
     */
    Comparator<Contact> byTimestamp = ItemComparator::compare;
    
    interface View extends app.mvp.BaseView {
        void showError(int errCode, String errorMsg);
        
        void showLoading();
        
        void hideLoading();
        
        void showItems(List<Contact> items);
        
        void showEmpty();
        
        void showContent();
    }
    
    /** The new-request form: the channels to pick from, and the states of a submit. */
    interface View2 extends View {
        /** A picked file is over the size limit. */
        void showSubmitting();

        /** Local files are being uploaded. */
        void onSelectorShown();

        /** The request is made (and its files uploaded): the form closes. */
        void onFinished();
    }

    interface Presenter extends app.mvp.Presenter<View2, Void> {
        /** Prepares the channel loader; runs before the view is attached. */
        void initManagers(Void args);

        /** Makes the request in the channel with the title and details, then uploads the files. */
        void onItemDetailsReady(Contact channel, String title, String details, List<FileSource> files);
    }
}
