/*
 * Callbacks through which ChatPresenter drives the chat screen: member lists, peer presence, call
 * and meet progress, loading indicators, and error or warning notices. The presenter calls them
 * only while a view is attached, from data-source and EventBus callbacks.
 */
package app.conversation;

import app.meet.PresenceApi;
import app.model.BinderMember;
import app.model.Room;
import app.mvp.BaseView;

import java.util.List;

public interface ChatView extends BaseView {
    void showPeerMember(BinderMember peerMember);

    void showCallEnded();

    void refreshMembers();

    void showMeetOpened();

    /**
     * Receives the Room along with the members; showMembersList gets the list alone.
     */
    void showMembers(List<BinderMember> members, Room binderObject);

    void onBinderLoaded();

    void setCallButtonVisible(boolean visibility);

    void showCallView();

    public void onCallStarted();

    void onMeetCreated(String url);

    void showConnecting();

    void showCallLoading();

    void hideLoading();

    void showPaymentRequired();

    void showPresence(PresenceApi.PresenceStatus status);

    void showError();

    void showPresenceLoading();

    void hideCallView();

    void showMemberChanged();

    void refreshMeetState();

    void showCallStateChanged();

    void showWarning();

    void showMembersList(List<BinderMember> members);

    void showChatEnded();
}
