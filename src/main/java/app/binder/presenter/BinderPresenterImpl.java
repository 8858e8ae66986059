/*
 * Drives one binder screen: it builds a RemoteApi for the attached UserBinder, listens to its sync
 * callbacks, and turns each into calls on the attached BinderView. It also starts audio calls,
 * chats and scheduled meets through LiveMeetManager. attachBinder must run before attachView,
 * because attachView reads the binder's board id and reloadBinder needs the RemoteApi that
 * attachBinder creates; cleanup3 undoes both by disconnecting that RemoteApi and unregistering the
 * binder listener. Member callbacks keep a local member list in step and forward joined, left and
 * updated events to the chat controller's listener. The peer member, the member list and the
 * settings map feed updateCallButton, which is re-run after member changes and after the binder
 * loads.
 */
package app.binder.presenter;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.util.Log;

import app.model.Attachment;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Document2;
import app.model.Element2;
import app.model.Feed;
import app.model.Flow;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.Task;
import app.model.TodoListItem;
import app.model.UserBinder;

import app.config.FeatureFlags;
import app.config.StringRes;

import app.meet.BinderInteractor;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.meet.SessionManager;

import app.flow2.ChatSearchRequest;

import app.meet.BinderService;
import app.user.ComponentRegistry;
import app.user.User;

import app.util.BinderUtil;
import app.util.ReloadPrompt;
import app.util.UserCapUtil;

import fileimport.BasePresenter;
import presenter.BinderView;

import app.util.StringUtils;

import app.chat.ChatParams;

import app.board.BoardUtils;
import app.board.MemberFilter;

import app.core.AppContext;
import app.core.BinderCollectionListener;

import qg.BinderEvent;

import app.callback.CompletionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import chat.MeetActionHandler;
import members.ui.MemberItem;

import livechat.ClientDelegate;

import com.belrazo.binder.ui.meet.MeetEventBus;

import app.meetconfig.MeetConfig;

import app.session.MeetResult;

import event.BusEvent;

import app.starter.MeetStarter;

import app.ui.ResourceUtil;

import app.call.CallSettings;
import invite.InviteesVO;

/**
 * Receives RemoteApi.SyncListener callbacks only after attachBinder adds it as a listener. Those
 * callbacks null-check the view because they can arrive while no view is attached.
 */
public class BinderPresenterImpl extends BasePresenter<BinderView> implements RemoteApi.SyncListener, BinderPresenter {

    /**
     * Created in attachBinder through createBinderController and set back to null in cleanup3, so
     * every use outside the load callback checks it for null first.
     */
    private RemoteApi remoteApi;
    /**
     * The other member of a conversation, used for the call button and for direct calls. It is set
     * by onStateChanged or startAudioCall, and cleared by cleanup3 or when a conversation drops
     * below two members.
     */
    private BinderMember peerMember;
    /**
     * Created lazily by the member callbacks, and replaced as a whole by the online-user list
     * fetched in onStateChanged. updateCallButton counts its active entries.
     */
    private List<BinderMember> members;
    /**
     * Maps feature keys to flag strings. A null map or a missing key means the feature is on, and
     * a present key turns it on only with the exact value "1".
     */
    private Map<String, String> settings;
    /**
     * Holds at most one reload prompt at a time. onError2 dismisses the old prompt before showing
     * a new one, and cleanup3 dismisses it and drops it.
     */
    private ReloadPrompt retryHelper;
    /**
     * Registered in attachBinder and unregistered in cleanup3. Of the four collection events, only
     * deletion of this presenter's own binder has an effect.
     */
    private final BinderCollectionListener<UserBinder> binderListener = new BinderCollectionListener<UserBinder>() {

        @Override
        public void onAdded(Collection<UserBinder> binders) {

        }

        @Override
        public void onChanged(Collection<UserBinder> binders) {

        }

        @Override
        public void onDeleted(Collection<UserBinder> binders) {
            // contains relies on UserBinder equality, so the view is told the binder is gone only
            // when the deleted collection holds an equal binder.
            if (binders != null && binder != null
                    && binders.contains(binder)) {
                Log.d(TAG, "on user binder deleted");
                if (view != null) {
                    view.onBinderGone();
                }
            }
        }

        @Override
        public void onMoved(Collection<UserBinder> binders) {

        }
    };

