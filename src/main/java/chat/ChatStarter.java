package chat;

import java.util.Collections;

import app.callback.CompletionListener;
import app.core.AppContext;
import app.flow2.ChatSearchRequest;
import app.meet.BinderInteractor;
import app.meet.ResultCallback;
import app.meet.UserBinderInteractorImpl;
import app.model.User;
import app.model.UserBinder;

/** Finds or creates the conversation with a user (inviting them; a direct one has no name of its own) and completes with its board id. */
public class ChatStarter {
    private final boolean direct;
    private final CompletionListener<String> listener;

    public ChatStarter(boolean direct, CompletionListener<String> listener) {
        this.direct = direct;
        this.listener = listener;
    }

    public void start(User user) {
        UserBinder found = direct ? AppContext.get().getChannelManager().findDirectBinder(user.getUserId()) : null;
        if (found != null) {
            listener.onCompleted(found.getBoardId());
            return;
        }
        ResultCallback<UserBinder> created = new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                new BinderInteractor(new app.model.Room(binder.getBoardId())).inviteUsers(Collections.singletonList(user.getUserId()), true, true, false, new ResultCallback<Void>() {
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
        if (direct) {
            ChatSearchRequest invitee = new ChatSearchRequest();
            invitee.setUserIds(Collections.singletonList(user.getUserId()));
            new UserBinderInteractorImpl().joinBinder(invitee, false, created);
        } else {
            new UserBinderInteractorImpl().createBinder3(user.getDisplayName(), false, false, created);
        }
    }
}
