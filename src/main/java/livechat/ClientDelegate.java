/*
 * Holds the host app's listeners and callbacks in one object and hands them out through getters,
 * some of them static ones that reach the shared instance through AppServices.getClientDelegate().
 * After register(), it forwards unread-count local broadcasts to the unread-count listener and
 * receives user-state changes from the API client. In onUserStateChanged, a move into NONE from a
 * known non-NONE state runs the logout cleanup, and a move into ONLINE refreshes account data,
 * time zone, language and the get-started user tag, then starts FilesView and LiveChatManager. The
 * custom chat content provider is exposed only while a custom chat content listener is set, and it
 * routes each board to that listener wrapped in a MepChat. Two EventBus handlers react to one
 * event type each and ignore all others.
 */
package livechat;

import action.ActionResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.util.Log;

import app.broadcast.LocalBroadcasts;
import app.callback.ContextAction;
import app.flow.FlowHandler;
import app.model.Room;
import app.model.User;
import app.model.UserBinder;

import app.config.AppServices;
import app.config.ClientDelegateApi;
import app.config.FeatureFlags;

import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.StoredValue;
import app.meet.UserCapRepository;

import app.util.DateTimeUtils;
import app.links.PhoneNumberChecker;

import app.user.BinderMapper;

import app.util.Preferences;

import base.ApplicationProvider;

import com.belrazo.mepsdk.account.AccountManager;

import app.listener.ConnectionListener;
import app.listener.StringListener;

import app.core.AppContext;

import app.core.ClientFactory;
import app.core.FilesView;

import app.access.AccessLevel;
import chat.ChatMemberRef;

import callback.Callback;
import callback.Listener;
import callback.ThirdPartyCallback;
import callback.ValueCallback;
import callback.ValueListener;

import locale.LanguageUtils;

import java.util.List;
import java.util.TimeZone;

import app.chat.ChatBinderRef;

import media.MediaInfo;

import push.PushManager;

import app.api.ApiClient;

import event.BusEvent;

import app.common.AttendeeItem;
import app.chat.ChatHandle;
import sdk.ChatItem;
import sdk.ClientListeners;
import roster.RosterEvent;

import tag.UserTag;
import thirdparty.ThirdPartyResult;

/**
 * This class is implementation of {@link ClientDelegateApi} and implements some other needed
 * callbacks.
 */
public class ClientDelegate implements ClientDelegateApi, ApiClient.UserStateListener {
    private static final String TAG = "MEPClientDelegate";

