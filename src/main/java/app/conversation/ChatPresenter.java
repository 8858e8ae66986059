/*
 * Drives a chat screen's member list, peer presence and call start-up, passing results to a
 * ChatView that can be attached or detached at any time, so each view call is guarded by a null
 * check. initBinder must run first: it builds the Room and the RemoteApi data source, fetches the
 * presence manager and registers with EventBus, and destroy disconnects the source and
 * unregisters. Data-source callbacks (onStateChanged, onMembersLoaded, member additions and
 * removals) refresh the view and, when canStartMeet allows, track one peer's presence and show the
 * call button. Call actions first sync a local board through syncBeforeCall, then either start a
 * one-to-one meet with a peer or fall back to loading members for the view. EventBus events of
 * several numeric types each map to a single view update.
 */
package app.conversation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.config.FeatureConfig;
import app.flow2.ChatSearchRequest;
import app.meet.BinderInteractor;
import app.meet.BinderWorkflowInteractor;
import app.meet.BinderWorkflowService;
import app.meet.PresenceApi;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.BinderMember;
import app.model.BinderUpdate;
import app.model.Room;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import app.meet.BinderService;
import app.util.BinderUtil;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.util.Log;
import app.chat.ChatParams;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.vo.UserBinderVO;
import board.LocalBoardManager;
import board.LocalBoardUtil;
import app.core.AppContext;
import app.core.BinderCollectionListener;
import core.BinderUtils;
import app.core.ChannelManager;
import app.meet.PresenceManager;
import app.callback.CompletionListener;
import app.config.FeatureFlags;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.session.MeetResult;
import event.BusEvent;
import event.MeetActionEvent;
import app.mvp.Presenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import parcel.ParcelUtils;
import zoom.ZoomLink;