    private AtomicReference<List<Element2>> pendingEntities = new AtomicReference<>();

    private static final String TAG = "BinderPresenterImpl";

    /**
     * Two cases are handled. A binder whose status equals 10 is joined, and the outcome is only
     * logged. Otherwise, a binder never accessed (time 0), for which BoardUtils asks for defaults
     * and which the user does not own, gets default notification settings.
     */
    private void acceptBinder(UserBinder binder){
        Log.d(TAG, "acceptBinder: ");
        if (binder.getStatus() == 10) {
            Log.i(TAG, "initialize: auto join to the chat");
            BinderService.get().getBinderOperations().joinBinder(binder, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "acceptBinder: success");
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        } else if (binder.getAccessedTime() == 0 && BoardUtils.shouldApplyDefaults(binder) && !binder.isOwner()) {
            Log.i(TAG, "acceptBinder: already joined, but default notification settings not applied. Apply now.");
            // The callback is null, so the result of applying the defaults is neither reported nor
            // retried.
            BinderService.get().getBinderOperations().applyDefaultNotifications(binder, null);
        }
    }

    /**
     * The checks run in order and the first match decides. Missing room or RemoteApi, or a missing
     * view, leaves the button untouched. An active meet hides it, and so does a member list with
     * exactly one active member. A conversation then needs a peer with a phone number. Any other
     * binder needs an available channel. Both of the last two cases also need the meet-from-binder
     * setting.
     */
    private void updateCallButton() {
        if (room == null || remoteApi == null) {
            Log.w(TAG, "checkCallButton: no binder object!");
            return;
        }

        if (view == null) {
            Log.w(TAG, "checkCallButton: mView is null!");
            return;
        }

        if (isMeetActive()) {
            view.setCallButtonVisible(false);
            return;
        }

        // A null member list skips this rule. For example, three members of whom MemberFilter
        // keeps one as active gives a size of 1, so the button is hidden.
        if (members != null && (MemberFilter.filterActive(members).size()) == 1) {
            view.setCallButtonVisible(false);
            return;
        }

        if (room.isConversation()) {
            if (peerMember == null || StringUtils.isEmpty(peerMember.getPhone())) {
                view.setCallButtonVisible(false);
            } else {
                view.setCallButtonVisible(isMeetFromBinderEnabled());
            }
        } else {
            view.setCallButtonVisible(BinderUtil.isAvailableChannel(room) && isMeetFromBinderEnabled());
        }
    }

    /**
     * Wraps each member in a MemberItem inside an event of the given type. It returns a new empty
     * list for null or empty input, never null, so callers can pass the list straight to the
     * listener.
     */
    private List<BinderEvent> toMemberEvents(final List<BinderMember> newEvents, final BinderEvent.Type type) {

        final List<BinderEvent> events = new ArrayList<>();
        if (null == newEvents || newEvents.isEmpty()) return events;

        for (BinderMember member : newEvents) {
            events.add(new BinderEvent(type, new MemberItem(member)));
        }

        return events;
    }

    /**
     * A non-empty title wins. Otherwise the text after the last separator of the path is used. For
     * example, an empty title with "/docs/a/report.pdf" gives "report.pdf", a path with no
     * separator is returned whole, and both empty give "".
     */
    public static String getDisplayName(String filePath, String title) {
        String theTitle = "";

        if (!TextUtils.isEmpty(title)) {
            theTitle = title;
        } else if (!TextUtils.isEmpty(filePath)) {
            theTitle = filePath;
            int index = filePath.lastIndexOf(File.separator);
            if (index >= 0) {
                theTitle = filePath.substring(index + 1);
            }
        }

        return theTitle;
    }

    /**
     * For example, "Show_Binder_Options" set to "0" or "true" hides the options, while a missing
     * key or a null map shows them.
     */
    private boolean isBinderOptionsShown(){
        return settings == null || !settings.containsKey("Show_Binder_Options")
                || settings.get("Show_Binder_Options").equals("1");
    }

    /**
     * Same rule as isBinderOptionsShown, for "Start_Meet_From_Binder". updateCallButton uses it as
     * the last condition in both of its branches.
     */
    private boolean isMeetFromBinderEnabled() {
        return settings == null || !settings.containsKey("Start_Meet_From_Binder")
                || settings.get("Start_Meet_From_Binder").equals("1");
    }

