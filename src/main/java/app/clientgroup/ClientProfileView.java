package app.clientgroup;

import app.meet.PresenceApi;
import app.model.Account2;
import app.model.Feed;
import app.model.UserBinder;
import flow.FlowItem;
import mvp.ProfileView;
import entry.ListEntry;

import java.util.Collection;
import java.util.List;

/**
 * The client's profile screen: header, support rows and logout. It hears the profile presenter
 * under its own names; the presenter's calls below are routed to them.
 */
public interface ClientProfileView extends ProfileView {
    void showProfile(Account2 account);

    void onSsoLoginReset();

    /** The session is over: the screen asks for the flags to be refreshed (sign-in again). */
    void onRefreshRequested();

    void onProfileRefreshed();

    void onFlowsLoaded(List<FlowItem> flows);

    void onFlowCountChanged(int count);

    void onError(int code, String message);

    void onUnreadCountChanged(int count);

    void onFlowsUpdated(List<FlowItem> flows);

    void onPresenceChanged(PresenceApi.PresenceStatus status);

    void onBindersUpdated(Collection<UserBinder> binders);

    void onMemberPresenceChanged(PresenceApi.PresenceStatus status, Account2 account);

    void onFeedsUpdated(List<Feed> feeds);

    void onFlowsDeleted(List<FlowItem> flows);

    @Override
    default void onStateChanged(Account2 me) {
        showProfile(me);
        onProfileRefreshed();
    }

    @Override
    default void onPresenceChanged(PresenceApi.PresenceStatus status, Account2 user) {
        onMemberPresenceChanged(status, user);
    }

    @Override
    default void onPresenceLoaded(PresenceApi.PresenceStatus status) {
        onPresenceChanged(status);
    }

    @Override
    default void onSessionExpired() {
        onRefreshRequested();
    }

    @Override
    default void onSsoLoginCleared() {
        onSsoLoginReset();
    }

    @Override
    default void onBindersLoaded(Collection<UserBinder> binders) {
        onBindersUpdated(binders);
    }

    @Override
    default void onFeedsLoaded(List<Feed> feeds) {
        onFeedsUpdated(feeds);
        onUnreadCountChanged(feeds == null ? 0 : feeds.size());
    }

    @Override
    default void onCountChanged(int size) {
        onFlowCountChanged(size);
    }

    @Override
    default void addFlowItems(List<FlowItem> items) {
        onFlowsLoaded(items);
    }

    @Override
    default void updateFlowItems(List<FlowItem> items) {
        onFlowsUpdated(items);
    }

    /** The client screen lists no conversations, users or members of its own. */
    @Override
    default void onItemsLoaded(List<ListEntry> addedConvs) {
    }

    @Override
    default void onUsersLoaded(List<ListEntry> users) {
    }

    @Override
    default void onMembersLoaded(List<ListEntry> users) {
    }

    @Override
    default void onStatusChanged(int flag) {
    }
}