public class ChatPresenter
        implements Presenter<ChatView, UserBinder>, RemoteApi.SyncListener, RemoteApi.SessionListener {
    private static final String TAG = "ChatContract.Presenter";
    /**
     * Created in initBinder only when a binder is given, and set back to null in destroy; most
     * callers check it for null before use.
     */
    private RemoteApi binderDataSource;
    private UserBinder binder;
    ChatView view;
    /**
     * Replaced on each onStateChanged for a user-type account, with the previous one closed first,
     * and closed again in destroy.
     */
    private BinderWorkflowService boardSubscription;
    /**
     * Built by initBinder and holding only the binder's board id; canStartMeet and the call paths
     * read it in preference to binder.
     */
    Room binderObject;

    /**
     * The one other member a call targets, set by navigateToCall or startCall and kept between
     * calls until destroy clears it.
     */
    private BinderMember peerMember;
    private User presenceUser;
    /**
     * Set when syncBeforeCall begins a sync and by startMeetNow; while true, syncBeforeCall does
     * nothing, so a local board is synced at most once until destroy resets it.
     */
    private boolean callStarted;
    /**
     * Board id handed to startMeetNow; deleteLocalBoardIfNeeded deletes that board and clears the
     * field.
     */
    private String localBoardId;
    private PresenceManager presenceManager;
    /**
     * Each kind of user change only asks the view to redraw its member list; the changed members
     * themselves are not used.
     */
    private RemoteApi.UserListener boardChangeListener = new RemoteApi.UserListener() {
        @Override
        public void onUsersAdded(List<BinderMember> members) {
            if (view != null) {
                view.refreshMembers();
            }
        }

        @Override
        public void onUsersRemoved(List<BinderMember> members) {
            if (view != null) {
                view.refreshMembers();
            }
        }

        @Override
        public void onUsersChanged(List<BinderMember> members) {
            if (view != null) {
                view.refreshMembers();
            }
        }
    };

    /**
     * Statuses arrive as a batch for many users; only entries whose userId matches presenceUser
     * reach the view, and nothing is shown while presenceUser is null.
     */
    private PresenceManager.PresenceListener presenceListener = new PresenceManager.PresenceListener() {
        @Override
        public void onPresenceChanged(Collection<PresenceApi.PresenceStatus> users) {
            for (PresenceApi.PresenceStatus user : users) {
                if (presenceUser != null && user.userId.equals(presenceUser.getUserId())) {
                    Log.d(TAG, "Presence changed, user={}, data={}", presenceUser, user);
                    if (view != null) {
                        view.showPresence(user);
                    }
                }
            }
        }
    };

    /**
     * One-off query for presenceUser's current status, which presenceListener then keeps current;
     * errors are only logged, and presenceManager must already be set by initBinder.
     */
    public void queryPresence2() {
        if (presenceUser != null) {
            Log.d(TAG, "queryPresence(), user={}", presenceUser);
            presenceManager.queryPresence(presenceUser, new ResultCallback<PresenceApi.PresenceStatus>() {
                @Override
                public void onSuccess(final PresenceApi.PresenceStatus status) {
                    Log.d(TAG, "queryPresence() onCompleted, presence={}", status);
                    if (view != null) {
                        view.showPresence(status);
                    }
                }

                @Override
                public void onError3(final int errorCode, final String errorMsg) {
                    Log.e(TAG, "queryPresence() onError, errorCode={}, msg={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Picks the peer whose presence is shown: a conversation's channel peer member, or the channel
     * peer of a relation room without a channel type; any other room, or a null one, yields null
     * with a warning.
     */
    private User findPresenceUser2(Room roomDTO) {
        Log.d(TAG, "findPresenceUser(), binderObject={}", roomDTO);
        if (roomDTO != null) {
            roomDTO.getAllUsers();
            SessionManager.getInstance().getCurrentSession();
            if (roomDTO.isConversation()) {
                return BinderUtil.getChannelPeerMember(roomDTO);
            } else if (roomDTO.isRelation() && !BinderUtil.hasChannelType(roomDTO)) {
                return BinderUtil.getChannelPeer(roomDTO);
            }
        }
        Log.w(TAG, "findPresenceUser(), presence user is null");
        return null;
    }

    /**
     * Fetches all members, drops what LocalBoardUtil filters out, prunes deleted ones when the
     * server flag allows, and hands the result to notifyMembersAndBinder; a fetch error shows
     * nothing.
     */
    private void loadBinderMembers() {
        if (binderDataSource != null) {
            binderDataSource.fetchMembers(new ResultCallback<List<BinderMember>>() {
                @Override
                public void onSuccess(List<BinderMember> members) {
                    members = LocalBoardUtil.filterMembers(members);
                    if (isServiceAvailable()) {
                        removeDeletedMembers(members, new ResultCallback<List<BinderMember>>() {
                            @Override
                            public void onSuccess(List<BinderMember> members) {
                                notifyMembersAndBinder(members);
                            }

                            @Override
                            public void onError3(int errorCode, String message) {

                            }
                        });
                    } else {
                        notifyMembersAndBinder(members);

                    }
                }

                @Override
                public void onError3(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * A missing key counts as false, so deleted-member pruning stays off unless the server config
     * enables it.
     */
    public boolean isServiceAvailable() {
        return AppContext.getInstance().getSettings().getServerConfig().optBoolean("service_available", false);
    }

    /**
     * True when a joined, non-external member exists besides the binder's other member; for
     * example, with joined internal members X and Y where Y is the other member, X makes this
     * true, and with Y alone it is false.
     */
    private boolean hasOtherActiveMember() {
        List<BinderMember> binderMemberList = Collections.emptyList();
        BinderMember otherMember = null;
        if (binderObject != null) {
            binderMemberList = binderObject.getAllUsers();
            // Both branches take the other member from binder; only the member list differs.
            otherMember = BinderUtil.getOtherBinderMember(binder);
        } else if (binder != null) {
            binderMemberList = binder.getBoard().getAllUsers();
            otherMember = BinderUtil.getOtherBinderMember(binder);
        }
        // An empty member is used when none is found, so the loop can call getUserId on it without
        // a null check.
        if (otherMember == null) {
            otherMember = new BinderMember();
        }
        for (BinderMember member : binderMemberList) {
            if (member.isJoined() && !member.isExternalMember() && !member.getUserId().equals(otherMember.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys members by user id, so a member with an empty id is dropped and a repeated id keeps
     * only its last member; the result follows the map's iteration order rather than the input
     * order.
     */
    private void removeDeletedMembers(List<BinderMember> members, ResultCallback<List<BinderMember>> callback) {
        Map<String, BinderMember> membersMap = new HashMap<>();
        for (BinderMember item : members) {
            String userId = item.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                membersMap.put(userId, item);
            }
        }

        // Asks for updates on every kept id; each update reported deleted has its getBinderId()
        // key taken out of the map before the remaining members are returned.
        AppContext.getInstance().getBinderService().fetchBinderUpdates(new ArrayList<>(membersMap.keySet()), new ResultCallback<List<BinderUpdate>>() {
            @Override
            public void onSuccess(List<BinderUpdate> result) {
                for (BinderUpdate item : result) {
                    if (item.isDeleted()) {
                        membersMap.remove(item.getBinderId());
                    }
                }
                if (callback != null) {
                    callback.onSuccess(new ArrayList<>(membersMap.values()));
                }
            }

            // On failure the original, unpruned list is still passed on as a success, so the
            // caller shows members anyway.
            @Override
            public void onError3(int errorCode, String message) {
                if (callback != null) {
                    callback.onSuccess(members);
                }
            }
        });
    }

    /**
     * With an active current session, friends fetched from the data source are appended after the
     * members, e.g. 3 members and 2 friends give a 5-entry list; a friends fetch error shows
     * nothing. Otherwise the members are shown alone, together with binderObject.
     */
    private void notifyMembersAndBinder(List<BinderMember> members) {
        SessionManager session = SessionManager.getInstance();
        SessionManager meetSession = session.getCurrentSession();
        if (meetSession.isSessionActive()) {
            binderDataSource.fetchFriends(new ResultCallback<List<BinderMember>>() {
                @Override
                public void onSuccess(List<BinderMember> outsiders) {
                    List<BinderMember> allMembers = new ArrayList<BinderMember>();
                    allMembers.addAll(members);
                    allMembers.addAll(outsiders);
                    if (view != null) {
                        view.showMembers(allMembers, binderObject);
                    }

                }

                @Override
                public void onError3(int errorCode, String message) {

                }
            });
        } else {
            if (view != null) {
                view.showMembers(members, binderObject);
            }
        }
    }

    /**
     * Same merging as notifyMembersAndBinder, but the result goes to showMembersList without the
     * Room.
     */
    private void notifyMembersWithLocal(List<BinderMember> localMembers) {
        SessionManager session = SessionManager.getInstance();
        SessionManager meetSession = session.getCurrentSession();
        if (meetSession.isSessionActive()) {
            binderDataSource.fetchFriends(new ResultCallback<List<BinderMember>>() {
                @Override
                public void onSuccess(List<BinderMember> outsiders) {
                    List<BinderMember> allMembers = new ArrayList<BinderMember>();
                    allMembers.addAll(localMembers);
                    allMembers.addAll(outsiders);
                    if (view != null) {
                        view.showMembersList(allMembers);
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {

                }
            });
        } else {
            if (view != null) {
                view.showMembersList(localMembers);
            }
        }
    }

    /**
     * After a redraw, starts presence tracking and shows the call button only when canStartMeet
     * holds; it never hides the button.
     */
    @Override
    public void onMembersLoaded(List<BinderMember> members) {
        if (view != null) {
            view.refreshMembers();
        }

        if (canStartMeet()) {
            presenceUser = findPresenceUser2(binderObject);
            if (presenceUser != null) {
                presenceManager.addListener(presenceListener);
                queryPresence2();
            }
            if (view != null) {
                view.setCallButtonVisible(true);
            }
        }
    }

    @Override
    public void onMembersAdded2(List<BinderMember> newMembers) {
        if (view != null) {
            view.refreshMembers();
        }
    }

    /**
     * Losing members can make canStartMeet false, so presence tracking stops and the call button
     * is hidden; turning them back on is left to onMembersLoaded and onStateChanged.
     */
    @Override
    public void onMembersRemoved2(List<BinderMember> removed) {
        if (view != null) {
            view.refreshMembers();
        }

        if (!canStartMeet()) {
            presenceManager.removeListener(presenceListener);
            if (view != null) {
                view.setCallButtonVisible(false);
            }
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onConnected() {
    }

    /**
     * Runs whenever the binder data reports it has loaded. For a user-type account it rebuilds the
     * workflow subscription on the account's board, closing the old one first so only one stays
     * open, then registers this presenter as session listener and clears the session.
     */
    @Override
    public void onStateChanged(boolean recovery) {
        Log.d(TAG, "onBinderLoadSuccess(), upToDate={}", recovery);
        Room userData = binderDataSource.getAccount();
        if (userData != null && userData.isUserType()) {
            if (boardSubscription != null) {
                boardSubscription.close();
            }
            boardSubscription = new BinderWorkflowInteractor();
            boardSubscription.init(userData.getBoard(), null, null);
            binderDataSource.setSessionListener(this);
            binderDataSource.clearSession();
        }
        // A local board recorded by startMeetNow is deleted once server state arrives.
        deleteLocalBoardIfNeeded();
        binderDataSource.fetchOnlineUsers(null);
        // Subscription callbacks only trigger redraws; the initial synced set is ignored.
        binderDataSource.subscribeUsers(new BinderCollectionListener<BinderMember>() {
            @Override
            public void onItemsSynced(Collection<BinderMember> items) {

            }

            @Override
            public void onItemsAdded(Collection<BinderMember> items) {
                if (view != null) {
                    view.refreshMembers();
                }
            }

            @Override
            public void onItemsRemoved(Collection<BinderMember> items) {
                if (view != null) {
                    view.refreshMembers();
                }
            }

            @Override
            public void onItemsChanged(Collection<BinderMember> items) {
                if (view != null) {
                    view.refreshMembers();
                }
            }
        });
        // Standard users detach boardChangeListener and fetch contacts.
        if (userData != null && userData.getSelfBoardUser() != null && userData.getSelfBoardUser().isStandardUser()) {
            binderDataSource.removeListener(boardChangeListener);
            binderDataSource.fetchContacts(null);
        }
        if (view != null) {
            view.onBinderLoaded();
            view.refreshMembers();
        }

        // Same presence and call-button setup as onMembersLoaded.
        if (canStartMeet()) {
            presenceUser = findPresenceUser2(binderObject);
            if (presenceUser != null) {
                presenceManager.addListener(presenceListener);
                queryPresence2();
            }
            if (view != null) {
                view.setCallButtonVisible(true);
            }
        }
    }

    /**
     * The id is cleared right after the delete is requested, not when it completes, so later
     * triggers (onStateChanged, onStatus, onWarningCode) do not request it again; the outcome is
     * only logged.
     */
    private void deleteLocalBoardIfNeeded() {
        if (!TextUtils.isEmpty(localBoardId)) {
            LocalBoardManager.deleteBoard(localBoardId, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "deleteLocalBoard: ");
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.w(TAG, "deleteLocalBoard: errorCode={}, message={}", errorCode, message);
                }
            });
            this.localBoardId = null;
        }
    }

    @Override
    public void onResume() {

    }

    /**
     * Pausing and disconnecting only redraw the members; presence listening continues until
     * members are removed or destroy runs.
     */
    @Override
    public void onPause() {
        if (view != null) {
            view.refreshMembers();
        }
    }

    @Override
    public void onSync() {

    }

    @Override
    public void onDisconnected() {
        if (view != null) {
            view.refreshMembers();
        }
    }

    @Override
    public void onError2(int arg0, String arg1) {

    }

    @Override
    public void onMemberUpdated(RemoteApi.Member member) {

    }

    @Override
    public void onMemberJoined(BinderMember member, long joinTime) {

    }

    @Override
    public void onCount(int arg0) {

    }

    @Override
    public void onClose() {
    }

    @Override
    public void onStatus(int arg0, String arg1) {
        deleteLocalBoardIfNeeded();
    }

    @Override
    public void onHeartbeat() {
    }

    @Override
    public void onReset() {
        if (view != null) {
            view.showCallView();
        }
    }

    @Override
    public void onWarning() {
        if (view != null) {
            view.showWarning();
        }
    }

    @Override
    public void onWarningCode(int arg0, String arg1) {
        deleteLocalBoardIfNeeded();
    }

    /**
     * Requires the presence feature. With it on, a Room qualifies when it is not local, is a
     * channel room or a member room without a channel type, and has no other active member; the
     * binder checks apply only when binderObject is null, and with neither set the answer is true.
     */
    public boolean canStartMeet() {
        if (FeatureConfig.isUserPresenceEnabled()) {
            if (binderObject != null) {
                return !binderObject.isLocal()
                        && (ChannelManager.isChannelRoom(binderObject)
                        || (BinderUtils.isMember(binderObject) && !BinderUtil.hasChannelType(binderObject)))
                        && !hasOtherActiveMember();
            } else if (binder != null) {
                return !binder.isLocal()
                        && (ChannelManager.isChannelBinder(binder)
                        || (ChannelManager.isActiveBinderChannel(binder) && !BinderUtil.hasBinderType(binder)))
                        && !hasOtherActiveMember();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null binder leaves binderObject and the data source unset but still fetches the presence
     * manager and registers with EventBus, so destroy can unregister later. The Room starts with
     * only the board id copied from the binder.
     */
    public void initBinder(UserBinder binder) {
        if (binder != null) {
            this.binder = binder;
            binderObject = new Room();
            binderObject.setBoardId(this.binder.getBoardId());
            binderDataSource = createBoardManager();
            binderDataSource.addListener(this);
        }

        presenceManager = AppContext.getInstance().getPresenceManager();
        EventBus.getDefault().register(this);
    }

    /**
     * initBinder obtains its data source only through this method, so a subclass overriding it
     * supplies a different RemoteApi.
     */
    RemoteApi createBoardManager() {
        return new BinderInteractor();
    }

    /**
     * Requests the binder's details as soon as a view attaches; nothing is fetched before
     * initBinder has created the data source.
     */
    public void attachView(ChatView view) {
        this.view = view;
        if (binderDataSource != null && binder != null) {
            binderDataSource.fetchItemDetails(binder, null);
        }
    }

    /**
     * Callbacks keep running after this but skip every view update.
     */
    @Override
    public void detachView() {
        view = null;
    }

    /**
     * The given user is taken only while canStartMeet holds; otherwise the earlier presenceUser
     * stays.
     */
    public void setPresenceUser(UserRelation data) {
        if (canStartMeet()) {
            this.presenceUser = data;

            if (presenceUser != null) {
                presenceManager.addListener(presenceListener);
                queryPresence2();
            }
        }
    }

    /**
     * Returns an empty list when there is no data source, otherwise the data source's pending
     * users.
     */
    public List<BinderMember> getCurrentMembers() {
        return binderDataSource == null ? Collections.<BinderMember>emptyList() : binderDataSource.getPendingUsers();
    }

    public List<BinderMember> getUsersWithDraft() {
        return getCurrentMembers();
    }

    public void updateSRBinderStatus(UserBinder binder) {
        requestBinderSync(binder);
    }

    public void navigateToCallNow() {
        navigateToCall();
    }

    /** Opens the meet scheduler for this chat (schedule type 1: the meet is made from it, and its topic defaults to the chat's name). */
    public void preScheduleMeet() {
        Bundle args = new Bundle();
        args.putInt("schedule_type", 1);
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(UserBinderVO.fromUserBinder(binder)));
        args.putParcelable("client_token", ZoomLink.clientToken());
        // Uses the current activity when there is one, else the application context.
        Context context = AppContext.getCurrentActivity();
        BinderNavigator.scheduleMeet(context != null ? context : AppContext.getContext(), args);
    }

    /**
     * The SR status picks the workflow type: 30 sends 10, and any other value, such as 40, sends
     * 40. binderObject must exist, which initBinder guarantees whenever the data source exists.
     */
    public void requestBinderSync(UserBinder boardId) {
        if (binderDataSource != null) {
            int workflowType = boardId.getAcdSrStatus() == 30L ? 10 : 40;
            binderDataSource.reportError(workflowType, BinderUtil.getBinderDisplayTitle(binder),
                    binderObject.getDescription(), new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            // Only a status of 40 makes a successful report show the payment
                            // prompt; errors are ignored.
                            if (boardId.getAcdSrStatus() == 40 && view != null) {
                                view.showPaymentRequired();
                            }

                        }

                        @Override
                        public void onError3(int errorCode, String message) {

                        }
                    });
        }
    }

    /**
     * For a conversation or relation room with exactly two users, the first non-muted user becomes
     * the peer and the view gets a one-entry list; if both are muted, the previous peerMember,
     * possibly null, is shown. Any other room falls back to loadBinderMembers.
     */
    public void navigateToCall() {
        if (binderObject == null) {
            return;
        }
        // An unsynced local board starts its sync here and this call stops.
        if (syncBeforeCall(MeetActionEvent.ActionType.NAVIGATE_TO_CALL_NOW)) {
            return;
        }
        if (binderObject.isConversation() || binderObject.isRelation()) {
            if (binderObject != null) {
                List<BinderMember> binderMemberList = binderObject.getAllUsers();
                if (binderMemberList.size() == 2) {
                    for (BinderMember binderMember : binderMemberList) {
                        if (!binderMember.isMuted()) {
                            peerMember = binderMember;
                            break;
                        }
                    }
                    if (view != null) {
                        List<BinderMember> list = new ArrayList<>();
                        list.add(peerMember);
                        view.showMembers(list, binderObject);
                    }
                    return;
                }
            }

        }
        loadBinderMembers();
    }

    /**
     * Starts a one-to-one meet only for a two-member room where a peer is found, getUsers(true)
     * holds no user-member, and the server meet service type is SERVICE_DEFAULT, which is also the
     * value when the key is missing; every other case falls back to loadBinderMembers.
     */
    public void startCall(boolean video) {
        if (binderObject == null) {
            Log.w(TAG, "startAudioCall: no binder object!");
            return;
        }
        if (syncBeforeCall(video ? MeetActionEvent.ActionType.VIDEO_MEET_NOW : MeetActionEvent.ActionType.VOICE_MEET_NOW)) {
            return;
        }
        // Conversations take their first non-muted member as peer; the loop further down fills
        // peerMember only while it is still null.
        if (binderObject.isConversation()) {
            for (final BinderMember m : binderObject.getAllUsers()) {
                if (!m.isMuted()) {
                    peerMember = m;
                    break;
                }
            }
        }
        Log.d(TAG, "startAudioCall: begin");

        boolean hasUser = false;
        if (binderObject != null) {
            if (binderObject.getMembersCount() == 2) {
                boolean voip = AppContext.getInstance().getCallConfig().isVoipEnabled();
                List<BinderMember> binderMemberList = binderObject.getUsers(true);
                if (binderMemberList != null) {
                    for (BinderMember member : binderMemberList) {
                        if (member.isUserMember()) {
                            hasUser = true;
                        } else {
                            if (!member.isMuted() && peerMember == null) {
                                peerMember = member;
                            }
                        }
                    }
                }
                String meetServiceType = AppContext.getInstance().getSettings().getServerConfig().optString("meet_service_type", "SERVICE_DEFAULT");
                Log.d(TAG, "startAudioCall: mPeerMember={}, meetServiceType={}", peerMember, meetServiceType);
                // Example: two members, one muted and one not, neither a user-member, and the
                // default service type; the unmuted one becomes the peer and is called.
                if (peerMember != null && !hasUser && "SERVICE_DEFAULT".equals(meetServiceType)) {
                    // The v2 path places a direct call with audio on, video as requested, VoIP
                    // from the call config, and notification off.
                    if (FeatureFlags.isMeetV2Enabled()) {
                        if (view != null) {
                            view.showConnecting();
                        }
                        ChatParams.ChatOptions options = new ChatParams.ChatOptions();
                        options.audio = true;
                        options.video = video;
                        options.voip = voip;
                        options.binder = binder;
                        options.notify = false;
                        LiveMeetManager.getInstance().startAudioCall(BinderUtil.getChannelSubtitle(binderObject), new app.user.User(peerMember), options,
                                new CompletionListener<MeetResult>() {
                                    @Override
                                    public void onComplete(MeetResult result) {
                                        // The meet result is posted on MeetEventBus before the
                                        // view shows the peer.
                                        MeetEventBus.getInstance().post(result);
                                        if (view != null) {
                                            view.showPeerMember(peerMember);
                                            view.hideLoading();
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        if (view != null) {
                                            view.showError();
                                            view.hideLoading();
                                        }
                                    }
                                });
                    } else {
                        if (view != null) {
                            view.showCallLoading();
                        }
                        // The older path first starts a meet with nobody in it and invites the
                        // peer once it has started.
                        LiveMeetManager.getInstance().startMeetWithDefaults(BinderUtil.getChannelSubtitle(binderObject), Collections.emptyList(), voip,
                                new LiveMeetManager.StartSessionCallback() {
                                    @Override
                                    public void onStarted(String previewUrl) {
                                        ChatSearchRequest request = new ChatSearchRequest();
                                        List<String> users = new ArrayList<>();
                                        // The peer is invited by user id, or by email when the id
                                        // is empty.
                                        if (!TextUtils.isEmpty(peerMember.getUserId())) {
                                            users.add(peerMember.getUserId());
                                        }
                                        request.setUserIds(users);

                                        if (users.isEmpty()) {
                                            List<String> emails = new ArrayList<>();
                                            emails.add(peerMember.getEmail());
                                            request.setEmails(emails);
                                        }
                                        // The invitation's result is not awaited; the view gets
                                        // the preview URL straight away.
                                        LiveMeetManager.getInstance().inviteToMeetWithRequest(request, (String) null, (MeetCallback<Void>) null);
                                        if (view != null) {
                                            view.onMeetCreated(previewUrl);
                                            view.hideLoading();
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        if (view != null) {
                                            view.hideLoading();
                                        }
                                    }
                                });
                    }
                } else {
                    loadBinderMembers();
                }
            } else {
                loadBinderMembers();
            }
        }
        Log.d(TAG, "startAudioCall: end");
    }

    /**
     * Sets callStarted before dispatching, so syncBeforeCall does not sync again, and records
     * boardId for deleteLocalBoardIfNeeded. Any other action type only updates these two fields.
     */
    public void startMeetNow(String boardId, MeetActionEvent.ActionType actionType) {
        this.localBoardId = boardId;
        this.callStarted = true;
        if (actionType == MeetActionEvent.ActionType.VIDEO_MEET_NOW) {
            startCall(true);
        } else if (actionType == MeetActionEvent.ActionType.VOICE_MEET_NOW) {
            startCall(false);
        } else if (actionType == MeetActionEvent.ActionType.NAVIGATE_TO_CALL_NOW) {
            navigateToCall();
        }
    }

    /**
     * Releases the data source and workflow subscription and resets call state; presenceManager
     * must be set, so initBinder has to have run first.
     */
    @Override
    public void destroy() {
        peerMember = null;
        callStarted = false;
        if (binderDataSource != null) {
            binderDataSource.disconnect();
            binderDataSource = null;
        }
        if (boardSubscription != null) {
            boardSubscription.close();
            boardSubscription = null;
        }

        presenceManager.removeListener(presenceListener);
        EventBus.getDefault().unregister(this);
    }

    // A local board is synced to the server first; the action is re-posted once the binder is loaded.
    private boolean syncBeforeCall(final MeetActionEvent.ActionType actionType) {
        if (!callStarted && binderObject.isLocal()) {
            LocalBoardManager.syncBoard(binderObject.getLocalKey(), new ResultCallback<String>() {
                @Override
                public void onSuccess(String id) {
                    Log.i(TAG, "syncLocalBoard: response={}", id);
                    BinderService.getInstance().getBinderApi().queryBinder(id, new ResultCallback<UserBinder>() {

                        @Override
                        public void onSuccess(UserBinder userBinder) {
                            Log.i(TAG, "queryBinder: success");
                            // The event carries the action type, the local key and the binder
                            // returned by the server.
                            MeetActionEvent event = new MeetActionEvent(actionType, binderObject.getLocalKey(), userBinder
                            );
                            EventBus.getDefault().post(event);
                        }

                        @Override
                        public void onError3(int errorCode, String message) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
                            if (view != null) {
                                view.showError();
                            }
                        }
                    });
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.showError();
                    }
                }
            });
            // Set before the sync completes, so a repeated call while syncing returns false
            // instead of starting a second sync.
            callStarted = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Works like loadBinderMembers but starts from online users and shows them with
     * showMembersList; errors at any stage show nothing.
     */
    public void loadAndNotifyMembers() {
        if (binderDataSource != null) {
            binderDataSource.fetchOnlineUsers(new ResultCallback<List<BinderMember>>() {
                @Override
                public void onSuccess(List<BinderMember> members) {
                    members = LocalBoardUtil.filterMembers(members);
                    if (isServiceAvailable()) {
                        removeDeletedMembers(members, new ResultCallback<List<BinderMember>>() {
                            @Override
                            public void onSuccess(List<BinderMember> members) {
                                notifyMembersWithLocal(members);
                            }

                            @Override
                            public void onError3(int errorCode, String message) {

                            }
                        });
                    } else {
                        notifyMembersWithLocal(members);
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Each event type maps to one view update, and unknown types are ignored. Types 214 and 237
     * are also removed as sticky events after handling, so later registrations do not receive them
     * again.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        switch (event.getEventType()) {
            case 233:
                if (view != null) {
                    view.showChatEnded();
                }
                break;
            case 220:
                // Type 220's payload must be a Collection; the view is told only if it contains
                // this binder and isBoardType100 holds.
                if (((Collection) event.getPayload()).contains(binder) && binder.isBoardType100()) {
                    if (view != null) {
                        view.showCallEnded();
                    }
                }
                break;
            case 217:
                if (view != null) {
                    view.showMemberChanged();
                }
                break;
            case 214:
                if (view != null) {
                    view.onCallStarted();
                }
                EventBus.getDefault().removeStickyEvent(event);
                break;
            case 229:
                if (view != null) {
                    view.showPresenceLoading();
                }
                break;
            case 228:
                if (view != null) {
                    view.refreshMeetState();
                }
                break;
            case 231:
                if (view != null) {
                    view.showCallStateChanged();
                }
                break;
            case 230:
                if (view != null) {
                    view.hideCallView();
                }
                break;
            case 237:
                if (view != null) {
                    view.showMeetOpened();
                }
                EventBus.getDefault().removeStickyEvent(event);
                break;
            default:
        }
    }

}
