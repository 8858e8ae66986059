/*
 * Contract for a presenter of a conversation's member list, driven by a MemberListView2 and given
 * a UserBinder as its data. Most members are abstract: queries about what the current user may do
 * (add, edit, invite, leave, search) and commands that feed or filter the shown members. Two
 * default methods are supplied, one forwarding to init and one read from the session's current
 * user.
 */
package app.conversation;

import android.view.View;

import app.meet.SessionManager;
import app.model.BinderMember;
import app.model.Room;
import app.model.UserBinder;
import app.mvp.Presenter;

import java.util.List;

public interface ConversationMembers extends Presenter<MemberListView2, UserBinder> {

    boolean isSelectionMode();

    /** Hands the conversation over before the view is attached (see init). */
    default void bindUserBinder(UserBinder binder) {
        init(binder);
    }

    /**
     * The user's notification level is the org's to allow: a client user, whose choice shows
     * only where client notification settings are on (canInvite).
     */
    default boolean isNotificationControlled() {
        BinderMember me = SessionManager.getInstance().getCurrentUser();
        // With no current user this gives false; otherwise any user not marked internal counts as
        // controlled.
        return me != null && !me.isInternalUser();
    }

    boolean isRestricted();

    boolean isGuest();

    boolean isOwner();

    boolean isReadOnly();

    List<BinderMember> getVisibleMembers();

    int getMemberCount();

    boolean canAddMembers();

    boolean canEditMembers();

    boolean isLoading();

    boolean hasLoaded();

    boolean isEmpty();

    boolean isEnabled();

    boolean isPrivate();

    boolean isTeamChat();

    boolean isTeamConversation();

    boolean canShowInvite();

    boolean canLeave();

    void setSearchEnabled(boolean enabled);

    void setLoading(boolean loading);

    void showEmptyState();

    void setMembers(List<BinderMember> members);

    void addMember(BinderMember member);

    void setVisible(boolean visible);

    void removeMember(BinderMember member);

    boolean canSearch();

    void setSortMode(int mode);

    void filterBy(String query);

    void addHeaderView(View headerView);

    void addFooterView(View view);

    String getTitle();

    String getSubtitle();

    String getSearchHint();

    void refresh();

    boolean canInvite();

    void dismiss();

    Room getModel();
}
