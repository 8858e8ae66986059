package app.chat;

import members.ui.MemberItem;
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
    
    interface Presenter extends app.mvp.Presenter<View, Void> {
        void onItemDetailsReady(Contact contact, String firstName, String lastName, List<MemberItem> memberItems);
    }
}
