/*
 * Renames a conversation, then uploads an index built from the chosen contacts when there is
 * anything to index, and tells the view when either path finishes. init must run first to create
 * the service; findDuplicates starts the rename, and its success result goes to checkDuplicate.
 * Failures are logged and shown through the view, and a failed upload also leaves the
 * conversation. stop disconnects the service, after which calls do nothing until init runs again.
 */
package app.conversation;

import android.text.TextUtils;

import app.contacts.ContactItem;

import com.belrazo.util.Log;

import app.files.FileIndexer;
import app.links.FileIndexerFactory;
import app.meet.BinderApi;
import app.meet.ResultCallback;
import app.meet.UserBinderInteractorImpl;
import app.model.UserBinder;
import app.mvp.Presenter;

import java.util.List;

public class DuplicateConversationPresenter implements Presenter<DuplicateConversationView, Void> {
    private DuplicateConversationView view;
    private BinderApi service;

    /**
     * A null or empty indexer means nothing to upload, so the renamed conversation counts as
     * resolved right away.
     */
    private void checkDuplicate(final UserBinder resolved, final List<ContactItem> require) {
        FileIndexer indexer = FileIndexerFactory.build(require);
        if (indexer == null || indexer.isEmpty()) {
            if (view != null) {
                view.onDuplicateResolved(resolved);
            }
        } else {
            service.uploadPage(resolved, indexer, 200, null, false, false, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.onDuplicateResolved(resolved);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e("DuplicateConversationContract.Presenter", "errorCode {} message {}", errorCode
                            , errorMessage);
                    if (view != null) {
                        // Only when a view is attached does a failed upload make the user leave
                        // the conversation before the error is shown.
                        service.leaveBinder(resolved, null);
                        view.showDuplicateError(errorCode, errorMessage);
                    }
                }
            });
        }
    }


    public void findDuplicates(final UserBinder resolved, String name, final List<ContactItem> require) {
        // A missing service, conversation or name makes this return without any callback, so the
        // view hears nothing.
        if (service != null && resolved != null && !TextUtils.isEmpty(name)) {

            service.renameBinder(resolved, name, new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(final UserBinder result) {
                    // The binder returned by the rename is passed on, not the one given to
                    // findDuplicates.
                    checkDuplicate(result, require);
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e("DuplicateConversationContract.Presenter", "errorCode {} message {}", errorCode
                            , errorMessage);
                    if (view != null) {
                        view.showDuplicateError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    @Override
    public void stop() {
        if (service != null) {
            service.disconnect();
            service = null;
        }
    }

    public void init(Void dataProvider) {
        service = new UserBinderInteractorImpl();
    }

    public void setView(DuplicateConversationView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }
}
