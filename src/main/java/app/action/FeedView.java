package app.action;

import app.model.BinderFile;
import app.model.BinderFlow;
import app.model.BinderMember;
import app.model.BinderUser;
import app.model.Feed;
import app.model.Flow;
import app.model.Item;
import app.model.SigningRequest;
import app.model.Transaction;

import java.util.List;

import app.mvp.BaseView;

public interface FeedView extends BaseView {

    void setRefreshing(boolean refreshing);

    void setEditable(boolean editable);

    void showFeeds(List<Feed> feeds);

    void showErrorMessage(final int code, String msg);

    void showLoading();

    void hideLoading();

    void hideProgress();

    void showContent();

    void showMessage(String msg);

    void showEmptyView();

    void showRetry();

    void dismissDialog();

    void showFeedDetail(BinderFile file);

    void updateFeeds(List<Feed> feeds);

    void refreshView();

    void appendFeeds(List<Feed> allMyPosts);

    void dismiss();

    void showFiles(List<BinderMember> files);

    void showSearchResults(List<Feed> searchResults);

    void showBinderInfo(Item binder);

    void showAttachments(List<String> pagesIndexes, List<BinderMember> pageItems);

    void showComments(List<BinderUser> comments);

    void showImages(List<BinderMember> imageItems);

    void refreshSelection();

    /**
     * Overloaded with a BinderFlow variant below, so a call that passes a null literal needs a
     * cast to choose between them.
     */
    void showFeedOptions(Flow feedItem);


    // What the flow screen hears about its item and conversation.

    void showFeedOptions(BinderFlow flow);

    void onItemChanged(Item item);

    void onItemCreated(Item item);

    void onItemDeleted();

    void onSyncChanged(boolean completed);

    void refreshViews();

    void onTodoChanged();

    void onMembersChanged();

    void onTransactionStep(Transaction.TransactionStep step);

    void onSigningRequest(SigningRequest request);

    void onTransactionChanged();

    void onSignatureChanged();

    void onFlowChanged();

    void onMeetEnded();

    void onBinderUpdated();

    void showNetworkError();

    void onError(int errorCode, String errorMsg);
}