    /**
     * Asks the RemoteApi to fetch the binder's details again. It does nothing before attachBinder
     * or after cleanup3 has cleared the RemoteApi.
     */
    private void reloadBinder(){
        if(remoteApi != null){
            remoteApi.fetchItemDetails(binder, null);
        }
    }

    /**
     * Treats the given members as having left. Each local member whose id equals a given member's
     * id is removed, and one LEFT event per given member goes to the chat listener. The call
     * button and the member count are then refreshed.
     */
    @Override
    public void onMembersLoaded(List<BinderMember> loadMembers) {
        Log.d(TAG, "onBinderMembersDeleted");
        if (members == null) {
            members = new ArrayList<>();
        }
        // The outer iterator does the removal, so entries are dropped from the list in place
        // without a ConcurrentModificationException.
        Iterator<BinderMember> iterMember = members.iterator();
        while (iterMember.hasNext()) {
            BinderMember member = iterMember.next();
            Iterator<BinderMember> iterLoadMember = loadMembers.iterator();
            while (iterLoadMember.hasNext()) {
                BinderMember loadMember = iterLoadMember.next();
                if (member.getId().equals(loadMember.getId())) {
                    iterMember.remove();
                }
            }
        }

        if (chatController != null && chatController.getEventListener() != null) {
            chatController.getEventListener().onEvent(toMemberEvents(loadMembers, BinderEvent.Type.LEFT));
        }

        // A conversation left with fewer than two members has no other side, so the cached peer is
        // dropped and updateCallButton then hides the button.
        if (null != binder && binder.isConversation() && members.size() < 2) {
            peerMember = null;
        }
        if (view != null) {
            updateCallButton();
            view.setMemberCount(members.size());
        }
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onSync() {

    }

    /**
     * The event payload must be a Task or null. A null task shows nothing.
     */
    @Override
    public void onContentLoaded(BusEvent event) {
        Task task = (Task)event.getPayload();
        if(task != null){
            if(view != null){

                view.showContent(task);
            }
        }
    }

    /**
     * When a view is attached, the view is marked up to date, its selection is reset, and meeting
     * is enabled only if the app setting allows it and the room has no channel type. Auto-accept
     * runs only in this case, unless the feature flag disables it.
     */
    @Override
    public void onConnected() {
        Log.d(TAG, "onBinderUpToDate");
        if (view != null) {
            view.onBinderUpToDate();
            view.resetSelection(null, -1);
            view.setMeetEnabled(AppContext.get().getSettings().isMeetEnabled() && !BinderUtil.hasChannelType(room));
            if (!FeatureFlags.isAutoAcceptDisabled()) {
                acceptBinder(binder);
            }
        }
    }

    /**
     * Only asks the view to redraw the binder; no state is reset.
     */
    @Override
    public void onDisconnected() {
        Log.d(TAG, "onBinderUpdated");
        if (view != null) {
            view.refreshBinder();
        }
    }

    @Override
    public void onEventIgnored(BusEvent event) {

    }

    @Override
    public void onBinderChangedEvent(BusEvent event) {
        if (view != null) {
            view.refreshHeader();
        }
    }

    /**
     * The order matters. binder and room must be set before the RemoteApi is created, and the
     * RemoteApi must exist before super.attachBinder and later before attachView's reloadBinder.
     * The room carries only the board id at this point.
     */
    @Override
    public void attachBinder(final UserBinder theBinder) {
        PresenterTracker.start();
        binder = theBinder;

        room = new Room();
        room.setBoardId(binder.getBoardId());

        remoteApi = createBinderController();
        remoteApi.addListener(this);

        super.attachBinder(theBinder);

        // Registered last, and removed in cleanup3, so deletions of this binder reach the view
        // only while the presenter is attached.
        AppContext.get().getBinderEvents().register(binderListener);
    }

    @Override
    public void onBinderCleared(BusEvent event) {
        if (view != null) {
            view.clearBinderView();
        }
    }

    /**
     * The payload must be a UserBinder and the extra a String. Title events for other binders are
     * ignored.
     */
    @Override
    public void onTitleChanged(BusEvent event) {
        UserBinder changedBinder = (UserBinder)event.getPayload();
        if (changedBinder != null && binder != null
                && BinderUtil.isSameBinder(changedBinder, binder)) {
            String title = (String)event.getExtra();
            if (view != null) {
                view.onTitleUpdated(title);
            }
        }
    }

    /**
     * A null payload starts an audio call with this binder's members, while a BinderMember payload
     * starts a direct call with that member.
     */
    @Override
    public void onStartChatRequested(BusEvent event) {
        BinderMember member = (BinderMember)event.getPayload();
        if (null == member) {
            startAudioCall();
        } else {
            startChat(member);
        }
    }

    /**
     * The payload must be a boolean. The view receives its inverse, so a payload of true sets the
     * view's mute state to false.
     */
    @Override
    public void onMuteChanged(BusEvent event) {
        boolean mute = (boolean)event.getPayload();
        if (view != null) {
            view.setMuteState(!mute);
        }
    }

    /**
     * Tears down in this order: the superclass state, the peer, the RemoteApi connection, the load
     * count, any open reload prompt, tracking, and finally the binder listener. The RemoteApi is
     * set to null so later callbacks and reloadBinder do nothing.
     */
    @Override
    public void cleanup3() {
        super.cleanup3();
        Log.d(TAG, "cleanup()");
        peerMember = null;
        if (remoteApi != null) {
            remoteApi.disconnect();
            remoteApi = null;
        }

        loadCount = 0;
        if (retryHelper != null) {
            retryHelper.dismiss();
            retryHelper = null;
        }
        PresenterTracker.stop();

        AppContext.get().getBinderEvents().unregister(binderListener);
    }

    /**
     * Pausing only redraws the binder in the view and keeps all presenter state.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onBinderThumbnailUpdated");
        if (view != null) {
            view.refreshBinder();
        }
    }

    @Override
    public void onResume() {

    }

    /**
     * Reports the binder as gone to the view, the same view call used for deletion and for status
     * 406.
     */
    @Override
    public void onHeartbeat() {
        Log.d(TAG, "onBinderDeleted");
        if(view != null){
            view.onBinderGone();
        }
    }

    @Override
    public void onWarningCode(int warningCode, String warningMessage) {
        Log.d(TAG, "onBinderLoadFailed, code={}, msg={}", warningCode, warningMessage);
    }

    @Override
    public void onCount(int count) {}

    @Override
    public void onMemberUpdated(RemoteApi.Member user) {

    }

    @Override
    public void onMemberJoined(BinderMember binderMember, long unseenCount) {

    }

    /**
     * Only error code 3000 shows a reload prompt; any other code is only logged.
     */
    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderUpToDateFailed, code={}, msg={}", errorCode, errorMessage);
        if(errorCode == 3000){
            // Dismissed before being replaced so that two prompts are never open at once.
            if(retryHelper != null){
                retryHelper.dismiss();
            }
            retryHelper = new ReloadPrompt();
            retryHelper.show(new ResultCallback<Integer>() {

                @Override
                public void onSuccess(Integer which) {
                    // Only choice 1 reloads and closes the prompt. Any other choice leaves the
                    // prompt referenced until the next 3000 error or cleanup3.
                    if(which == 1){
                        reloadBinder();
                        if(retryHelper != null){
                            retryHelper.dismiss();
                            retryHelper = null;
                        }
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {

                }
            });
        }

    }

    /**
     * Treats the given members as joined. They are appended without checking for ids already in
     * the list, and one JOINED event per member goes to the chat listener. The call button and
     * member count are then refreshed.
     */
    @Override
    public void onMembersRemoved2(List<BinderMember> newMembers) {
        Log.d(TAG, "onBinderMembersCreated");
        if (members == null) {
            members = new ArrayList<>();
        }
        members.addAll(newMembers);
        if (chatController != null && chatController.getEventListener() != null) {
            chatController.getEventListener().onEvent(toMemberEvents(newMembers, BinderEvent.Type.JOINED));
        }
        if (view != null) {
            updateCallButton();
            view.setMemberCount(members.size());
        }
    }

    /**
     * The call button is re-checked only when the current user is among the updated members.
     * UPDATED events are sent in every case, and a null list sends an empty event list.
     */
    @Override
    public void onMembersAdded2(List<BinderMember> updatedMembers) {
        Log.d(TAG, "onBinderMembersUpdated");
        boolean needUpdateCallBtn = false;
        if (updatedMembers != null) {
            for(BinderMember member : updatedMembers) {
                if (member.isMyself()) {
                    needUpdateCallBtn = true;
                    break;
                }
            }

            if (needUpdateCallBtn) {
                updateCallButton();
            }
        }

        if (chatController != null && chatController.getEventListener() != null) {
            chatController.getEventListener().onEvent(toMemberEvents(updatedMembers, BinderEvent.Type.UPDATED));
        }
    }

    /**
     * Only status 406 has an effect, which is to tell the view the binder is gone. Every other
     * status is only logged.
     */
    @Override
    public void onStatus(int status, String msg) {
        Log.d(TAG, "onBinderLoadError, code={}, msg={}", status, msg);
        switch (status) {

            case 406:
                if (view != null) {
                    view.onBinderGone();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs after the binder loads. It caches the first other user of a conversation as the peer,
     * refreshes title, content, options and call button, then auto-accepts. Finally it fetches
     * online users, whose list replaces the member list and triggers updateCallButton again.
     */
    @Override
    public void onStateChanged(boolean loaded) {
        Log.d(TAG, "The binder was loaded: {}", binder.getBoardId());
        if (room.isConversation()) {
            List<BinderMember> otherUsers = room.getAllUsers();
            for (BinderMember user : otherUsers) {

                if (!user.isMyself()) {
                    peerMember = user;
                    break;
                }
            }
        }

        if (null != view) {
            view.setTitle(BinderUtil.getChannelDisplayTitle(room));
            view.showBinderContent();
            view.refreshBinder();
            view.refreshOptions();
            view.setBinderOptionsVisible(isBinderOptionsShown());
            view.hideProgress();
            updateCallButton();
            // Works out to isMeetEnabled() && !hasChannelType(room), the same rule onConnected
            // applies.
            view.setMeetEnabled(!AppContext.get().getSettings().isMeetEnabled() || BinderUtil.hasChannelType(room)
                    ? false : true);
        }
        if (!FeatureFlags.isAutoAcceptDisabled()) {
            acceptBinder(binder);
        }
        remoteApi.fetchOnlineUsers(new ResultCallback<List<BinderMember>>() {
            @Override
            public void onSuccess(List<BinderMember> list) {
                members = list;
                updateCallButton();
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Returns one BinderMemberVO per user of the room, carrying the object id and the item id. It
     * returns null when no room exists yet.
     */
    public ArrayList<EntityVO> getMemberEntities() {

        if (null != room) {

            List<BinderMember> binderMembers = room.getUsers(true);

            ArrayList<EntityVO> entities = new ArrayList<>();
            for (BinderMember user : binderMembers) {

                EntityVO entity = new BinderMemberVO();
                entity.setObjectId(user.getObjectId());
                entity.setItemId(user.getId());
                entities.add(entity);
            }

            return entities;
        }

        return null;
    }

    public  void fetchEntityBySequence2(final String type, final long sequence) {

        Log.d(TAG, "fetchEntityBySequence()");
        if (null != remoteApi) {
            remoteApi.fetchPage(type, sequence, new ResultCallback<Item>() {
                                            @Override
                                            public void onSuccess(Item item) {
                                                Log.d(TAG, "fetchEntityBySequence() onCompleted");

                                                if (null != view && null != item) {

                                                    // The first matching class wins. An item of none of
                                                    // these classes shows nothing.
                                                    if (item instanceof Feed) {

                                                        view.showFeed((Feed) item);
                                                    } else if (item instanceof Flow) {

                                                        view.showFlow((Flow) item);
                                                    } else if (item instanceof TodoListItem) {

                                                        view.showTodo((TodoListItem) item);
                                                    } else if (item instanceof Page) {

                                                        view.showPage((Page) item);
                                                    } else if (item instanceof Document2) {

                                                        view.showDocument((Document2)item);
                                                    } else if (item instanceof BinderFile) {

                                                        view.showFile((BinderFile)item);
                                                    }
                                                } else if (null == item && null != view) {

                                                    if (type.equals("feed")
                                                            || type.equals("file")
                                                            || type.equals("todo")) {
                                                        view.onEntityNotFound(sequence);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onError3(int errorCode, String errorMessage) {

                                                Log.e(TAG, "fetchEntityBySequence onError(), errorCode={}, message={}", errorCode, errorMessage);

                                            }
                                        }

            );
        }
    }

    /**
     * Sends the invite request through the RemoteApi, passing 200 and true as given. On success, a
     * binder that is not restricted also fetches settings to see whether owner delegation can be
     * offered. Every success path ends in exactly one view call, and every failure checks user
     * caps before reporting.
     */
    public void inviteMembers(ChatSearchRequest request) {
        if (null != remoteApi) {
            remoteApi.downloadFile(request, 200, null, true, new ResultCallback<Void>() {
                                       @Override
                                       public void onSuccess(Void result) {
                                           Log.d(TAG, "inviteMembers onCompleted");
                                           if (null != remoteApi && BinderUtil.isNotRestricted(room)) {
                                               remoteApi.fetchSettings(new ResultCallback<Map<String, Object>>() {
                                                   @Override
                                                   public void onSuccess(Map<String, Object> result) {
                                                       // The key's value must be a Boolean. true offers the
                                                       // owner-delegate step, and false, a missing key or a
                                                       // settings error completes the invite.
                                                       if (result.containsKey("has_board_owner_delegate")) {
                                                           boolean canChangeRole = (boolean)result.get("has_board_owner_delegate");
                                                           Log.d(TAG, "fetchOwnerCap: value={}", canChangeRole);
                                                           if (null != view) {
                                                               if (canChangeRole) {
                                                                   view.showOwnerDelegateAvailable();
                                                               } else {
                                                                   view.onInviteComplete();
                                                               }
                                                           }
                                                       } else {
                                                           if (null != view) {
                                                               view.onInviteComplete();
                                                           }
                                                       }
                                                   }

                                                   @Override
                                                   public void onError3(int errorCode, String errorMessage) {
                                                       if (null != view) {
                                                           view.onInviteComplete();
                                                       }
                                                   }
                                               });
                                           } else {
                                               if (null != view) {
                                                   view.onInviteComplete();
                                               }
                                           }
                                       }

                                       @Override
                                       public void onError3(int errorCode, String errorMessage) {
                                           Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                                           // Runs before the view is told, and runs even when no
                                           // view is attached.
                                           UserCapUtil.checkCapByCode(errorCode);
                                           if (null != view) {
                                               view.onInviteFailed(errorCode, errorMessage);
                                           }
                                       }
                                   }

            );
        }
    }

    /**
     * Like onTitleChanged, except that the extra goes to setTitle instead of onTitleUpdated.
     */
    @Override
    public void onNameChanged(BusEvent event) {
        UserBinder changedBinder = (UserBinder)event.getPayload();
        if (changedBinder != null && binder != null
                && BinderUtil.isSameBinder(changedBinder, binder)) {
            String name = (String)event.getExtra();
            if (view != null) {
                view.setTitle(name);
            }
        }
    }

    /**
     * Needs attachBinder to have run first: binder supplies the board id, and reloadBinder needs
     * the RemoteApi. The chat controller is looked up by that board id, and a chat provider is
     * attached only when one is registered. The binder is reloaded last.
     */
    public void attachView(final BinderView binderView){
        super.attachView(binderView);

        view.setMeetEnabled(AppContext.get().getSettings().isMeetEnabled()  && !BinderUtil.hasBinderType(binder));

        view.prepareView();

        chatController = (MeetActionHandler) ComponentRegistry.get().getComponent(binder.getBoardId(), "ChatController");
        if (chatController != null) {
            attachChatProvider(chatController.getProvider());
        }

        attachCustomContentProvider(ClientDelegate.getCustomChatContentProvider());
        BinderUtil.openDirectBinder(binder);
        reloadBinder();
    }

    /**
     * When a peer is found and no call is marked as placed, VoIP starts a direct audio call.
     * Without VoIP, a meet is started and the peer is invited to it. Every other case lets the
     * user pick a target.
     */
    public void startAudioCall() {

        Log.d(TAG, "startAudioCall: begin");

        if (null != room) {
            // A direct call is tried only with exactly two members. Any user member marks the
            // call as already placed. The first other member who is not the current user
            // becomes the peer, unless a peer is already cached. Every other case falls through to
            // showCallTargets.
            if (room.getMembersCount() == 2) {
                boolean hasCalledPeer = false;
                // This local list shadows the members field, so the field is not changed here.
                List<BinderMember> members = room.getUsers(true);
                if (null != members) {

                    for (BinderMember member : members) {

                        if (member.isUserMember()) {
                            hasCalledPeer = true;
                        } else if (!member.isMyself() && null == peerMember) {
                            peerMember = member;
                        }
                    }
                }
                Log.d(TAG, "startAudioCall: mPeerMember={}", peerMember);
                if (null != peerMember && !hasCalledPeer) {
                    if (CallSettings.isVoipEnabled()) {
                        if (view != null) {
                            view.showLoading();
                        }
                        ChatParams.ChatOptions options = new ChatParams.ChatOptions();
                        options.binder = binder;
                        LiveMeetManager.getInstance().startAudioCall(null, new User(peerMember), options,
                                new CompletionListener<MeetResult>() {
                                    @Override
                                    public void onSuccess(MeetResult meetResult) {

                                        MeetEventBus.getInstance().post(meetResult);

                                        // The view is read when the callback runs, so a view
                                        // detached in the meantime is skipped.
                                        if (BinderPresenterImpl.this.view != null) {
                                            BinderPresenterImpl.this.view.onPeerStarted(peerMember);
                                            BinderPresenterImpl.this.view.hideProgress();
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        if (view != null) {
                                            view.onStartFailed();
                                            view.hideProgress();
                                        }
                                    }
                                });
                    } else {
                        if (view != null) {
                            view.showStartingMeet();
                        }
                        final String title = ResourceUtil.getString(StringRes.AUDIO_CALL_TITLE, SessionManager.get().getSession().getId());
                        // Captured in a final local so the callback invites the member chosen now,
                        // even if peerMember changes before the meet starts.
                        final BinderMember peer = peerMember;
                        LiveMeetManager.getInstance().startMeetWithKey(title, null, new LiveMeetManager.StartSessionCallback() {
                            @Override
                            public void onSuccess(String sessionKey) {

                                ChatSearchRequest request = new ChatSearchRequest();
                                List<String> emails = new ArrayList<>();
                                // Email is preferred. The phone is sent only when there is no
                                // email, so a peer with both gets an email invite only.
                                if (!StringUtils.isEmpty(peer.getEmail())) {
                                    emails.add(peer.getEmail());
                                }
                                request.setEmails(emails);
                                if (emails.isEmpty()) {
                                    List<String> phones = new ArrayList<>();
                                    phones.add(peer.getPhone());
                                    request.setPhones(phones);
                                }
                                LiveMeetManager.getInstance().inviteToMeetWithRequest(request, (Object) null, null);

                                if (view != null) {
                                    view.onMeetStarted(sessionKey);
                                    view.hideProgress();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (view != null) {
                                    view.hideProgress();
                                }
                            }
                        });
                    }
                } else if (view != null) {

                    view.showCallTargets(getMemberEntities());
                }
            } else if (view != null) {

                view.showCallTargets(getMemberEntities());
            }
        }

        Log.d(TAG, "startAudioCall: end");
    }

    /**
     * Places a direct audio call to the given member regardless of member count or the VoIP
     * setting, and reports the outcome to the view.
     */
    private void startChat(final BinderMember member) {
        if (view != null) {
            view.showLoading();
        }

        ChatParams.ChatOptions options = new ChatParams.ChatOptions();
        options.binder = binder;
        LiveMeetManager.getInstance().startAudioCall(null, new User(member), options,
                new CompletionListener<MeetResult>() {
                    @Override
                    public void onSuccess(MeetResult meetResult) {

                        MeetEventBus.getInstance().post(meetResult);

                        if (view != null) {
                            view.onPeerStarted(member);
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.onStartFailed();
                            view.hideProgress();
                        }
                    }
                });
    }

    /**
     * Starts the binder's scheduled meet. The second meet flag is true only when the meet options
     * are enabled and host video is on; otherwise it is false.
     */
    private void startBinderMeet(final UserBinder binder) {
        if (view != null) {
            view.showStartingMeet();
        }
        LiveMeetManager.getInstance().startScheduledMeetWithConfig(binder, null, new LiveMeetManager.StartSessionCallback() {
            @Override
            public void onSuccess(String sessionKey) {
                MeetConfig meetConfig = new MeetConfig(binder);
                if (meetConfig.getOptions().isEnabled() && binder.isHostVideoOn()) {
                    LiveMeetManager.getInstance().setMeetFlagsFor(true, true);
                } else {
                    LiveMeetManager.getInstance().setMeetFlagsFor(true, false);
                }
                if (view != null) {
                    view.onMeetStarted(sessionKey);
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * True only when a binder is attached and it is an org public board. updateCallButton hides
     * the call button in that case.
     */
    public boolean isMeetActive() {
        return binder != null && binder.isOrgPublicBoard();
    }

    /**
     * While a meet is in progress, only a meet with the same session key is brought back to the
     * front, and any other meet is refused. A binder with no session key does nothing. A
     * successful join sets the meet flags to true and false.
     */
    public void joinMeet(final UserBinder binder) {
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.isCurrentMeet(binder.getMeetSessionKey())) {
                MeetStarter.getInstance().startMeet();
            } else {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
            }
            return;
        }
        Log.d("CalendarPresenterImpl", "joinMeet meetId" + binder.getMeetSessionKey());
        if (TextUtils.isEmpty(binder.getMeetSessionKey())) {
            return;
        }
        if (view != null) {
            view.prepareView();
        }
        LiveMeetManager.getInstance().joinMeet(binder.getMeetSessionKey(), new LiveMeetManager.MeetJoinCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onSuccess(String sessionKey) {
                LiveMeetManager.getInstance().setMeetFlagsFor(true, false);

                if (view != null) {
                    view.onMeetStarted(sessionKey);
                    view.hideProgress();
                }
            }

            @Override
            public void onWait(LiveMeetManager.JoinWaitState state) {
            }
        }, null);
    }

    /**
     * Refuses to act while any meet is running, or when the binder is null or not a meet. A meet
     * already started is joined, and any other meet is started.
     */
    public void startScheduledMeet3(final UserBinder binder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        if (binder == null || !binder.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }

        if (binder.isMeetStarted()) {
            joinMeet(binder);
        } else {
            Log.d(TAG, "startScheduledMeet: peer={}", BinderUtil.findOtherParticipant(binder));
            startBinderMeet(binder);
        }
    }

    /**
     * Sets the view's loading state to 0 and changes nothing else.
     */
    @Override
    public void onBinderRefreshed(BusEvent event) {
        if (view != null) {
            view.setLoadingState(0);
        }
    }

    /**
     * Package-private so a subclass in this package can supply another RemoteApi. It is called
     * once per attachBinder.
     */
    RemoteApi createBinderController() {
        return new BinderInteractor();
    }

    /** Opens an item of this binder by its type ("feed", "todo", "page" ...) and sequence. */
    public void loadEntity(String type, long sequence) {
        fetchEntityBySequence2(type, sequence);
    }

    /** Joins the meet picked in the calendar. */
    public void joinMeeting(UserBinder meet) {
        joinMeet(meet);
    }

    /** Starts (or joins, when it runs already) the scheduled meet picked in the calendar. */
    public void openMeeting(UserBinder meet) {
        startScheduledMeet3(meet);
    }

    /** Invites the people picked in the invite screen into this binder. */
    public void onInviteesSelected(InviteesVO invitees) {
        // A null or empty selection sends no request. Emails, phones and user ids are copied into
        // new lists before the request is built.
        if (invitees == null || invitees.isEmpty()) {
            return;
        }
        ChatSearchRequest request = new ChatSearchRequest();
        request.setEmails(new ArrayList<>(invitees.getEmails()));
        request.setPhones(new ArrayList<>(invitees.getPhones()));
        request.setUserIds(new ArrayList<>(invitees.getUserIds()));
        inviteMembers(request);
    }

    /** A new whiteboard of the screen's size, in the folder (null: the binder's top level). */
    public void openWhiteboard(Attachment folder, int width, int height, String title) {
        // createWhiteboard is inherited from BasePresenter, and this method passes its arguments
        // through unchanged.
        createWhiteboard(folder, width, height, title);
    }
}
