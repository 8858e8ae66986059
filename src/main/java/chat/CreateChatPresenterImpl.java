package chat;

import java.util.ArrayList;
import java.util.List;

import app.contacts.ContactItem;
import app.meet.BinderInteractor;
import app.meet.ResultCallback;
import app.meet.UserBinderInteractorImpl;
import app.model.Room;
import app.model.UserBinder;

/**
 * Creates the conversation (CREATE_BOARD with the subject as its name), then invites the picked
 * people into it; the view opens the chat once both are done, or shows the service's error.
 */
public class CreateChatPresenterImpl implements CreateChatPresenter {
    private CreateChatView view;
    private boolean destroyed;

    @Override
    public void init(Object data) {
        destroyed = false;
    }

    @Override
    public void setView(CreateChatView view) {
        this.view = view;
    }

    @Override
    public void createChat(String subject, List<ContactItem> members) {
        final List<String> userIds = new ArrayList<>();
        if (members != null) {
            for (ContactItem item : members) {
                String id = item.getUserId();
                if (id != null && !userIds.contains(id)) {
                    userIds.add(id);
                }
            }
        }
        new UserBinderInteractorImpl().createBinder3(subject, false, false, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                if (userIds.isEmpty()) {
                    done(binder);
                    return;
                }
                new BinderInteractor(new Room(binder.getBoardId())).inviteUsers(userIds, true, true, false, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void v) {
                        done(binder);
                    }

                    @Override
                    public void onError(int code, String message) {
                        failed(code, message);
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                failed(code, message);
            }
        });
    }

    private void done(UserBinder binder) {
        if (view != null && !destroyed) {
            view.onBinderSelected(binder);
        }
    }

    private void failed(int code, String message) {
        if (view != null && !destroyed) {
            view.onError(code, message);
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void destroy() {
        destroyed = true;
        view = null;
    }
}
