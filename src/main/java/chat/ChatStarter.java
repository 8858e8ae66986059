package chat;

import java.util.Collections;

import app.callback.CompletionListener;
import app.core.AppContext;
import app.flow2.ChatSearchRequest;
import app.meet.BinderInteractor;
import app.meet.ResultCallback;
import app.meet.UserBinderInteractorImpl;
import app.model.Room;
import app.model.User;
import app.model.UserBinder;

/** Finds or creates the one direct conversation with a user (two members, no name of its own) and completes with its board id. */
public class ChatStarter {
    private final CompletionListener<String> listener;

    /** Every caller, direct or not, chats with that one person: the same direct conversation. */
    public ChatStarter(boolean direct, CompletionListener<String> listener) {
        this.listener = listener;
    }

    public void start(User user) {
        UserBinder found = AppContext.get().getChannelManager().findDirectBinder(user.getUserId());
        if (found != null) {
            listener.onCompleted(found.getBoardId());
            return;
        }
        ResultCallback<UserBinder> created = new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                new BinderInteractor(new Room(binder.getBoardId())).inviteUsers(Collections.singletonList(user.getUserId()), true, true, false, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void v) {
                        listener.onCompleted(binder.getBoardId());
                    }

                    @Override
                    public void onError(int code, String message) {
                        listener.onError(code, message);
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        };
        ChatSearchRequest invitee = new ChatSearchRequest();
        invitee.setUserIds(Collections.singletonList(user.getUserId()));
        new UserBinderInteractorImpl().joinBinder(invitee, false, created);
    }
}
