/*
 * Keeps a conversation's member list in step with the data source and gives the view a sorted
 * slice of it. attach stores the conversation and makes a Room for its board. attachView then
 * requests the item details, and each sync callback refetches users into updateMemberLists, which
 * rebuilds members and otherMembers and calls refreshList. Team contacts, presence results and bus
 * events reuse that path. Call attach before attachView, and call stop or release when done.
 */
package app.conversation;

import com.belrazo.util.Log;

import app.core.AppContext;
import app.core.CapabilityState;
import app.meet.PresenceManager;
import event.BusEvent;
import app.meet.BinderInteractor;
import app.meet.PresenceApi;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.BinderMember;
import app.model.Room;
import app.model.User;
import app.model.UserBinder;
import app.model.Workflow;
import app.model.WorkflowStep;
import app.util.BinderUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import androidx.collection.ArraySet;

public class MemberListPresenter implements MemberListContract, RemoteApi.UserListener, PresenceManager.PresenceListener {
    static final String TAG = "s";

    MemberListView view;
    Room model;
    /**
     * Set true by the sync listener's connect and state callbacks and reset by attachView. While
     * it is false, isIdle reads the conversation's status instead of the current member's state,
     * and isSelectable reports false.
     */
    private boolean loaded = false;
    /**
     * Users from the latest fetch that were not split off as restricted guests; its size is the
     * hidden count passed to the display methods.
     */
    private final List<BinderMember> members = new ArrayList<>();
    /**
     * Entries kept from the Room's active members, chosen by conversation kind, plus channel
     * service accounts.
     */
    private final List<BinderMember> otherMembers = new ArrayList<>();
    /**
     * Follows whether the current user is a standard user. When true, team entries in members and
     * otherMembers are skipped and the fetched teams list is shown instead.
     */
    private boolean showTeams = true;
    private List<BinderMember> teams = new ArrayList<>();
    /**
     * Last list handed to the view; updateSelection writes presence into these same objects.
     */
    private final List<BinderMember> displayed = new ArrayList<>();
    private final PresenceManager presenceManager;

