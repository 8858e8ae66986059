/*
 * Drives a conversation settings screen. init stores the UserBinder, builds an empty Room keyed by
 * its board id and sets up the share helper, action handler, binder loader, EventBus and
 * collection listeners. attachView then stores the view and asks the remote API for item details.
 * Sync callbacks in binderListener set upToDate, which moves most permission checks from the
 * UserBinder to the loaded Room, and they fetch members, account capabilities and teams.
 * applyMembers splits fetched members, and refreshMemberList merges binder, conversation and team
 * members, sorts them and pushes them to the view. Most callbacks skip view work after detachView,
 * and release undoes the registrations.
 */
package app.conversation;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.belrazo.util.Log;

import app.model.BinderMember;
import app.model.FeedItem;
import app.model.KeyValue;
import app.model.Room;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;

import app.config.AppServices;
import app.config.FeatureConfig;
import app.config.FeatureFlags;
import app.config.FeatureKeys;
import roster.RosterEvent;

import app.meet.BinderApi;
import app.meet.BinderInteractor;
import app.meet.PresenceApi;
import app.meet.RelationInteractorImpl;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.UserBinderInteractorImpl;

import app.meet.BinderService;
import app.user.ControllerRegistry;

import app.util.BinderUtil;
import app.util.WorkflowUtil;

import app.core.ClientFactory;

import board.LocalBoardManager;

import app.core.AppContext;
import app.core.BinderCollectionListener;
import app.meet.BinderLoader;
import core.BinderUtils;
import app.core.ContactDirectory;
import app.data.CollectionChangeListener;
import app.meet.PresenceManager;

import app.chat.ChatRef;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.chat.ChatBinderRef;
import chat.MeetActionHandler;

import app.user.ServerHost;

import livechat.ClientDelegate;
import livechat.MepChat;

import event.BusEvent;

import feature.FeatureManager;
import org.greenrobot.eventbus.EventBus;

/**
 * The constructor hands binderListener and the presenter itself to the remote API, and attachView
 * registers the presenter with the presence manager.
 */