    private ClientDelegateApi.MeetingListener meetingListener;
    private ClientListeners.CallListener callListener;
    private ClientDelegateApi.ChatOpenListener chatOpenListener;
    private ClientDelegateApi.ChatListener chatListener;
    private ClientDelegateApi.MemberListener memberListener;
    private Listener<AttendeeItem> chatStatusListener;
    private Listener<Void> newChatButtonListener;
    private Listener<MediaInfo> joinMeetListener;
    private Listener<MediaInfo> viewMeetListener;
    private Listener<MediaInfo> editMeetListener;
    private ClientDelegateApi.NotifyCallback resendInvitationListener;
    private ClientDelegateApi.AccountListener accountListener;
    private Listener<Void> closeButtonListener;
    private Listener<ChatHandle> callButtonListener;
    private Listener<ChatHandle> chatSelectListener;
    private ClientDelegateApi.UpgradeRequestListener upgradeRequestListener;
    private Listener<Void> logoutButtonListener;
    private ClientDelegateApi.LogoutListener logoutListener;
    private ClientDelegateApi.UnreadCountListener unreadCountListener;
    private Listener<ChatMemberRef> removeChatMemberListener;
    private Listener<String> addChatMemberListener;
    private ValueCallback<String> nameListener;
    private ValueCallback<Object> objectListener;
    private ValueListener<String> subscribeCallback;
    private ClientDelegateApi.SubscribeListener subscribeListener;
    private ValueListener<Context> meetLinkDetectedListener;
    private ClientDelegateApi.CustomChatContentListener customChatContentListener;
    private ValueListener<List<ChatItem>> liveChatsListener;
    private ApiClient.UserState userState;
    /**
     * Reaches the unread-count listener only once register() has attached this receiver to local
     * broadcasts.
     */
    private BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again here, and a null listener drops the update, so
            // broadcasts sent before a listener is assigned are lost rather than queued.
            if ("com.belrazo.ACTION_UNREAD_COUNT_UPDATED".equals(intent.getAction()) && unreadCountListener != null) {
                // When the intent has no count extra, the listener gets 0.
                unreadCountListener.onUnreadCountUpdated(intent.getIntExtra("com.belrazo.EXTRA_UNREAD_COUNT", 0));
            }
        }
    };

    /** The host's handler for resending a member's invitation, if it set one. */
    private RosterEvent.NotifyCallback notifyCallback;

    public RosterEvent.NotifyCallback getNotifyCallback() {
        return notifyCallback;
    }

    public ClientDelegate() {
    }

    //////////////////////////////////////////////////////////////////////
    // Custom chat content.
    //////////////////////////////////////////////////////////////////////
    private void createCustomChatContent(Room board, AccessLevel accessLevel, StringListener callback) {
        // With no listener the method returns without calling callback at all, which differs from
        // the last case below, where callback gets null.
        if (customChatContentListener == null) {
            Log.d("Geotagging", "onCreateCustomChatContent: no custom chat content listener");
            return;
        }

        // The user-board lookup comes first, so a board found there is wrapped from its UserBinder
        // even if it is also a temp board.
        final UserBinder userBinder = BinderMapper.findUserBinder(board.getBoardId());
        if (userBinder != null) {
            Log.i("Geotagging", "onCreateCustomChatContent: it's user board");
            customChatContentListener.onCreateCustomChatContent(new MepChat(new ChatBinderRef(userBinder)), accessLevel, callback);
            return;
        }

        if (board.isTemp()) {
            Log.i("Geotagging", "onCreateCustomChatContent: it's temp board");
            // A temp board has no UserBinder entry, so the Room itself is wrapped for the
            // listener.
            customChatContentListener.onCreateCustomChatContent(new MepChat(new ChatBinderRef(board)), accessLevel, callback);
            return;
        }

        Log.i("Geotagging", "onCreateCustomChatContent: no user board, bypass it.");
        // Any other board reports null, letting the caller go on without custom content.
        callback.onResult(null);
    }

    /** The custom chat content provider the chat services use; null unless the host set a listener. */
    public static ConnectionListener getUserContext() {
        // Returns the same object as getCustomChatContentProvider(), including null when no
        // listener is set.
        return getCustomChatContentProvider();
    }

    /** The host's handler for actions on a message's file, if it set one. */
    private FlowHandler flowHandler;

    public static FlowHandler getFlowHandler() {
        // Reads the field from the shared delegate, so the result follows whatever that instance
        // holds at call time.
        return AppServices.getClientDelegate().flowHandler;
    }

    public static ConnectionListener getCustomChatContentProvider() {
        final ClientDelegate delegate = AppServices.getClientDelegate();
        // Null tells callers there is no custom content; the provider itself would also return
        // early in that case inside createCustomChatContent.
        return delegate.customChatContentListener != null ? delegate.customChatContentProvider : null;
    }

    /**
     * Adapts the private method to the ConnectionListener shape so it can be handed out without
     * exposing the method.
     */
    private ConnectionListener customChatContentProvider = (board, accessLevel, callback) -> createCustomChatContent(board, accessLevel, callback);

    /** Starts hearing the app's unread-count broadcasts, passed on to the host's listener. */
    public void register(Context context) {
        // The filter limits delivery to the unread-count action, and the user-state listener added
        // next is what makes onUserStateChanged run.
        LocalBroadcasts.getInstance(context).registerReceiver(unreadCountReceiver,
                new IntentFilter("com.belrazo.ACTION_UNREAD_COUNT_UPDATED"));
        ClientFactory.getApiClient().addUserStateListener(this);
    }

    /** What to run when the app comes back without its data loaded: the host's logged-out handler. */
    public ContextAction<Context> getLogoutAction() {
        // The listener is copied now, so the returned action keeps calling this one even if
        // logoutListener is replaced later; null means the caller has nothing to run.
        final ClientDelegateApi.LogoutListener listener = logoutListener;
        return listener == null ? null : ctx -> listener.onLoggedOut();
    }

    public ValueListener<Context> getMeetLinkDetectedListener() {
        Log.d(TAG, "getMeetLinkDetectedListener: listener={}", meetLinkDetectedListener);
        return meetLinkDetectedListener;
    }

    public void setMeetLinkDetectedListener(ValueListener<Context> meetLinkDetectedListener) {
        Log.i(TAG, "setOnMeetLinkDetectedListener: listener={}", meetLinkDetectedListener);
        this.meetLinkDetectedListener = meetLinkDetectedListener;
    }

    public ClientDelegateApi.AccountListener getAccountListener() {
        return accountListener;
    }

    public ClientDelegateApi.ChatListener getChatListener() {
        return chatListener;
    }

    public ClientListeners.CallListener getCallListener() {
        return callListener;
    }

    public ClientDelegateApi.MeetingListener getMeetingListener() {
        return meetingListener;
    }

    @Override
    public void setOnUserLoggedOutListener(LogoutListener logoutListener) {
        Log.i(TAG, "setOnUserLoggedOutListener: listener={}", logoutListener);
        this.logoutListener = logoutListener;
    }

    public UpgradeRequestListener getUpgradeRequestListener() {
        Log.d(TAG, "getUpgradeRequestListener: listener={}", upgradeRequestListener);
        return upgradeRequestListener;
    }

    public Listener<Void> getOnLogoutButtonListener() {
        Log.d(TAG, "getOnLogoutButtonListener: listener={}", logoutButtonListener);
        return logoutButtonListener;
    }

    public Listener<Void> getCloseButtonListener() {
        Log.d(TAG, "getCloseButtonListener: listener={}", closeButtonListener);
        return closeButtonListener;
    }

    public Listener<Void> getNewChatButtonListener() {
        Log.d(TAG, "getNewChatButtonListener: listener={}", newChatButtonListener);
        return newChatButtonListener;
    }

    public Listener<ChatHandle> getCallButtonListener() {
        Log.d(TAG, "getCallButtonListener: listener={}", callButtonListener);
        return callButtonListener;
    }

    public ChatOpenListener getChatOpenListener() {
        Log.d(TAG, "getChatOpenListener: listener={}", chatOpenListener);
        return chatOpenListener;
    }

    public Listener<AttendeeItem> getChatStatusListener() {
        return chatStatusListener;
    }

    public Listener<ChatHandle> getChatSelectListener() {
        return chatSelectListener;
    }

    public MemberListener getMemberListener() {
        return memberListener;
    }

    public Listener<MediaInfo> getEditMeetListener() {
        Log.d(TAG, "getEditMeetListener: listener={}", editMeetListener);
        return editMeetListener;
    }

    public Listener<MediaInfo> getJoinMeetListener() {
        Log.d(TAG, "getJoinMeetListener: listener={}", joinMeetListener);
        return joinMeetListener;
    }

    /** The host's own handling of joining a meet, as a callback the timeline hands the join to; null when none. */
    public Callback<MediaInfo> getMeetCallback() {
        // The join listener is captured at call time; with none set the caller gets null and falls
        // back to its own handling.
        final Listener<MediaInfo> listener = joinMeetListener;
        if (listener == null) {
            return null;
        }
        return new Callback<MediaInfo>() {
            @Override
            public void onSuccess(MediaInfo result) {
                listener.invoke(result);
            }

            @Override
            public void invoke(Object sender, Object action) {
                // The action must be an ActionResult, or the cast throws; its binder becomes the
                // MediaInfo passed on through onSuccess to the join listener.
                onSuccess(new MediaInfo(((ActionResult) action).getBinder()));
            }
        };
    }

    public Listener<MediaInfo> getViewMeetListener() {
        Log.d(TAG, "getViewMeetListener: listener={}", viewMeetListener);
        return viewMeetListener;
    }

    public NotifyCallback getResendInvitationListener() {
        Log.i(TAG, "getResendInvitationListener: listener={}", resendInvitationListener);
        return resendInvitationListener;
    }

    public Listener<ChatMemberRef> getRemoveChatMemberListener() {
        Log.d(TAG, "getRemoveChatMemberListener: listener={}", removeChatMemberListener);
        return removeChatMemberListener;
    }

    public Listener<String> getAddChatMemberListener() {
        Log.d(TAG, "getAddChatMemberListener: listener={}", addChatMemberListener);
        return addChatMemberListener;
    }

    private ThirdPartyCallback<ThirdPartyResult> removeMemberCallback;
    private ThirdPartyCallback<String> addMemberCallback;

    /** The host app's own handling of removing a conversation member, or null. */
    public ThirdPartyCallback<ThirdPartyResult> getRemoveMemberCallback() {
        return removeMemberCallback;
    }

    /** The host app's own handling of adding conversation members, or null. */
    public ThirdPartyCallback<String> getAddMemberCallback() {
        return addMemberCallback;
    }

    public ValueListener<List<ChatItem>> getLiveChatsListener() {
        return liveChatsListener;
    }

    public void setLiveChatsListener(ValueListener<List<ChatItem>> liveChatsListener) {
        this.liveChatsListener = liveChatsListener;
    }

    public ValueCallback<String> getNameListener() {
        return nameListener;
    }

    public static ValueCallback<Object> getObjectListener() {
        // Static access through the shared delegate, so it returns null while that instance has no
        // object listener.
        return AppServices.getClientDelegate().objectListener;
    }

    @Override
    public void onUserStateChanged(ApiClient.UserState state, int detailCode) {
        Log.d(TAG, "onUserStateChanged(), state={}, detailCode={}, currentState={}", state, detailCode, userState);
        PushManager accountMgr = FeatureFlags.getPushManager();

        // userState is the state from the previous call; while it is still null, as on the first
        // call, a NONE state is not treated as a logout.
        if (state == ApiClient.UserState.NONE && userState != null && userState != ApiClient.UserState.NONE) {
            // Drops the stored "register_uri" preference before any logout handler runs.
            Preferences.remove(ApplicationProvider.getContext(), "register_uri");

            if (logoutListener != null) {
                logoutListener.onLoggedOut();
            }
            if (FeatureFlags.getLogoutHandler() != null) {
                // The FeatureFlags handler gets detailCode, unlike the host's logout listener
                // above.
                FeatureFlags.getLogoutHandler().onLoggedOut(detailCode);
            }
            if (FeatureFlags.getSessionHooks() != null) {
                FeatureFlags.getSessionHooks().onUserLoggedOut();
            }
            // Resets the stored last update time to 0, then clears FilesView and the live chat
            // state, so a later ONLINE starts them fresh.
            FeatureFlags.setLastUpdateTime(0);
            FilesView.getInstance().reset();

            LiveChatManager.getInstance().cleanup();
        } else if (userState != ApiClient.UserState.ONLINE && state == ApiClient.UserState.ONLINE) {
            if (accountMgr != null) {
                // Passing null here means no completion callback is supplied.
                accountMgr.update(null);
            }
            // the limits of the user's plan, which the cap checks read
            UserCapRepository.getInstance().refreshSettings(null);

            // Sends the device's default time zone ID; only a non-empty resolved value is saved to
            // the session, and errors are dropped.
            DateTimeUtils.resolveTimeZone(TimeZone.getDefault().getID(), new ResultCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    if (!TextUtils.isEmpty(result)) {
                        SessionManager.getInstance().updateTimeZone(result, null);
                    }
                }

                @Override
                public void onError(int errorCode, String errMsg) {
                    // no op
                }
            });

            // The current user is dereferenced without a null check, so a signed-in user is
            // expected once the state is ONLINE.
            User user = SessionManager.getInstance().getCurrentUser();
            // The device language is saved only when the user has none yet and the language is
            // supported; otherwise only a log line is written.
            if (!user.hasLanguage()) {
                String language = LanguageUtils.getDeviceLanguage();
                if (LanguageUtils.isSupported(language)) {
                    SessionManager.getInstance().updateLanguage(language, null);
                } else {
                    Log.i(TAG, "Not supported language:{}", language);
                }
            }
            // The get-started tag is handled only when the org enables get-started and the user is
            // a standard user.
            if (AppContext.getInstance().getOrgManager().getOrg().isGetStartedEnabled() && user.isStandardUser()) {
                StoredValue userTagValue = SessionManager.getInstance().getUserTag("Internal_User_Get_Started");
                // No stored tag means a new one is created with get-started set to true.
                if (userTagValue == null) {
                    // create the user tag with get started set
                    UserTag userTag = new UserTag();
                    userTag.setGetStarted(Boolean.TRUE);
                    Log.d(TAG, "create user tag \"Internal_User_Get_Started\"");
                    SessionManager.getInstance().createUserTag("Internal_User_Get_Started", userTag.toJson().toString(), null);
                } else {
                    UserTag userTag = UserTag.parse(userTagValue.getValue());
                    // A stored value that does not parse is replaced by a fresh tag rather than
                    // skipped.
                    if (userTag == null) {
                        userTag = new UserTag();
                    }
                    // The update is sent only when the flag is null or false, so a tag already set
                    // to true is not written again.
                    if (userTag.isGetStarted() == null || !userTag.isGetStarted()) {
                        userTag.setGetStarted(Boolean.TRUE);
                        Log.d(TAG, "update user tag \"Internal_User_Get_Started\"");
                        SessionManager.getInstance().updateUserTag(userTagValue, userTag.toJson().toString(), null);
                    }
                }
            }

            AccountManager.getInstance().refresh();
            FilesView.getInstance().start();
            // LiveChatManager.subscribe() ignores the call if a subscription is already active, so
            // a repeated ONLINE transition does not list the channels twice.
            LiveChatManager.getInstance().subscribe();
        }

        Log.d(TAG, "onUserStateChanged(), end");
        // The new state is stored last, even when neither branch ran, so the checks above always
        // compare against the state from the previous call.
        this.userState = state;
    }

    @org.greenrobot.eventbus.Subscribe
    public void onLogoutEvent(BusEvent event) {
        // Only bus events of type 170 are handled; every other type returns at once.
        if (event.getType() != 170) {
            return;
        }

        PhoneNumberChecker.update(null);
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(MeetEventBus.DualMeetEvent event) {
        // Only type 257 is handled; event.first is cast to String and must hold one.
        if (event.getType() != 257) {
            return;
        }

        // subscribeCallback takes priority; subscribeListener is used only when no callback is
        // set, and its flag is false unless event.second is a Boolean.
        if (subscribeCallback != null) {
            subscribeCallback.onValue((String) event.first);
        } else if (subscribeListener != null) {
            subscribeListener.onSubscribed((String) event.first, event.second instanceof Boolean ? (Boolean) event.second : false);
        }
    }
}