    private final Comparator<MemberHolder> memberComparator = new Comparator<MemberHolder>() {
        @Override
        public int compare(MemberHolder o1, MemberHolder o2) {
            if (o1.isMuted() && !o2.isMuted()) {
                return -1;
            }
            if (o2.isMuted() && !o1.isMuted()) {
                return 1;
            }
            if (o1.isExternal() && !o2.isExternal()) {
                return -1;
            }

            if (!o1.isExternal() && o2.isExternal()) {
                return 1;
            }
            if (o1.isExternal() && o2.isExternal()) {
                if ((o1.isOnline() || o1.isPresent()) && (!o2.isOnline() && !o2.isPresent())) {
                    return 1;
                } else if ((!o1.isOnline() && !o1.isPresent()) && (o2.isOnline() || o2.isPresent())) {
                    return -1;
                }
            }
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    };
    private final RemoteApi.SyncListener dataListener = new RemoteApi.EmptySyncListener() {

        @Override
        public void onConnected() {
            loaded = true;
            reloadMembers();
        }

        @Override
        public void onStateChanged(boolean connected) {
            loaded = true;
            fetchMembers();
            if (showTeams) {
                subscribeTeams();
            }
        }

        @Override
        public void onMembersLoaded(List<BinderMember> item) {
            reloadMembers();
        }

        @Override
        public void onDisconnected() {
            reloadMembers();
        }

        @Override
        public void onMembersAdded2(List<BinderMember> user) {
            reloadMembers();
        }

        @Override
        public void onMembersRemoved2(List<BinderMember> user) {
            reloadMembers();
        }
    };
    final RemoteApi dataSource;
    private boolean reversed = false;
    private UserBinder conversation;
    /**
     * Gives the distinct user ids of all assignees across the workflow's steps; the ArraySet drops
     * an id assigned to several steps. A null workflow gives an empty list, never null.
     */
    private List<String> collectIds(Workflow workflow) {
        if (workflow == null) {
            return Collections.emptyList();
        }
        ArraySet<String> ids = new ArraySet<>();
        for (WorkflowStep step : workflow.getSteps()) {
            for (BinderMember member : step.getAssignees()) {
                ids.add(member.getUserId());
            }
        }
        return new ArrayList<>(ids);
    }

    private void fetchMembers() {
        if (dataSource != null) {
            dataSource.fetchActiveUsers(true, new ResultCallback<List<BinderMember>>() {
                @Override
                public void onSuccess(List<BinderMember> users) {
                    updateMemberLists(users);
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {

                }
            });
        }
    }

    /**
     * Splits users into guests (restricted users, except clients in a live chat) and the rest,
     * which replaces members. It then rebuilds otherMembers from the Room's active members and
     * runs refreshList.
     */
    private void updateMemberLists(List<BinderMember> users) {
        List<BinderMember> guests = new ArrayList<>();
        List<BinderMember> cached = new ArrayList<>();
        if (users != null) {
            for (BinderMember member : users) {
                if (member.isRestrictedUser() && (!model.isLiveChat() || !member.isClient())) {
                    guests.add(member);
                } else {
                    cached.add(member);
                }
            }
        }
        this.members.clear();
        this.members.addAll(cached);
        this.otherMembers.clear();

        boolean isDM = model.isDirectMessage();
        boolean isRelation = model.isRelation();
        boolean isCurrentSysAdmin = SessionManager.getInstance().getCurrentUser().isStandardUser();
        List<BinderMember> acvMembers = model.getActiveMembers();
        // Items that hit a continue stay in the list getActiveMembers returned. In a relation,
        // service accounts stay. Otherwise clients stay; a direct message also keeps the other
        // channel member; a live chat keeps service accounts when the current user is standard; a
        // workflow keeps already assigned members.
        Iterator<BinderMember> itor = acvMembers.iterator();
        // members that match none of the rules below are dropped
        while (itor.hasNext()) {
            BinderMember item = itor.next();
            if (isRelation) {
                if (item.isServiceAccount()) {
                    continue;
                }
            } else {
                if (item.isClient()) {
                    continue;
                }
                if (isDM) {
                    BinderMember otherMember = BinderUtil.getOtherChannelMember(model);
                    if (item.getUserId().equals(otherMember.getUserId())) {
                        continue;
                    }
                } else if (model.isLiveChat() ? isCurrentSysAdmin && item.isServiceAccount()
                        : model.isWorkflow() && isAlreadyAdded(item)) {
                    continue;
                }
            }
            itor.remove();
        }
        otherMembers.addAll(acvMembers);
        // Channel-type rooms also get every service account from all members that is not already
        // present, so none is listed twice.
        if (BinderUtil.hasChannelType(model)) {
            List<BinderMember> serviceMembers = model.getAllMembers();
            for (BinderMember m : serviceMembers) {
                if (!otherMembers.contains(m) && m.isServiceAccount()) {
                    otherMembers.add(m);
                }
            }
        }
        refreshList();
    }

    private void subscribeTeams() {
        teams.clear();
        dataSource.fetchContacts(new ResultCallback<List<BinderMember>>() {
            @Override
            public void onSuccess(final List<BinderMember> users) {
                Log.d(TAG, "subscribeTeams teams = {}", users);
                teams = users;
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Wraps members, otherMembers and, when teams are shown, the teams list, and enables each
     * holder's name cache only for the sort. Relation, conversation and inbox rooms split clients
     * and service accounts from the rest; rooms where isBoardType100 is true put workflow
     * assignees first; others show everything. The count passed on is members.size().
     */
    private void refreshList() {
        List<MemberHolder> list = new ArrayList<>();
        List<BinderMember> arrayList = new ArrayList<>();
        for (BinderMember member : members) {
            if (showTeams && member.isTeam()) {
                continue;
            }
            MemberHolder holder = MemberHolder.wrap(member);
            holder.setNameCacheEnabled(true);
            list.add(holder);
        }
        for (BinderMember member : otherMembers) {
            if (showTeams && member.isTeam()) {
                continue;
            }
            MemberHolder holder = MemberHolder.wrap(member);
            holder.setNameCacheEnabled(true);
            list.add(holder);
        }
        if (showTeams) {
            for (BinderMember member : teams) {
                MemberHolder holder = MemberHolder.wrap(member);
                holder.setNameCacheEnabled(true);
                list.add(holder);
            }
        }
        Collections.sort(list, memberComparator);
        for (MemberHolder holder : list) {
            holder.setNameCacheEnabled(false);
            arrayList.add(holder.getUser());
        }
        if (conversation.isRelation() || conversation.isConversation() || conversation.isInbox()) {
            showListWithLimit(arrayList, members.size());
        } else if (conversation.isBoardType100()) {
            showSelectedFirst(arrayList, members.size());
        } else {
            showList(arrayList, members.size());
        }
    }

    /**
     * Records what was shown even with no view attached, so presence updates still reach these
     * users.
     */
    private void showList(List<BinderMember> list, int hiddenCount) {
        if (view != null) {
            view.showMemberItems(list, hiddenCount);
        }
        displayed.clear();
        displayed.addAll(list);
    }

    private boolean isAlreadyAdded(BinderMember member) {
        if (model.isWorkflow()) {
            List<String> items = collectIds(model.getWorkflow());
            if (items != null) {
                for (String id : items) {
                    if (member.getUserId().equals(id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Before the first sync callback the conversation's own status decides. Afterwards the current
     * member's state must be 0, and a missing member means not idle.
     */
    private boolean isIdle() {
        if (loaded) {
            BinderMember account = model.getCurrentMember();
            return account != null && account.getState() == 0;
        }
        return conversation.getStatus() == 0;
    }

    /**
     * Moves clients and service accounts out of the caller's list into a separate group.
     * filterCount counts that group's members who are not pending, and counts service accounts in
     * any state when the conversation has a binder type. Example: two clients (one pending), one
     * active service account and two others, with memberCount 3, give filterCount 2. Normally the
     * three are shown with 2; reversed, the two others are shown with 1. An empty list shows
     * nothing and leaves displayed unchanged.
     */
    private void showListWithLimit(List<BinderMember> list, int memberCount) {
        if (list == null || list.isEmpty()) {
            return;
        }
        List<BinderMember> filtered = new ArrayList<>();
        int filterCount = 0;
        for (BinderMember member : list) {
            if (member.isClient() || member.isServiceAccount()) {
                filtered.add(member);
                if (!member.isPending() || (member.isServiceAccount() && BinderUtil.hasBinderType(conversation))) {
                    filterCount += 1;
                }
            }
        }
        list.removeAll(filtered);
        if (reversed) {
            showList(list, memberCount - filterCount);
        } else {
            showList(filtered, filterCount);
        }
    }

    /**
     * Moves members whose id is a workflow assignee into a selected group, stopping once it holds
     * as many entries as there are ids; hidden counts those not pending. Normally the selected
     * group is shown with the id count; reversed, the rest is shown with count minus hidden. With
     * no workflow the id list is empty, so nothing is selected.
     */
    private void showSelectedFirst(List<BinderMember> list, int count) {
        if (list == null || list.isEmpty()) {
            return;
        }
        List<String> ids = collectIds(model.getWorkflow());
        List<BinderMember> selected = new ArrayList<>();
        int hidden = 0;
        for (BinderMember m : list) {
            if (selected.size() == ids.size()) {
                break;
            }
            for (String id : ids) {
                if (id.equals(m.getUserId())) {
                    selected.add(m);
                    if (!m.isPending()) {
                        hidden++;
                    }
                }
            }
        }
        list.removeAll(selected);
        if (reversed) {
            showList(list, count - hidden);
        } else {
            showList(selected, ids.size());
        }
    }

    /**
     * Uses the filtered fetch, unlike fetchMembers. Both feed updateMemberLists and ignore errors,
     * leaving the shown list as it was.
     */
    private void reloadMembers() {
        if (dataSource != null) {
            dataSource.fetchFilteredUsers(true, new ResultCallback<List<BinderMember>>() {
                @Override
                public void onSuccess(List<BinderMember> users) {
                    updateMemberLists(users);
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {

                }
            });
        }
    }

    @Override
    public boolean canEdit() {
        CapabilityState capabilityState = AppContext.getInstance().getCapabilityState();

        if (conversation.isInactive()) {
            return false;
        } else if (BinderUtil.isMemberListLocked(conversation)) {
            return false;
        } else if (conversation.isConversation() && !BinderUtil.isMultiPartyBinder(conversation)) {
            return false;
        } else if (!isIdle()) {
            return false;
        } else if (!capabilityState.isMemberManagementEnabled()) {
            return false;
        }
        if (SessionManager.getInstance().getCurrentUser().isServiceAccount() && !conversation.isOwner()) {
            return false;
        }
        if (conversation.isRelation() && !SessionManager.getInstance().getCurrentUser().isStandardUser()) {
            return false;
        }
        return true;
    }

    @Override
    public void updateSelection(Collection<PresenceApi.PresenceStatus> statuses) {
        for (PresenceApi.PresenceStatus status : statuses) {
            for (User user : displayed) {
                if (status.userId.equals(user.getUserId())) {
                    user.setDisplaySequence(status.presence);
                    break;
                }
            }
        }
        if (view != null) {
            view.showUsers(null);
        }
    }


    @Override
    public void attach(UserBinder conversation) {
        this.conversation = conversation;
        model = new Room();
        model.setBoardId(conversation.getBoardId());

        showTeams = SessionManager.getInstance().getCurrentUser().isStandardUser();
        EventBus.getDefault().register(this);
    }

    @Override
    public void stop() {
        EventBus.getDefault().unregister(this);
        dataSource.disconnect();
    }

    @Override
    public void release() {
        stop();
    }

    /**
     * Listens to the data source from construction on, so sync callbacks may arrive before a view
     * is attached; showList allows for that.
     */
    MemberListPresenter() {
        dataSource = new BinderInteractor();
        dataSource.addListener(dataListener);
        presenceManager = AppContext.getInstance().getPresenceManager();
    }

    @Override
    public void detachView() {
        view = null;
        if (presenceManager != null) {
            presenceManager.removeListener(this);
        }
    }


    @Override
    public void removeMember(BinderMember user) {
        view.showProgress();
        dataSource.blockUser(user, new AddMemberCallback(this, user));
    }

    @Override
    public Room getSelectedMember() {
        return dataSource == null ? null : dataSource.getAccount();
    }

    @Override
    public void onUsersAdded(List<BinderMember> users) {
        // Changes to the team contacts go straight into teams and trigger a redraw; teams is
        // whichever list subscribeTeams last set.
        teams.addAll(users);
        refreshList();
    }

    @Override
    public void addMember(BinderMember user) {
        if (user == null) {
            // A null user is ignored. The result goes to RemoveMemberCallback, which fetches
            // owner-delegate settings on success or shows a retry that calls this again.
            return;
        }
        if (dataSource != null) {
            dataSource.removeUser(user, new RemoveMemberCallback(this, user));
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Only bus events of type 221 trigger a reload; all others are ignored.
        if (event.getType() == 221) {
            reloadMembers();
        }
    }

    @Override
    public List<BinderMember> getMembers() {
        List<BinderMember> list = new ArrayList<>();
        for (BinderMember member : members) {
            if (showTeams && member.isTeam()) {
                continue;
            }
            list.add(member);
        }
        if (showTeams) {
            list.addAll(teams);
        }
        return list;
    }

    @Override
    public void attachView(MemberListView view) {
        this.view = view;
        if (showTeams) {
            dataSource.removeListener(this);
        }
        // Cleared so that isIdle and isSelectable fall back until the next sync callback after the
        // details request.
        loaded = false;
        dataSource.fetchItemDetails(conversation, null);
        presenceManager.addListener(this);
    }


    @Override
    public void onUsersRemoved(List<BinderMember> users) {
        teams.removeAll(users);
        refreshList();
    }

    @Override
    public boolean isSelectable() {
        return loaded;
    }

    @Override
    public void setLoading(boolean loading) {
        // Decides which half the two splitting display methods show: true shows the remaining
        // members instead of the split-off group.
        reversed = loading;
    }

    @Override
    public <T extends User> void setMembers(final List<T> users) {
        // The users are shown only after presence has been queried for them; a failed query is
        // only logged and nothing is shown.
        presenceManager.queryPresence(users, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.showUsers(users);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMsg);
            }
        });
    }


    @Override
    public void onUsersChanged(List<BinderMember> users) {
        refreshList();
    }

}
