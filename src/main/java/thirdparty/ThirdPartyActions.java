package thirdparty;

import com.belrazo.binder.ui.chat.BinderActionsInteractorImpl;

import livechat.ChatFeedImpl;

/** An embedding app's handler of chat pre-actions: it gets the message and carries the action on. */
public interface ThirdPartyActions {
    void handleAction(Object context, ChatFeedImpl feed, BinderActionsInteractorImpl action);
}
