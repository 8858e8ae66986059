/*
 * Creates a conversation with a user relation and hands the resulting conversation to the view.
 * bindChat sets up the relation service, and createCard uses it to create the conversation in the
 * current membership mode. The returned chat id is then looked up, and the binder found goes to
 * postConversationEvent. Progress shows from the request until the lookup ends either way, and a
 * failed creation also reports the chat as unavailable. stop cleans up the service, after which
 * createCard does nothing.
 */
package app.conversation;

import com.belrazo.util.Log;

import app.core.ClientFactory;
import app.model.MembershipManager;
import app.meet.RelationInteractorImpl;
import app.meet.ResultCallback;
import app.model.UserBinder;
import app.model.UserRelation;
import app.mvp.Presenter;
import app.meet.BinderService;

public class StartConversationCardPresenter implements Presenter<StartConversationCardView, UserRelation> {

    private StartConversationCardView view;
    private RelationInteractorImpl cardService;
    private UserRelation chat;


    private void queryBinder(String chatID) {
        Log.i("StartConversationCardContract.Presenter", "queryBinder:chatID=" + chatID);
        BinderService.getInstance().getBinderRepository().queryBinder(chatID, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder modelBinder) {
                // With no view attached, the binder found is dropped.
                if (view != null) {
                    view.postConversationEvent(modelBinder);
                    view.hideProgress();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                // A failed lookup only hides progress; no message is shown.
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    public void bindChat(UserRelation binder) {
        chat = binder;
        cardService = new RelationInteractorImpl();
        // Must run before createCard, which does nothing while the service is null.
        cardService.init(ClientFactory.getDefault(), null);
    }

    @Override
    public void stop() {
        if (cardService != null) {
            cardService.cleanup();
            cardService = null;
        }
    }

    public void createCard(UserRelation binder) {
        if (cardService != null) {
            if (view != null) {
                view.showProgress();
            }
            cardService.createConversation(binder, MembershipManager.getCurrentMode(), false, new ResultCallback<String>() {
                @Override
                public void onSuccess(String chatID) {
                    queryBinder(chatID);
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.showChatUnavailable();
                        view.hideProgress();
                    }
                }
            });
        }
    }

    public void attachView(StartConversationCardView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }
}