public class ConversationSettingsPresenter implements ConversationMembers,
        RemoteApi.TeamListener, RemoteApi.UserListener, PresenceManager.PresenceListener {
    private static final String TAG = "ConversationSettings";

    /**
     * the current binder
     */
    UserBinder binder;

    /**
     * the conversation in room format
     */
    Room conversation;

    /**
     * view of chat contacts
     */
    MemberListView2 view;

    /**
     * whether the binder is fully syncing
     */
    private boolean upToDate = false;

    /**
     * current binder members
     */
    private final List<BinderMember> binderMembers = new ArrayList<>();

    /**
     * current conversation users
     */
    private final List<BinderMember> conversationMembers = new ArrayList<>();

    /**
     * whether team display is enabled
     */
    private boolean teamsEnabled = true;

    /**
     * current teams list
     */
    private List<BinderMember> teams = new ArrayList<>();

    /**
     * whether the current user has been hidden from the conversation
     */
    private boolean selfHidden = false;

    /**
     * whether social user suspended
     */
    private boolean socialSuspended;

    /**
     * The remote API delivers sync events here. onConnected and onStateChanged set upToDate, and
     * the member callbacks refetch the full member list through reloadMembers.
     */
    private final RemoteApi.SyncListener binderListener = new RemoteApi.EmptySyncListener() {

        @Override
        public void onDisconnected() {
            Log.d(TAG, "onBinderUpdated");

            // Without a view the disconnect changes nothing at all, not even the busy state.
            if (view != null) {
                view.showError();
                view.showLoading();
                view.showEmpty();

                // The busy flag is recomputed from channel status before the model is rendered
                // again.
                updateEnabledState();

                view.showModel(conversation);

                view.refreshView();
            }
        }

        @Override
        public void onConnected() {
            Log.d(TAG, "onBinderUpToDate");

            // From here on isEmpty, isReadOnly, getTitle and the other checks read the Room
            // instead of the UserBinder.
            upToDate = true;

            // With isLeft false the fetched list is applied without checking whether the current
            // user is still in it.
            reloadMembers(false);

            // try to accept binder
            autoJoinBinder(binder);
        }

        @Override
        public void onStateChanged(final boolean playing) {
            Log.d(TAG, "onBinderLoadSuccess, upToDate={}", playing);

            // This is set before anything else, so the checks made while the view is refreshed
            // below already read the Room.
            upToDate = true;

            // Account capabilities go to updateSocialSuspended. A failed fetch is ignored, so
            // socialSuspended keeps its previous value.
            remoteApi.fetchAccountCaps(new ResultCallback<List<KeyValue>>() {

                @Override
                public void onSuccess(List<KeyValue> items) {
                    updateSocialSuspended(items);
                }

                @Override
                public void onError3(int errorCode, String message) {}
            });

            // subscribe to member count changes
            binderLoader.subscribe(memberCountListener);
            // The count is read after subscribing, and memberCountListener then moves it by each
            // batch size, e.g. a base of 5 plus an added batch of 2 shows 7. binderLoader is
            // created in init, so init must run before this callback.
            memberCount = binderLoader.getMembers().size();
            if (view != null) {
                view.showCount(memberCount);
            }

            // try to accept binder
            autoJoinBinder(binder);

            // The member and team loads below are started only while a view is attached, so a sync
            // with no view loads no members here.
            if (view != null) {
                view.showError();
                view.showLoading();
                view.showEmpty();

                view.refreshView();
                view.hideLoading();

                // Fetches the online users and applies them through applyMembers.
                loadMembers();

                // Team contacts are fetched only when the session setting read in init enables
                // teams.
                if (teamsEnabled) {
                    subscribeTeams();
                }

                updateEnabledState();

                view.showModel(conversation);
            }
        }

        @Override
        public void onHeartbeat() {
            Log.d(TAG, "onBinderDeleted");

            // Closes the screen through the view's dismissDialog.
            if (view != null) {
                view.dismissDialog();
            }
        }

        @Override
        public void onMembersLoaded(List<BinderMember> binderMembers) {
            Log.d(TAG, "onBinderMembersDeleted()");

            // check whether the current user left or not
            boolean isLeft = false;
            // isLeft becomes true when the current user appears in the list passed in.
            // reloadMembers(true) then refetches and dismisses the screen only if the user is
            // missing from the fetched list.
            for (BinderMember binderMember : binderMembers) {
                if (binderMember.isMyself()) {
                    isLeft = true;
                    break;
                }
            }

            Log.d(TAG, "isLeft = {}", isLeft);

            // display the contact members
            reloadMembers(isLeft);
        }

        @Override
        public void onMembersRemoved2(List<BinderMember> users) {
            Log.d(TAG, "onBinderMembersCreated()");

            // Any removal triggers a full refetch instead of an edit of the held lists.
            reloadMembers(false);
        }

        @Override
        public void onMembersAdded2(List<BinderMember> users) {
            Log.d(TAG, "onBinderMembersUpdated()");

            // The view is refreshed before the refetch, and the busy state is recomputed
            // afterwards.
            if (view != null) {
                view.showError();
            }

            reloadMembers(false);

            updateEnabledState();
        }
    };

    /**
     * the comparator for the member list
     */
    private final Comparator<MemberHolder> memberComparator = new Comparator<MemberHolder>() {
        // Order: muted members first, then external members. Between two external members, one
        // that is neither online nor present sorts before one that is online or present. Every
        // other tie falls to a case-insensitive name compare. E.g. external A offline and external
        // B online: compare(A, B) returns -1, so A is listed first.
        @Override
        public int compare(MemberHolder m1, MemberHolder m2) {
            if (m1.isMuted() && !m2.isMuted()) return -1;
            if (!m1.isMuted() && m2.isMuted()) return 1;

            if (m1.isExternal() && !m2.isExternal()) return -1;
            if (!m1.isExternal() && m2.isExternal()) return 1;

            // Two external members with the same online-or-present state fall through to the name
            // compare.
            if (m1.isExternal() && m2.isExternal()) {
                if (m1.isOnline() || m1.isPresent()) {
                    if (!m2.isOnline() && !m2.isPresent()) return 1;
                }
                if (!m1.isOnline() && !m1.isPresent()) {
                    if (m2.isOnline() || m2.isPresent()) return -1;
                }
            }

            return m1.getName().compareToIgnoreCase(m2.getName());
        }
    };

    /**
     * the binder listener used to receive binder updates from collections
     */
    private final BinderCollectionListener<UserBinder> binderListListener = new BinderCollectionListener<UserBinder>() {

        @Override
        public void onBinderAdded(Collection<UserBinder> binderCollection) {
            // do nothing
        }

        @Override
        public void onBinderRemoved(Collection<UserBinder> binderCollection) {
            // do nothing
        }

        @Override
        public void onBinderChanged(Collection<UserBinder> binderCollection) {
            // Only the entry with this binder's board id updates the view's archive and
            // auto-archive state, and the loop stops at the first match. binder must already be
            // set by init.
            for (UserBinder userBinder : binderCollection) {
                if (userBinder.getBoardId().equals(binder.getBoardId()) && view != null) {
                    view.setActionState(userBinder.isArchive(), userBinder.isAutoArchive());
                    break;
                }
            }
        }

        @Override
        public void onBinderUpdated(Collection<UserBinder> binderCollection) {
            // Handled the same way as onBinderChanged.
            for (UserBinder userBinder : binderCollection) {
                if (userBinder.getBoardId().equals(binder.getBoardId()) && view != null) {
                    view.setActionState(userBinder.isArchive(), userBinder.isAutoArchive());
                    break;
                }
            }
        }
    };

    /**
     * the listener to listen the membership changes
     */
    private final BinderUtils.MembershipListener teamMembershipListener =
            new BinderUtils.MembershipListener() {
                @Override
                public void onMembershipUpdated(UserRelation membership) {
                    // A membership update rebuilds the list and the busy state only while a view
                    // is attached.
                    if (view != null) {
                        view.showError();
                        refreshMemberList();

                        updateEnabledState();
                    }
                }

                @Override
                public void onMembershipChanged(UserRelation membership) {
                    // A change updates only the busy state, which itself does nothing without a
                    // view.
                    updateEnabledState();
                }
            };

    /**
     * the member count listener used to update the member count
     */
    private CollectionChangeListener<FeedItem> memberCountListener = new CollectionChangeListener<FeedItem>() {
        @Override
        public void onMembersAdded(Collection<FeedItem> feedItems) {
            // Adds the batch size to the base that onStateChanged read from the loader.
            memberCount += feedItems.size();
            if (view != null) {
                view.showCount(memberCount);
            }
        }

        // Changed items leave the count as it is.
        @Override
        public void onMembersChanged(Collection<FeedItem> feedItems) {
        }

        @Override
        public void onMembersRemoved(Collection<FeedItem> feedItems) {
            // Subtracts the batch size with no clamping, so the count follows the loader's batches
            // exactly.
            memberCount -= feedItems.size();
            if (view != null) {
                view.showCount(memberCount);
            }
        }
    };


    /**
     * whether the current user is client user
     */
    private final boolean isClientUser;

    /**
     * the membership manager used to update and subscribe one-to-one membership
     */
    private final BinderUtils membershipManager;

    /**
     * the membership used to display contact details
     */
    private UserRelation membership;

    /**
     * the contact directory watched for membership changes
     */
    private ContactDirectory membershipSubscription;

    /**
     * the listener watching the contact directory, removed in release
     */
    private BinderCollectionListener<UserRelation> contactListener;

    /**
     * the remote api used to add/remove users and fetch members
     */
    final RemoteApi remoteApi;

    /**
     * the binder api used to update conversation settings
     */
    private final BinderApi binderApi;

    /**
     * the helper used to reactivate social users
     */
    private RelationInteractorImpl shareHelper;

    /**
     * the binder loader used to count conversation members
     */
    private BinderLoader binderLoader;

    /**
     * the number of members in this conversation
     */
    private int memberCount;


    /**
     * Taken from AppContext in the constructor. attachView adds the presenter as its listener and
     * release removes it.
     */
    private final PresenceManager presenceManager;
    /**
     * The last list given to setMembers. applyMemberStatus writes presence into these same member
     * objects.
     */
    List<BinderMember> presenceMembers;

    /**
     * The chat controller registered for this board, or a new one made in init. release clears it,
     * after which isOwner and hasInvitationCallback return false and canEditMembers skips its
     * handler check.
     */
    private MeetActionHandler actionHandler;


    /**
     * Construction only wires APIs and listeners. init must supply the binder before attachView or
     * any sync callback, because those read binder and conversation.
     */
    public ConversationSettingsPresenter() {
        // Client-only status is read once and stays fixed for the presenter's life.
        isClientUser = SessionManager.get().getSettings().isClientOnly();
        binderApi = new UserBinderInteractorImpl();
        remoteApi = new BinderInteractor();

        // Both listeners are registered before init runs, so a sync event that arrived earlier
        // would find binder still unset.
        remoteApi.registerListeners(binderListener, this);

        presenceManager = AppContext.get().getPresenceManager();
        membershipManager = AppContext.get().getBinderUtils();
    }

    /**
     * Each of the three team events carries account capabilities and goes through
     * updateSocialSuspended.
     */
    @Override
    public void onTeamsAdded(List<KeyValue> accountCaps) {
        updateSocialSuspended(accountCaps);
    }

    @Override
    public void onTeamsChanged(List<KeyValue> accountCaps) {
        updateSocialSuspended(accountCaps);
    }

    @Override
    public void onTeamsRemoved(List<KeyValue> accountCaps) {
        updateSocialSuspended(accountCaps);
    }

    /**
     * Only the first key "API_BELRAZO_SOCIAL_SUSPENDED" counts. A value of "1" sets suspended, and
     * any other value, including null, clears it. If the key is absent nothing changes and no
     * refresh happens.
     */
    private void updateSocialSuspended(List<KeyValue> accountCaps) {
        // A null list changes nothing and triggers no refresh.
        if (accountCaps == null) {
            return;
        }

        for (KeyValue kv : accountCaps) {
            if (kv.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                socialSuspended = "1".equals(kv.getValue());

                if (view != null) {
                    view.setReadonly(socialSuspended);
                }

                // Suspension affects the shown list and the busy state, so both are rebuilt.
                refreshMemberList();
                updateEnabledState();
                break;
            }
        }
    }

    /**
     * True only for user-type conversations whose last workflow lists the member's user id.
     * applyMembers uses it to keep team-assigned users in conversationMembers.
     */
    private boolean isMemberOfTeam(BinderMember member) {
        if (conversation.isUserType()) {
            Set<String> userIds = WorkflowUtil.collectUserIds(conversation.getLastWorkflow());
            for (String userId : userIds) {
                if (member.getUserId().equals(userId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Team users are appended and the whole shown list is rebuilt.
     */
    @Override
    public void onUsersAdded(List<BinderMember> addedMembers) {
        teams.addAll(addedMembers);

        refreshMemberList();
    }

    @Override
    public void onUsersRemoved(List<BinderMember> removedMembers) {
        // removeAll finds the entries through BinderMember equality.
        teams.removeAll(removedMembers);

        refreshMemberList();
    }

    @Override
    public void onUsersChanged(List<BinderMember> changedMembers) {
        // A change needs only a rebuild of the shown list, because teams holds the same list.
        refreshMemberList();
    }

    /**
     * reload conversation members
     *
     * @param isLeft whether the current user was removed by others
     */
    private void reloadMembers(final boolean isLeft) {
        if (remoteApi != null) {
            // Fetches all pages, with false as the first argument, and applies them. Errors are
            // dropped, so the current lists stay as they are.
            remoteApi.fetchAllPages(false, new ResultCallback<List<BinderMember>>() {

                @Override
                public void onSuccess(List<BinderMember> members) {
                    // When isLeft is true the screen closes only if the refetched list confirms
                    // the user is gone. If the user is still listed, the members are applied as
                    // usual.
                    if (isLeft) {
                        boolean noExist = true;
                        for (BinderMember member : members) {
                            if (member.isMyself()) {
                                noExist = false;
                                break;
                            }
                        }

                        if (noExist) {
                            Log.i(TAG, "I was deleted or leave from this binder");

                            // close the activity
                            if (view != null) {
                                // Once the user is gone the screen is closed and the fetched
                                // members are not applied.
                                view.dismissDialog();
                            }
                        } else {
                            applyMembers(members);
                        }
                    } else {
                        // update the member list
                        applyMembers(members);
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {}
            });
        }
    }

    /**
     * check whether the current can invite other users regardless of the admin controlled settings
     *
     * @return true if the current user can invite others, or false otherwise
     */
    private boolean canInviteNow() {
        // When synced, the result is true only when the Room has a self entry whose type is 0. A
        // missing entry or any non-zero type gives false.
        if (upToDate) {
            final BinderMember myself = conversation.getSelfBoardUser();

            return myself == null || myself.getType() != 0
                    ? false : true;

        } else {
            // Before sync, the result is true only when the binder status is 0.
            return binder.getStatus() != 0
                    ? false : true;
        }
    }

    /**
     * subscribe teams memberships
     */
    private void subscribeTeams() {
        // teams is emptied at once but replaced only on success, so a failed fetch leaves it
        // empty.
        teams.clear();
        remoteApi.fetchContacts(new ResultCallback<List<BinderMember>>() {
            @Override
            public void onSuccess(List<BinderMember> members) {
                Log.d(TAG, "subscribeTeams teams = {}", members);

                // The new list is not shown until the next refreshMemberList call.
                teams = members;
            }

            @Override
            public void onError3(int errorCode, String message) {}
        });
    }

    /**
     * build a web socket url by provided binder
     *
     * @param binder the conversation providing the id and the invite code
     * @return the web socket url
     */
    private static String buildWebSocketUrl(Room binder) {
        // The invite code goes into the query URL-safe Base64-encoded from UTF-8 on one line, e.g.
        // "ab" becomes "YWI=".
        return String.format("https://%s/ws?id=%s&pwd=%s",
                ServerHost.get().getHost(),
                binder.getWorkspaceId(),
                Base64.encodeToString(binder.getInviteCode().getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_WRAP));
    }

    /**
     * try to accept the provided binder automatically from network
     *
     * @param userBinder the binder
     */
    private void autoJoinBinder(UserBinder userBinder) {
        // Only a binder whose status is 10 is joined. The outcome is only logged, so the screen's
        // state does not depend on it. onConnected and onStateChanged both call this method.
        if (userBinder.getStatus() == 10) {
            Log.d(TAG, "acceptBinder(): auto join to the binder");
            BinderService.get().getBinderCommands().join(userBinder, new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "acceptBinder: success");
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Resend handler given to the action handler. It returns true when the ClientDelegate has a
     * notify callback and the invite went to it, and false for a null user or a missing callback.
     * AppServices.get() must be a ClientDelegate, or the cast throws ClassCastException.
     */
    private static boolean handleResendInvite(ChatRef chatRef, User user) {
        if (user != null) {
            RosterEvent.NotifyCallback callback = ((ClientDelegate) AppServices.get())
                    .getNotifyCallback();
            if (callback != null) {
                Log.i(TAG, "click resend invite: notify callback, chat={}, relationID={}", user.getSequence());
                MepChat chat = new MepChat(chatRef);

                // The callback receives the chat wrapped as a MepChat and the user's sequence
                // number.
                callback.onResendInvite(chat, user.getSequence());

                return true;
            }
        }

        return false;
    }

    /**
     * split and show the member list
     *
     * @param members      the loaded members
     * @param totalMembers the count of binder members
     */
    private void splitVisibleMembers(List<BinderMember> members, int totalMembers) {
        // A null or empty list shows nothing, and the view keeps its previous content.
        if (members != null && !members.isEmpty()) {
            // pending and client members
            List<BinderMember> pendingOrClientUsers = new ArrayList<>();

            // selected members
            int selected = 0;

            // Pending or client members go to the first group. selected counts non-hosts, plus
            // client hosts in a social binder. E.g. a pending non-host, a client host in a social
            // binder and a pending non-client host give selected 2.
            for (BinderMember user : members) {
                if (user.isPendingMember() || user.isClient()) {
                    pendingOrClientUsers.add(user);

                    if (!user.isHost() || user.isClient() && BinderUtil.isSocialBinder(binder)) {
                        selected++;
                    }
                }
            }

            // members keeps the rest, and its count is totalMembers minus selected, e.g. 6 - 2 =
            // 4.
            members.removeAll(pendingOrClientUsers);
            if (view != null) {
                view.showMembersWithSelection(pendingOrClientUsers, selected, members, totalMembers - selected);
            }
        }
    }

    /**
     * refresh member list, including binder members and conversation members
     */
    private void refreshMemberList() {
        // the list used to display in the member list view
        List<MemberHolder> sortedMembers = new ArrayList<>();

        List<BinderMember> sortedBinderMembers = new ArrayList<>();

        // add binder members to local members collection
        for (BinderMember member : binderMembers) {
            // ignore showing hidden users when teams are enabled
            if (teamsEnabled && member.isHidden()) {
                // Hidden users are dropped only when teams are enabled. With teams off they are
                // listed.
                continue;
            }

            sortedBinderMembers.add(member);

            // The name cache is enabled while the list is sorted, and each holder turns it off
            // again before its user is handed to the view.
            MemberHolder holder = MemberHolder.wrap(member);
            holder.setNameCacheEnabled(true);
            sortedMembers.add(holder);
        }

        // add conversation members to local members collection
        for (BinderMember member : conversationMembers) {
            // ignore showing hidden users when teams are enabled
            if (teamsEnabled && member.isHidden()) {
                continue;
            }

            MemberHolder holder = MemberHolder.wrap(member);
            holder.setNameCacheEnabled(true);
            sortedMembers.add(holder);
        }

        // add team users to local members collection
        if (teamsEnabled) {
            // Team users skip the hidden check and are added only when teams are enabled.
            for (BinderMember member : teams) {
                MemberHolder holder = MemberHolder.wrap(member);
                holder.setNameCacheEnabled(true);
                sortedMembers.add(holder);
            }
        }

        // update the view
        if (view != null) {
            // Sorting and display happen only with a view. Without one the merged list is built
            // and then discarded.
            Collections.sort(sortedMembers, memberComparator);

            List users = new ArrayList<>();
            for (MemberHolder holder : sortedMembers) {
                // clear the name cache for showing
                holder.setNameCacheEnabled(false);
                users.add(holder.getUser());
            }

            // Relation, inbox and managed binders split out pending or client members. Board type
            // 100 splits by workflow assignment. Any other binder shows one list. Each branch
            // passes binderMembers.size(), not the merged list's length, as the total.
            if (binder.isRelation() || binder.isInbox() || BinderUtil.isManagedBinder(binder)) {
                splitVisibleMembers(users, binderMembers.size());

            } else {
                if (binder.isBoardType100()) {
                    distributeTeamMembers(users, binderMembers.size());
                } else {
                    view.showMembersWithSelection(users, binderMembers.size(), null, 0);
                }
            }

            // hide progress indicator
            view.hideProgress();
        }
    }

    /**
     * Users whose id appears in the last workflow's user ids go to the first group, and
     * selectedUsers counts the non-hosts among them. E.g. ids {u1, u2} and users u1 (host), u3,
     * u2: u1 and u2 are assigned with selectedUsers 1, and u3 is shown with totalMembers - 1.
     */
    private void distributeTeamMembers(List<BinderMember> users, int totalMembers) {
        if (users == null || users.isEmpty()) {
            return;
        }

        // only show the members who are assigned to current team
        Set<String> userIds = WorkflowUtil.collectUserIds(conversation.getLastWorkflow());

        List<BinderMember> assignedUsers = new ArrayList<>();
        int selectedUsers = 0;
        for (BinderMember user : users) {
            // The scan stops once as many users are assigned as there are ids.
            if (assignedUsers.size() == userIds.size()) {
                break;
            }

            for (String userId : userIds) {
                if (userId.equals(user.getUserId())) {
                    assignedUsers.add(user);

                    // ignore host for selections
                    if (!user.isHost()) {
                        selectedUsers++;
                    }
                }
            }
        }

        // users keeps only the unassigned members for the second group.
        users.removeAll(assignedUsers);

        // show the users
        if (view != null) {
            view.showMembersWithSelection(assignedUsers, selectedUsers, users, totalMembers - selectedUsers);
        }
    }

    /**
     * enable or disable admin only switcher
     */
    private void updateEnabledState() {
        // Only relation conversations with a view update the busy state. For other conversations
        // the state is left as it was.
        if (view != null && conversation != null && conversation.isRelation()) {
            int status = BinderUtil.getChannelStatus(conversation);
            // need to check inactive status too.
            boolean suspended = socialSuspended && !conversation.isInactive();
            // a non-local chat is busy for channel status 10 or 20, or while suspended
            boolean busy = !conversation.isLocal() && (status == 10
                    || status == 20 || suspended);

            // E.g. a suspended account with an active remote chat of status 0 is busy. If the chat
            // is inactive, suspended is false and busy is false.
            view.setBusy(busy);
        }
    }

    /**
     * Shows progress, then sends the member through remoteApi.blockUser. MemberActionCallback
     * hides progress and offers a retry. A view must be attached, because it is used here without
     * a null check.
     */
    @Override
    public void addMember(BinderMember member) {
        // show progress indicator
        view.showProgress();

        remoteApi.blockUser(member, new MemberActionCallback(this, member));
    }


    @Override
    public void removeMember(final BinderMember member) {
        // Null members are ignored.
        if (member == null) {
            return;
        }

        // RemoveMemberCallback handles the reply, and its retry dialog calls back here with the
        // same member.
        remoteApi.removeUser(member, new RemoveMemberCallback(this, member));
    }

    /**
     * reload member list
     */
    private void loadMembers() {
        // On success the online users are applied.
        remoteApi.fetchOnlineUsers(new ResultCallback<List<BinderMember>>() {
            @Override
            public void onSuccess(List<BinderMember> members) {
                applyMembers(members);
            }

            @Override
            public void onError3(int errorCode, String message) {
                // On failure progress is only hidden, and the earlier lists stay as they are.
                Log.w(TAG, "fetchOnlineUsers failed: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * update latest members
     *
     * @param members the latest members
     */
    private void applyMembers(List<BinderMember> members) {
        // calculate the active members
        List<BinderMember> activeMembers = new ArrayList<>();
        // calculate the other situation
        List<BinderMember> otherMembers = new ArrayList<>();

        // A member is active when it is visible and, in an inbox, not pending. Everything else
        // goes to otherMembers, e.g. a visible pending member in an inbox.
        if (members != null) {
            for (BinderMember member : members) {
                if (member.isVisible() && (!conversation.isInbox()
                        || !member.isPendingMember())) {
                    activeMembers.add(member);
                } else {
                    otherMembers.add(member);
                }

                // selfHidden follows the current user's hidden flag. If the user is absent, it
                // keeps its last value.
                if (member.isMyself()) {
                    selfHidden = member.isHidden();
                }
            }
        }

        // update view
        if (view != null) {
            // The view gets the active members directly, while binderMembers holds only the others
            // for refreshMemberList to merge.
            view.showMembers(activeMembers, activeMembers.size());
        }

        // update binder members
        binderMembers.clear();
        binderMembers.addAll(otherMembers);

        // the conversation's members the fetched list lacks
        conversationMembers.clear();
        // Starts from every Room member and drops those in the fetched list, so only the members
        // the fetch lacked remain.
        List<BinderMember> tags = conversation.getAllMembers();
        tags.removeIf(tag -> BinderUtil.containsUser(members, tag));

        // A leftover is removed unless a continue keeps it. Relation chats keep clients. Other
        // chats keep pending members. When isReadOnly() is true they also keep the peer, and
        // otherwise they keep clients in an inbox for a non-client viewer or team-assigned users
        // in user-type conversations. E.g. in an inbox seen by a non-client, a client leftover
        // stays and a plain leftover is removed.
        for (Iterator<BinderMember> it = tags.iterator(); it.hasNext(); ) {
            BinderMember tag = it.next();
            if (conversation.isRelation()) {
                if (tag.isClient()) {
                    continue;
                }
            } else {
                if (tag.isPendingMember()) {
                    continue;
                }

                if (isReadOnly()) {
                    if (tag.getUserId().equals(BinderUtil.getPeerMember(conversation).getUserId())) {
                        continue;
                    }
                } else if (conversation.isInbox() ? !isClientUser && tag.isClient()
                        : conversation.isUserType() && isMemberOfTeam(tag)) {
                    continue;
                }
            }

            it.remove();
        }
        conversationMembers.addAll(tags);

        // Social conversations also list deleted users who are clients and not already present.
        if (BinderUtil.isSocialConversation(conversation)) {
            List<BinderMember> deletedUsers = conversation.getDeletedUsers();
            for (BinderMember deletedUser : deletedUsers) {
                if (!conversationMembers.contains(deletedUser)) {
                    if (deletedUser.isClient()) {
                        conversationMembers.add(deletedUser);
                    }
                }
            }
        }

        // Rebuilds the shown list from the updated binderMembers and conversationMembers.
        refreshMemberList();

        if (view != null) {
            view.showError();
            view.refreshView();
            view.hideLoading();
        }
    }


    /**
     * Returns false when leaving is off in config, for client users, for a hidden self or for the
     * owner, as reported by isEmpty. canLeave returns this result.
     */
    @Override
    public boolean isRestricted() {
        if (!FeatureConfig.isLeaveChatEnabled() || isClientUser || selfHidden || isEmpty()) {
            return false;
        }

        // A locked conversation also gives false. Otherwise the result is true unless leaving is
        // disabled for the conversation.
        if (BinderUtil.isLockedConversation(conversation)) {
            return false;
        }

        return conversation == null || !BinderUtil.isLeaveDisabled(conversation);
    }

    /**
     * Reads the account's edit-restricted setting. onAvatarClick resends from the server only when
     * it is false.
     */
    public boolean isFeatureEnabled() {
        return AppContext.get().getAccountInfo().getSettings().isEditRestricted();
    }

    /**
     * True when the action handler's invite handler allows resending to the member from
     * getBinderMember. False without a handler or a member.
     */
    @Override
    public boolean isOwner() {
        if (actionHandler != null && actionHandler.getInviteHandler() != null) {
            User user = getBinderMember();
            if (user == null) {
                return false;
            }
            return actionHandler.getInviteHandler().canResendInvite(new ChatBinderRef(binder), user);
        }

        return false;
    }

    /**
     * return the member the invitation is resent to, or null if unavailable
     */
    private User getBinderMember() {
        // Needs shareHelper and binder, so it returns null before init and after release. Social
        // type 0 uses the binder's membership, and other types use its peer.
        if (shareHelper != null && binder != null) {
            if (binder.getSocialType() == 0) {
                return AppContext.get().getBinderUtils().getMembership(binder);
            }
            return BinderUtils.getPeer(binder);
        }

        return null;
    }

    /**
     * Does nothing before init or after release, because shareHelper is null then.
     * BinderViewCallback and ViewActionCallback call back here on retry.
     */
    public void onAvatarClick(View anchor) {
        if (shareHelper != null && binder != null) {
            if (binder.getSocialType() == 0) {
                // Social type 0 resends from the server only when isFeatureEnabled is false and
                // the membership has an email. Without a membership, connection details are shown
                // directly.
                if (!isFeatureEnabled() && membership != null && !TextUtils.isEmpty(membership.getEmail())) {
                    // resend the invitation from server
                    shareHelper.resendInvite(AppContext.get().getBinderUtils().getMembership(binder), true,
                            new BinderViewCallback(this, anchor));

                } else {
                    // show connection details directly
                    if (view != null) {
                        // Shown only while a view is attached. No request is sent on this path.
                        view.showCoverView(anchor);
                    }
                }
            } else {
                // For other social types the peer is reinvited by id, email and phone. Without a
                // peer, showConversation gets false and nothing is sent.
                BinderMember user = BinderUtils.getPeer(binder);

                if (user == null) {
                    if (view != null) {
                        view.showConversation(binder, false);
                    }

                    return;
                }

                // invite the friend from social network
                shareHelper.resendSocialInvitation(user.getUserId(), user.getEmail(),
                        user.getPhoneNumber(), binder.getSocialType(),
                        new ViewActionCallback(this, anchor));
            }
        }
    }

    /**
     * whether to show member invitation options or not
     */
    @Override
    public boolean canShowInvite() {
        // A ternary binds looser than ||, so the result is true only for a non-client in a
        // relation, inbox, managed or user-type Room. E.g. a non-client in an inbox gets true, and
        // a client user gets false.
        if (upToDate) {
            return isClientUser || !conversation.isRelation() && !conversation.isInbox() &&
                    !BinderUtil.isManagedConversation(conversation) && !conversation.isUserType() ? false : true;
        }

        // Before sync the same rule reads the binder, with board type 100 in place of user type.
        return isClientUser || !binder.isRelation() && !binder.isInbox() &&
                !BinderUtil.isManagedBinder(binder) && !binder.isBoardType100() ? false : true;
    }

    /**
     * add a mark view as the header view
     *
     * @param anchor the view used to anchor
     */
    @Override
    public void addHeaderView(View anchor) {
        // Only social binders with a live shareHelper reactivate. MarkViewCallback reports the
        // outcome, and its retry calls this method again. addFooterView does the same.
        if (shareHelper != null && BinderUtil.isSocialBinder(binder)) {
            shareHelper.reactivateSocialConnection(binder.getBoardId(), binder.getSocialType(),
                    new MarkViewCallback(this, anchor));
        }
    }

    /**
     * update the push notification level of the binder
     *
     * @param level the new notification level
     */
    public void setNotificationLevel(final int level) {
        // getMemberCount returns the binder's push notification level, so an unchanged level sends
        // nothing.
        if (getMemberCount() == level) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        // Progress is hidden on both outcomes. On success the view also gets showLoading, and a
        // failure is only logged.
        binderApi.updateNotificationLevel(binder, level, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "update notification level[binder={}, level={}] successfully.",
                        binder.getBoardId(), level);

                if (view != null) {
                    view.showLoading();
                    view.hideProgress();
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.d(TAG, "update notification level[binder={}, level={}] failed, error={}, msg={}",
                        binder.getBoardId(), level, errorCode, message);

                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * unsubscribe model listeners, unregister event bus and release helpers
     */
    @Override
    public void release() {
        // unsubscribe binder listener
        AppContext.get().getBinderCollections().removeListener(binderListListener);

        // unregister event bus
        EventBus.getDefault().unregister(this);

        // remoteApi is not nulled, so getModel keeps calling into it after release.
        remoteApi.disconnect();

        // stop checking membership status
        if (membership != null) {
            membershipManager.unsubscribe(membership, teamMembershipListener);
        }

        if (membershipSubscription != null) {
            // contactListener is assigned together with membershipSubscription in init, so it is
            // set whenever this line runs.
            membershipSubscription.unsubscribe(contactListener);
        }

        if (shareHelper != null) {
            shareHelper.disconnect();
            shareHelper = null;
        }

        if (binderLoader != null) {
            // After release, shareHelper and binderLoader are null, so onAvatarClick,
            // getBinderMember and addHeaderView do nothing.
            binderLoader.close();
            binderLoader = null;
        }

        if (presenceManager != null) {
            presenceManager.removeListener(this);
        }

        actionHandler = null;
    }

    /**
     * bind the presenter with the view
     *
     * @param memberListView2 the view
     */
    @Override
    public void attachView(MemberListView2 memberListView2) {
        // Requires init first, because binder is read below.
        this.view = memberListView2;

        // show progress indicator
        view.showProgress();

        // Each attach restarts loading. Checks fall back to the UserBinder until the next sync
        // callback sets upToDate again.
        upToDate = false;
        BinderUtil.prepareBinder(binder);

        // Item details are requested again on each attach, and no callback is passed here.
        remoteApi.fetchItemDetails(binder, null);

        if (teamsEnabled) {
            remoteApi.removeListener(this);
        }

        if (presenceManager != null) {
            presenceManager.addListener(this);
        }
    }

    /**
     * unbind the view
     */
    @Override
    public void detachView() {
        // Only the view is cleared. Listeners stay registered, so callbacks keep running and skip
        // view updates until release.
        this.view = null;
    }

    /**
     * return whether the current user owns the binder
     */
    @Override
    public boolean isEmpty() {
        // When synced with a known owner, the result is whether that owner is the current user.
        // Otherwise it falls back to binder.isOwner().
        if (upToDate) {
            BinderMember owner = conversation.getOwner();
            if (owner != null) {
                return owner.isMyself();
            }
        }

        return binder.isOwner();
    }

    /**
     * whether the current user is client user
     */
    @Override
    public boolean isGuest() {
        return isClientUser;
    }

    /**
     * check whether the current user is allowed to edit member
     */
    @Override
    public boolean canEditMembers() {
        // An action handler whose state is present but inactive blocks editing.
        if (actionHandler != null && actionHandler.getState() != null && !actionHandler.getState().isActive()) {
            return false;
        }

        // Otherwise the Room's lock decides, or the binder's lock when there is no Room, and the
        // result is true when neither is set.
        if (conversation != null) {
            return !BinderUtil.isLockedConversation(conversation);
        } else if (binder != null) {
            return !BinderUtil.isLockedBinder(binder);
        }

        return true;
    }

    @Override
    public boolean canInvite() {
        // Gates in order: feature config, the account notification setting, a binder, and then the
        // binder kind.
        if (FeatureConfig.isChatNotificationsSettingHidden()) {
            Log.d(TAG, "showClientNotificationSettings: disabled in feature config");
            return false;
        }

        if (!AppContext.get().getAccountInfo().getSettings().isNotificationSettingsEnabled()) {
            Log.d(TAG, "showClientNotificationSettings: client notification settings is unchecked");
            return false;
        }

        if (binder == null) {
            return false;
        }

        // The binder kinds allowed are conversation, inbox, relation, plain board and board type
        // 100.
        return binder.isConversation() || binder.isInbox() || binder.isRelation() ||
                binder.isPlainBoard() || binder.isBoardType100();
    }

    @Override
    public boolean canAddMembers() {
        AppContext.get().getSession();
        if (!AppContext.get().getSession().isLoggedIn()) {
            return false;
        }

        // The synced and unsynced branches run the same chain against the Room or the UserBinder.
        // Each of these gives false: locked, invite disabled or socially suspended, isReadOnly
        // without managed, canInviteNow false, a client who does not own it, and a client in a
        // relation. E.g. a non-client on an unlocked chat where isReadOnly is false and the self
        // type is 0 gets true.
        if (upToDate) {
            if (BinderUtil.isLockedConversation(conversation)) {
                return false;

            } else if (BinderUtil.isInviteDisabledConversation(conversation) || socialSuspended) {
                return false;

            } else if (isReadOnly() && !BinderUtil.isManagedConversation(conversation)) {
                return false;

            } else if (!canInviteNow()) {
                return false;

            } else if (isClientUser && !conversation.getOwner().isMyself()) {
                return false;

            } else {
                return !(conversation.isRelation() && isClientUser);

            }

        } else {
            // The unsynced branch reads the UserBinder and the binder's own owner flag.
            if (BinderUtil.isLockedBinder(binder)) {
                return false;

            } else if (BinderUtil.isInviteDisabledBinder(binder) || socialSuspended) {
                return false;

            } else if (isReadOnly() && !BinderUtil.isManagedBinder(binder)) {
                return false;

            } else if (!canInviteNow()) {
                return false;

            } else if (isClientUser && !binder.isOwner()) {
                return false;

            } else {
                return !(binder.isRelation() && isClientUser);

            }
        }
    }

    @Override
    public boolean isSelectionMode() {
        // Client users need the account's email-address setting and a conversation, relation,
        // plain or board type 100 binder. Other users follow the session's email flag.
        if (isClientUser) {
            if (!AppContext.get().getAccountInfo().getSettings().isEmailAddressEnabled()) {
                Log.d(TAG, "showEmail: conversation email address for client users is unchecked");

                return false;
            }

            return binder != null && (binder.isConversation() || binder.isRelation() || binder.isPlainBoard()
                    || binder.isBoardType100());

        } else {
            return AppContext.get().getSession().isEmailEnabled();
        }
    }

    /**
     * whether the current user is allowed to start a meet or not
     *
     * @return true if the current user is allowed to start a meet, or false otherwise
     */
    @Override
    public boolean isTeamConversation() {
        // Requires all of these: a non-client user, a group conversation, an active binder, meet
        // and recording enabled, not an inbox, and not board type 100.
        boolean isMeetAvailable = AppContext.get().getSession().isMeetEnabled();
        boolean isRecordingAvailable = AppContext.get().getSession().isRecordingEnabled();

        // exclude inbox
        boolean isInbox = conversation != null && conversation.isInbox();

        return !isClientUser && BinderUtil.isGroupConversation(conversation) && !binder.isInactive() &&
                isMeetAvailable && isRecordingAvailable && !isInbox && !binder.isBoardType100();
    }

    @Override
    public boolean isPrivate() {
        // False until synced. After that, group chat must be enabled for the account, the Room
        // must be user type or a group, and the session must be logged in.
        if (!upToDate) {
            return false;
        }

        if (!AppContext.get().getAccountInfo().getSettings().isGroupChatEnabled()) {
            return false;
        }

        if (!conversation.isUserType() && !BinderUtil.isGroupConversation(conversation)) {
            return false;
        }

        if (!AppContext.get().getSession().isLoggedIn()) {
            return false;
        }

        // The final rule passes the owner or any non-client.
        return conversation.getOwner().isMyself() || !isClientUser;
    }

    @Override
    public boolean isTeamChat() {
        return binder.getTeam() != null && binder.getTeam().isTeam();
    }

    @Override
    public boolean isReadOnly() {
        // The Room's conversation flag after sync, the binder's before. applyMembers and
        // canAddMembers depend on this result.
        if (upToDate) {
            return conversation.isConversation();
        }

        return binder.isConversation();
    }

    /**
     * return the push notification level of the binder
     */
    @Override
    public int getMemberCount() {
        return binder.getPushNotificationLevel();
    }

    /**
     * return the hint text of the search button
     */
    @Override
    public String getSearchHint() {
        // An empty string when the binder has no team.
        return binder.getTeam() == null ? "" : binder.getTeam().getName();
    }

    @Override
    public boolean isEnabled() {
        // Whether the chat is social, from the Room after sync and the binder before.
        // isOptionVisible requires this to be false.
        if (upToDate) {
            return BinderUtil.isSocialConversation(conversation);
        }

        return BinderUtil.isSocialBinder(binder);
    }

    public boolean isOptionVisible() {
        return AppContext.get().getSession().isOptionEnabled()
                && FeatureManager.get().isEnabled(FeatureKeys.CHAT_OPTION) && !isEnabled();
    }

    public boolean canManageConversation() {
        // Owner only. After that, the binder must be neither a conversation nor a relation and the
        // Room must be active, or the manage flag must be on. E.g. the owner of a relation passes
        // only when FeatureFlags.isManageAllowed() is true.
        return isEmpty() && (!binder.isConversation() && !binder.isRelation() && !conversation.isInactive()
                || FeatureFlags.isManageAllowed());
    }

    public boolean isStandardChat() {
        // True for binders that are neither social nor board type 100.
        return !BinderUtil.isSocialBinder(binder) && !binder.isBoardType100();
    }

    /**
     * return the conversation subtitle
     */
    @Override
    public String getSubtitle() {
        return conversation.getEmailAddress();
    }

    @Override
    public String getTitle() {
        // The Room's title once synced, and the binder's title before.
        if (upToDate) {
            return BinderUtil.getConversationTitle(conversation);
        }

        return BinderUtil.getBinderTitle(binder);
    }

    @Override
    public Room getModel() {
        // getRoom falls back to this account Room when conversation is null.
        if (remoteApi == null) {
            return null;
        }

        return remoteApi.getAccount();
    }

    /**
     * enable or disable searching for the binder
     *
     * @param enable true to make the binder searchable, otherwise false
     */
    @Override
    public void setSearchEnabled(boolean enable) {
        // Both outcomes are ignored, so the view is neither refreshed nor warned. setActive
        // forwards here.
        binderApi.setBinderPublic(binder, enable, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }

            @Override
            public void onError3(int i, String s) {

            }
        });
    }

    /**
     * delete a local chat, or leave the current conversation
     */
    @Override
    public void showEmptyState() {
        // Local chats are deleted on the device with no progress shown, and the screen closes on
        // success.
        if (conversation != null && conversation.isLocal()) {
            LocalBoardManager.deleteBoard(conversation.getLocalBoardId(), new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "deleteLocalBoard: ");

                    if (view != null) {
                        view.dismissDialog();
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "deleteLocalBoard: errorCode={}, message={}", errorCode, message);
                }
            });
            // Returning here keeps local chats from also sending the cloud leave request.
            return;
        }

        // Call API for cloud chat
        if (view != null) {
            view.showProgress();
        }

        // Cloud chats leave the binder. Progress is hidden on both outcomes, and the screen closes
        // on success. refresh sends the same request.
        remoteApi.leaveBinder(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "deleteBinder: ");

                if (view != null) {
                    view.hideProgress();
                    view.dismissDialog();
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "deleteBinder: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void setLoading(boolean enable) {
        List<String> binderIds = new ArrayList<>();
        // binder must be set, because its id is read before the API null check. The request
        // carries a one-element list with this binder's id. setArchived forwards here.
        binderIds.add(binder.getId());

        if (binderApi != null) {
            // Both callbacks do nothing while no view is attached. Retry repeats the request with
            // the same flag.
            binderApi.addMembers(binderIds, enable, new ResultCallback<List<String>>() {
                @Override
                public void onSuccess(List<String> invitees) {
                    if (view != null) {
                        // On success the view's selection is cleared.
                        view.clearSelection();
                    }
                }

                @Override
                public void onError3(int code, String message) {
                    if (view != null) {
                        view.showErrorDialog(code, (dialog, which) -> retry(enable, dialog, which));
                    }
                }

                private void retry(boolean enable, DialogInterface dialog, int which) {
                    setLoading(enable);
                }
            });
        }
    }

    /**
     * rename group or user name for one-to-one binders
     *
     * @param name the group/user name
     */
    @Override
    public void filterBy(final String name) {
        // Sends the new name through remoteApi.removeDevice. rename forwards here. Success
        // refreshes the view with showError and hides progress, and failure only hides progress.
        if (view != null) {
            view.showProgress();
        }

        Log.d(TAG, "renameConversation(), name: {}", name);
        remoteApi.removeDevice(name, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "rename conversation[binder={}, name={}] successfully.",
                        binder.getBoardId(), name);

                if (view != null) {
                    view.showError();
                    view.hideProgress();
                }
            }

            @Override
            public void onError3(int code, String message) {
                Log.d(TAG, "rename conversation[binder={}, name={}] failed, error={}, msg={}.",
                        binder.getBoardId(), name, code, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * reload chat contacts
     *
     * @param visible true if the view became visible, otherwise false
     */
    @Override
    public void setVisible(boolean visible) {
        // Becoming hidden does nothing. Becoming visible rebuilds the list from the lists already
        // held, without a refetch.
        if (visible) {
            refreshMemberList();

            if (view != null) {
                view.showError();
                view.showLoading();
                view.refreshView();
                view.hideLoading();
            }
        }
    }

    /**
     * show the share url, fetching its missing parts first
     */
    public void loadShareUrl() {
        // Both requests share this callback. Each success builds the url only once the Room has
        // both parts, so with both parts missing the url appears after whichever reply completes
        // the pair.
        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onSuccess(String s) {
                if (view == null) {
                    return;
                }

                if (!TextUtils.isEmpty(conversation.getWorkspaceId()) && !TextUtils.isEmpty(conversation.getInviteCode())) {
                    view.showTitle(buildWebSocketUrl(conversation));
                }
            }

            @Override
            public void onError3(int errorCode, String message) {}
        };

        // When both parts are present the url is shown at once with no request. E.g. a workspace
        // id present with the invite code missing sends only requestInviteCode.
        boolean hasWorkspaceId = !TextUtils.isEmpty(conversation.getWorkspaceId());
        boolean hasInviteCode = !TextUtils.isEmpty(conversation.getInviteCode());
        if (hasWorkspaceId && hasInviteCode) {
            if (view != null) {
                view.showTitle(buildWebSocketUrl(conversation));
            }
        } else {
            if (!hasWorkspaceId) {
                remoteApi.requestWorkspaceId(null, callback);
            }

            if (!hasInviteCode) {
                remoteApi.requestInviteCode(callback);
            }
        }
    }

    @Override
    public void init(UserBinder binder) {
        // Must run before attachView and before any sync callback.
        this.binder = binder;

        // The team setting is read again on each init and gates hidden filtering and team loading.
        teamsEnabled = SessionManager.get().getSettings().isTeamsEnabled();

        // Relation binders watch their membership and the contact directory. release unsubscribes
        // both.
        if (binder.isRelation()) {
            membership = membershipManager.getMembership(binder);
            if (membership != null) {
                membershipManager.subscribe(membership, teamMembershipListener);
            }

            membershipSubscription = AppContext.get().getContactDirectory();
            membershipSubscription.subscribe(contactListener = new BinderCollectionListener<UserRelation>() {
                @Override
                public void onBinderAdded(Collection<UserRelation> binders) {

                }

                @Override
                public void onBinderRemoved(Collection<UserRelation> binders) {

                }

                @Override
                public void onBinderChanged(Collection<UserRelation> binders) {
                    // The membership is fetched again only while the one held has relation status
                    // 0. The view is refreshed on any change.
                    if (membership != null && membership.getRelationStatus() == 0) {
                        // update membership
                        membership = membershipManager.getMembership(binder);
                    }

                    if (view != null) {
                        view.showError();
                    }
                }

                @Override
                public void onBinderUpdated(Collection<UserRelation> binders) {

                }
            });
        }

        // A fresh Room holding only the board id. conversation is never reset after this, so
        // getRoom returns it from here on.
        conversation = new Room();
        conversation.setBinderId(binder.getBoardId());

        // release disconnects the share helper and sets it to null.
        shareHelper = new RelationInteractorImpl();
        shareHelper.init(ClientFactory.getClient(), null);

        // create action handler
        actionHandler = (MeetActionHandler) ControllerRegistry.get().getController(
                binder.getBoardId(), "ChatController");
        // An existing controller for this board is reused, and only its resend handler is
        // replaced. A new one also gets a visibility check that always returns true.
        if (actionHandler == null) {
            actionHandler = new MeetActionHandler(new ChatBinderRef(binder), false);

            actionHandler.setResendInviteHandler((chatRef, user) -> handleResendInvite(chatRef, user));

            actionHandler.setVisibilityCheck(() -> alwaysTrue());
        } else {
            // the open chat's handler: this screen resends the invitations
            actionHandler.setResendInviteHandler((chatRef, user) -> handleResendInvite(chatRef, user));
        }

        // initialize binder loader
        binderLoader = new BinderLoader(ClientFactory.getClient(), binder.getBoardId());

        // register event bus
        EventBus.getDefault().register(this);

        // register binder model listener
        AppContext.get().getBinderCollections().addListener(binderListListener);
    }

    private static boolean alwaysTrue() {
        return true;
    }

    /**
     * set the presence of members
     *
     * @param members the members of a conversation
     */
    @Override
    public void setMembers(final List<BinderMember> members) {
        // Kept for applyMemberStatus. The view gets the members back once presence has been
        // queried, and a failure is only logged. updateMemberOrder forwards here.
        presenceMembers = members;
        presenceManager.queryPresence(members, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "query presence status successfully.");

                if (view != null) {
                    view.showPresence(members);
                }
            }

            @Override
            public void onError3(int i, String s) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", i, s);
            }
        });
    }

    @Override
    public List<BinderMember> getVisibleMembers() {
        // Uses the same hidden filter as refreshMemberList for binder members and adds teams when
        // enabled. Conversation members are left out and nothing is sorted.
        List<BinderMember> members = new ArrayList<>();

        for (BinderMember member : binderMembers) {
            // ignore showing hidden users when teams are enabled
            if (teamsEnabled && member.isHidden()) {
                continue;
            }

            members.add(member);
        }

        if (teamsEnabled) {
            members.addAll(teams);
        }

        return members;
    }

    @Override
    public void applyMemberStatus(Collection<PresenceApi.PresenceStatus> statuses) {
        // Each status updates the first member with the same user id, and unmatched statuses are
        // skipped.
        if (presenceMembers != null && presenceMembers.size() > 0) {
            for (PresenceApi.PresenceStatus status : statuses) {
                for (User user : presenceMembers) {
                    if (status.userId.equals(user.getUserId())) {
                        user.setPresence(status.presence);
                        break;
                    }
                }
            }
        }

        // apply the changes in one action
        if (view != null) {
            // The view is told once, with null, after all updates, even when no members were held.
            view.showPresence(null);
        }
    }

    /**
     * leave the current conversation
     */
    @Override
    public void refresh() {
        // Leaves the binder, and leave forwards here. Progress is hidden on both outcomes, and the
        // screen closes on success.
        if (view != null) {
            view.showProgress();
        }

        remoteApi.leaveBinder(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "leave conversation[binder={}] successfully.", binder.getBoardId());

                if (view != null) {
                    view.hideProgress();

                    view.dismissDialog();
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.d(TAG, "leave conversation[binder={}] failed, error={}, msg={}.",
                        binder.getBoardId(), errorCode, message);

                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public boolean isLoading() {
        return !upToDate;
    }

    @Override
    public boolean canLeave() {
        return isRestricted();
    }

    @Override
    public boolean canSearch() {
        // True once any binder or conversation member is held. Team users do not count.
        return !binderMembers.isEmpty() || !conversationMembers.isEmpty();
    }

    @Override
    public void setSortMode(int mode) {
        // WSSettingsFragment's notification choice (0 all, 10 mentions, 20 none)
        setNotificationLevel(mode);
    }

    @Override
    public void addFooterView(View anchor) {
        addHeaderView(anchor);
    }

    @Override
    public void dismiss() {
        // Releases all listeners and helpers. The view reference stays until detachView.
        release();
    }

    /**
     * whether the binder has been loaded
     */
    @Override
    public boolean hasLoaded() {
        return upToDate;
    }

    /**
     * reload the members on event type 221
     *
     * @param event the bus event
     */
    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Other event types are ignored. init registers this subscriber on EventBus and release
        // unregisters it.
        if (event.getType() == 221) {
            reloadMembers(false);
        }
    }

    /** Same as init: the settings screen hands the binder over before attaching. */
    public void initialize(UserBinder binder) {
        init(binder);
    }

    /** The loaded conversation once synced, else the model the remote api holds. */
    public Room getRoom() {
        return conversation != null ? conversation : getModel();
    }

    public List<BinderMember> getMembers() {
        // Returns a copy, so callers cannot change binderMembers. It holds only the members that
        // applyMembers kept out of the active list.
        return new ArrayList<>(binderMembers);
    }

    public boolean isRoomBased() {
        return upToDate && conversation != null;
    }

    public boolean isLocked() {
        // getRoom returns the Room after init, so the lock is read from it even before sync.
        return BinderUtil.isLockedConversation(getRoom());
    }

    public boolean isExternal() {
        return binder != null && binder.isRelation() && isClientUser;
    }

    public boolean isOwnedByMe() {
        Room room = getRoom();
        // False without a Room or an owner. Unlike isEmpty, it does not fall back to the binder.
        return room != null && room.getOwner() != null && room.getOwner().isMyself();
    }

    public String getOwnerName() {
        Room room = getRoom();
        return room == null || room.getOwner() == null ? "" : room.getOwner().getName();
    }

    /** The conversation's status: its "status" tag, as setStatus saves it; open (0) without one. */
    public int getStatus() {
        // The first tag named status wins, e.g. "10" returns 10. A missing binder or tag gives 0.
        for (KeyValue tag : binder == null ? new ArrayList<KeyValue>() : binder.getTags()) {
            if ("status".equals(tag.getKey())) {
                // A non-numeric value makes parseInt throw NumberFormatException.
                return Integer.parseInt(tag.getValue());
            }
        }
        return 0;
    }

    /** A status policy exists for shared workspaces (project binders). */
    public boolean hasStatusPolicy() {
        return binder != null && binder.isProject();
    }

    /** Status 10 reads as "resolved" for project binders, "closed" otherwise. */
    public boolean usesResolvedLabel() {
        return hasStatusPolicy();
    }

    public boolean canChangeStatus() {
        // Project binders only, owned by the current user and not locked.
        return hasStatusPolicy() && isOwnedByMe() && !isLocked();
    }

    public boolean canRename() {
        // The conversation must be unlocked, and the user must own it or pass canEditMembers.
        return !isLocked() && (isOwnedByMe() || canEditMembers());
    }

    public boolean canDelete() {
        return isOwnedByMe() && !isLocked();
    }

    public boolean canDuplicate() {
        return isOwnedByMe() && !isClientUser;
    }

    public boolean canShare() {
        return !isClientUser && !isLocked();
    }

    public boolean canShowNotes() {
        return !isClientUser && binder != null && !binder.isRelation();
    }

    public boolean canShowRelationPending() {
        // True only for relation binders before sync.
        return binder != null && binder.isRelation() && !upToDate;
    }

    public boolean showAddMemberLabel() {
        // True for zero or one binder member. Conversation and team members are not counted.
        return binderMembers.size() <= 1;
    }

    public boolean hasInvitationCallback() {
        return actionHandler != null && actionHandler.getInviteHandler() != null;
    }

    public void sendInvitation(View anchor) {
        onAvatarClick(anchor);
    }

    public void resendInvitation(View anchor) {
        // Calls the resend handler directly, without the canResendInvite check that isOwner
        // applies.
        User user = getBinderMember();
        if (user != null && binder != null) {
            handleResendInvite(new ChatBinderRef(binder), user);
        }
    }

    /** The invite link, once both the workspace id and the invite code are known. */
    public String getShareLink() {
        // Reads the parts already held and never fetches them. requestLink fetches the missing
        // parts.
        Room room = getRoom();
        if (room == null || TextUtils.isEmpty(room.getWorkspaceId()) || TextUtils.isEmpty(room.getInviteCode())) {
            return null;
        }
        return buildWebSocketUrl(room);
    }

    public void requestLink() {
        loadShareUrl();
    }

    public void changeMemberRole(BinderMember member) {
        // Forwards to addMember, so a view must be attached.
        addMember(member);
    }

    public void removeFromBinder(BinderMember member) {
        removeMember(member);
    }

    public void delete() {
        showEmptyState();
    }

    public void leave() {
        refresh();
    }

    public void rename(String title) {
        filterBy(title);
    }

    public void setStatus(int status) {
        Map<String, String> settings = new HashMap<>();
        // The status is sent as its decimal string, e.g. 10 becomes "10".
        settings.put("status", String.valueOf(status));
        remoteApi.saveSettings(settings, resultCallback("setStatus"));
    }

    public void setArchived(boolean archived) {
        setLoading(archived);
    }

    public void setActive(boolean active) {
        setSearchEnabled(active);
    }

    /** The members shown on screen, in order: their presence is queried for the rows. */
    public void updateMemberOrder(List<BinderMember> members) {
        setMembers(members);
    }

    /** On error the view shows the error dialog; on success it shows the status again and refreshes. */
    private ResultCallback<Void> resultCallback(final String what) {
        return new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                // what names the action in both log lines.
                Log.d(TAG, "{} done", what);
                if (view != null) {
                    view.showLoading();
                    view.refreshView();
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.w(TAG, "{} failed: {} {}", what, errorCode, message);
                if (view != null) {
                    view.showErrorDialog(errorCode, null);
                }
            }
        };
    }
}
