/*
 * Keeps a local copy of the presence list from the app's PresenceManager, refreshed by a listener
 * that the constructor registers and release removes, and turns it into OooMessage entries for the
 * view. getMessages puts two default messages first, followed by one entry per out-of-office
 * presence. enableOoo and disableOoo forward to the manager through one shared callback that hides
 * loading and closes the view on success. deleteMessage removes one matching entry and saves the
 * rest, and findBackupUser looks up a user by email through the ContactDirectory.
 */
package app.editor;

import com.belrazo.util.Log;

import app.meet.ResultCallback;
import app.model.Account2;
import app.model.BinderUpdate;

import app.core.AppContext;
import app.core.ContactDirectory;
import app.meet.PresenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Presenter class for editing OooMessage collection.
 */
class OooMessagePresenter implements OooMessageContract {
    private static final String TAG = "n";
    /**
     * The two built-in defaults, created with 0 and 1, always head the list returned by
     * getMessages.
     */
    private final OooMessage[] tabs;
    private final Account2 dataModel;
    private      ContactDirectory searchService;
    private OooMessageView view;
    private      List<PresenceManager.Presence> oooMessages;

    private final PresenceManager repository;

    private final PresenceManager.PresenceListener messagesListener = new PresenceManager.PresenceListener() {
        @Override
        public void onPresencesChanged(List<PresenceManager.Presence> items) {
            // Each change replaces the whole local copy rather than merging into it.
            oooMessages.clear();
            oooMessages.addAll(items);

            if (view != null) {
                view.updateMessages();
            }
        }
    };

    /**
     * Shared by enableOoo and disableOoo. On success the view closes; on error it stays open and
     * shows the code.
     */
    private final ResultCallback<Void> deleteCallback = new ResultCallback<Void>() {
        @Override
        public void onSuccess(Void nothing) {
            if (view != null) {
                view.hideLoading();
                view.close();
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (view != null) {
                view.hideLoading();
                view.showError(errorCode);
            }
        }
    };

    OooMessagePresenter(Account2 dataModel) {
        tabs = new OooMessage[] {OooMessage.createDefault(0), OooMessage.createDefault(1)};
        oooMessages = new ArrayList<>();
        this.dataModel = dataModel;
        repository = AppContext.getInstance().getPresenceManager();
        // The listener is registered before the initial copy, so changes after construction are
        // picked up. release must be called to unregister it.
        repository.addListener(messagesListener);
        oooMessages.addAll(repository.getPresences());
        searchService = AppContext.getInstance().getContactDirectory();
    }

    @Override
    public List<OooMessage> getMessages() {
        // For example, presences [out-of-office A, other B, out-of-office C] give [default 0,
        // default 1, A, C].
        final List<OooMessage> messages = new ArrayList<>(tabs.length + oooMessages.size());
        messages.addAll(Arrays.asList(tabs));

        for (PresenceManager.Presence item: oooMessages) {
            if (item.isOutOfOffice()) {
                messages.add(OooMessage.fromStatus(item));
            }
        }

        return messages;
    }

    @Override
    public void disableOoo() {
        if (view != null) {
            view.showLoading();
        }
        repository.disableOutOfOffice(deleteCallback);
    }

    @Override
    public void enableOoo(long fromDate, long toDate, OooMessage msg, String userId) {
        if (view != null) {
            view.showLoading();
        }
        // msg must be non-null, because its messageId and content are sent to the manager.
        repository.setOutOfOffice(fromDate, toDate,
                msg.messageId, msg.content, userId, deleteCallback);
    }

    @Override
    public void deleteMessage(final OooMessage message) {
        // Removes only the first presence that the message matches. The list is saved even when
        // nothing matched, and message must be non-null.
        for(Iterator<PresenceManager.Presence> iterator = oooMessages.iterator();
            iterator.hasNext();) {
            PresenceManager.Presence msg = iterator.next();
            if (message.matches(msg)) {
                iterator.remove();
                break;
            }
        }

        if (view != null) {
            view.showLoading();
        }

        // The local copy has already lost the entry before the save result arrives. On error it
        // stays removed until the listener next replaces the list.
        repository.saveMessages(oooMessages, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void item) {
                if (view != null) {
                    view.hideLoading();
                    view.updateMessages();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "delete OOO message(title={}, content={}) failed, " +
                    "code={}, msg={}", message.title, message.content, errorCode, errorMsg);

                if (view != null) {
                    view.hideLoading();
                    view.showError(errorCode);
                }
            }
        });
    }

    @Override
    public void attachView(OooMessageView view) {
        this.view = view;
    }

    @Override
    public void release() {
        repository.removeListener(messagesListener);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void findBackupUser(String emailAddress) {
        searchService.lookupUser(emailAddress, new ResultCallback<BinderUpdate>() {
            @Override
            public void onSuccess(BinderUpdate binderUpdate) {
                if (view != null) {
                    view.setBackupUser(binderUpdate);
                }
            }

            @Override
            public void onError(int i, String s) {
                // null on lookup failure, so the view receives no backup user.
                if (view != null) {
                    view.setBackupUser(null);
                }
            }
        });
    }
}
