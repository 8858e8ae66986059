/*
 * Defines the contract for a person's profile screen: the view callbacks it needs, and an abstract
 * presenter that loads the binders shared with that person and starts calls, meets and chats. The
 * presenter must get its person through attachUser or setUser before attachView, because that step
 * creates the shared-binder fetcher, the session, the relation manager and the binder-list helper
 * that the other methods use. When the profile belongs to someone else, binder-list changes reload
 * the shared binders; session profile events reach the view only when the profile is the user's
 * own. onDestroy releases the fetcher and the helper and removes the listeners it added.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.quicklink.QuickLinkOpener;
import com.belrazo.util.Log;

import app.model.Account2;
import app.model.BinderMember;
import app.model.Room;
import app.model.Team;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;

import flow.FlowItem;

import app.meet.BinderApi;
import app.meet.UserTeamsInteractor;
import app.meet.ResultCallback;
import app.meet.SessionController;
import app.meet.SessionManager;
import app.meet.SharedBinderFetcher;
import app.meet.SharedBinderService;
import app.meet.UserBinderInteractorImpl;

import app.core.AppContext;
import core.BinderUtils;
import app.core.CapabilityState;
import app.core.ChannelManager;

import app.config.AppServices;
import sdk.ClientListeners;

import mvp.UserComparator;

import external.SdkUser;

import livechat.ClientDelegate;

import app.chat.ChatParams;
import com.belrazo.binder.ui.meet.MeetEventBus;
import app.callback.CompletionListener;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.session.MeetResult;
import chat.ChatStarter;
import app.core.ClientFactory;
import app.mvp.BaseView;
import app.mvp.Presenter;
import flows.ActionsState;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public interface UserProfileContract {

    /**
     * Orders the shared binders in loadUsers, which sorts the fetched list in place before showing
     * it.
     */
    Comparator<UserBinder> BINDER_COMPARATOR = UserComparator::compare;

    /**
     * Screens must supply the six abstract callbacks declared here as well as those of BaseView;
     * each default method either forwards to one of them or does nothing.
     */
    interface UserProfileView extends BaseView {

        public void showBinders(List<UserBinder> binders);

        void onSettingsChanged();

        // The screens name these callbacks as below; each old name passes on to its screen name.
        void showUser(User user);

        void showCallError();

        void onRelationDeleted2();

        /**
         * Profile refreshes from session events and from attachView arrive here and are drawn
         * through showUser.
         */
        default void updateProfile(User me) {
            showUser(me);
        }

        void onCallStarted(User user);

        /**
         * Progress and failure for an in-app call reuse the base progress display and
         * showCallError.
         */
        default void showCallStarting() {
            showProgress();
        }

        default void showCallFailed() {
            showCallError();
        }

        /** Calls allowed for this person; a screen without call buttons ignores it. */
        default void setCallEnabled(boolean enabled) {
        }

        /** A meet run by another service; a screen that cannot open one ignores it. */
        default void openServiceType(String serviceType, UserBinder userBinder, User user) {
        }

        default void startThirdPartyMeet(String service_type, UserBinder userBinder, User user) {
            openServiceType(service_type, userBinder, user);
        }

        default void onRelationDeleted() {
            onRelationDeleted2();
        }

        /** The chat with this person was opened. */
        default void onChatSuccess() {
        }

        default void onCallEnded() {
        }

        default void onFlagChanged(boolean enabled) {
        }

        default void onBinderOpened(String id, UserBinder binder, User user) {
        }
    }

    /**
     * Holds one profiled person at a time, together with the direct binder found for them and,
     * between an internal and an external user, the relation between them; the view field is null
     * whenever no screen is attached.
     */
    abstract class UserProfilePresenter implements Presenter<UserProfileView, User>, BinderApi.ListListener {
        /**
         * The person shown on the screen, set by attachUser; most methods read it without a null
         * check, so it must be set first.
         */
        private User userObject;
        private UserBinderInteractorImpl callHelper;
        /**
         * The direct binder with the profiled person, found by resolveUser; canMeetNow and
         * startMeet read it.
         */
        private UserBinder user;
        private SharedBinderService interactor;
        private BinderUtils relationManager;
        private UserProfileView view;
        /**
         * The signed-in user's account, read from the session in attachUser and pushed to the view
         * by attachView and the session listener.
         */
        private Account2 binder;
        private UserRelation userRelation;
        private SessionController session;
        private StateChangeListener stateListener;

        /**
         * Registered only when the profile is the user's own; profile, avatar and presence changes
         * redraw it from the account stored in attachUser.
         */
        private final SessionController.SessionListener sessionListener = new SessionController.SessionListener() {
            @Override
            public void onSessionConnected() {

            }

            @Override
            public void onSessionDisconnected() {

            }

            @Override
            public void onSessionReconnecting() {

            }

            @Override
            public void onSessionExpired() {

            }

            @Override
            public void onSessionKickedOut() {

            }

            @Override
            public void onRoomChanged(Room room) {

            }

            @Override
            public void onProfileUpdated() {
                if (view != null) {
                    view.updateProfile(binder);
                }
            }

            @Override
            public void onAvatarUpdated() {
                if (view != null) {
                    view.updateProfile(binder);
                }
            }

            @Override
            public void onPresenceUpdated() {
                if (view != null) {
                    view.updateProfile(binder);
                }
            }
        };

        /**
         * Subscribed in resolveUser only when a relation was found; when that relation is deleted,
         * the view is told so the screen can react.
         */
        private final BinderUtils.MembershipListener relationListener = new BinderUtils.MembershipListener() {
            @Override
            public void onRelationUpdated(UserRelation relation) {

            }

            @Override
            public void onRelationDeleted(UserRelation relation) {
                Log.i("UserProfile", "onRelationDeleted(), userRelation: {}", relation == null ? "" : relation.toString());
                if (view != null) {
                    view.onRelationDeleted();
                }
            }
        };

        /**
         * Finds the direct binder with the profiled person. When exactly one of the two users is
         * external, it first looks up their relation; if there is one, it takes the direct binder
         * for it and subscribes to relation changes. For example, an internal user viewing an
         * external one with a stored relation gets that binder, while two internal users go
         * straight to getDirectBinder, which also runs whenever the first lookup leaves the binder
         * null.
         */
        private void resolveUser() {
            User binder = session.getConfig();
            ChannelManager binders = AppContext.get().getChannelManager();

            if (binder.isExternalUser() != userObject.isExternalUser()) {
                userRelation = AppContext.get().getRelationDirectory().getRelation(userObject.getUserId());
                if (userRelation != null) {
                    user = binders.findDirectBinder(userObject.getUserId());
                    relationManager.subscribe(userRelation, relationListener);
                }
            }

            if (user == null) {
                user = binders.getDirectBinder(userObject.getUserId());
            }
        }

        /**
         * Scans every member of each changed binder and reloads the shared binders at the first
         * member whose id matches the profiled person. The early return keeps it to one reload per
         * call, and an empty list or no match does nothing.
         */
        private void checkUserInBinders(List<UserBinder> binders) {
            for (UserBinder binder : binders) {
                for (BinderMember member : binder.getMembers()) {
                    if (member.getUserId().equals(userObject.getUserId())) {
                        loadUsers();
                        return;
                    }
                }
            }
        }

        /**
         * Internal users can always call, and no request is made for them. Other users may call
         * only when the team fetch returns at least one team, and a failed fetch disables the
         * call.
         */
        private void updateCallAvailability() {
            final Account2 binder = SessionManager.getSessionController().getConfig();
            if (binder.isInternalUser()) {
                if (view != null) {
                    view.setCallEnabled(true);
                }
                return;
            }

            new UserTeamsInteractor().fetchTeams(new ResultCallback<Collection<Team>>() {
                @Override
                public void onCompleted(Collection<Team> teams) {
                    if (view != null) {
                        // Enable the call when the current user is in some teams.
                        view.setCallEnabled(teams != null && teams.size() > 0);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.setCallEnabled(false);
                    }
                }
            });
        }

        /**
         * True whenever a direct binder is known. Otherwise it is false if the meet capability is
         * off or the person is unavailable, and true in the remaining case: with no binder, meets
         * on and an available person, the result is true.
         */
        public boolean canMeetNow() {
            if (user != null) {
                return true;
            } else {
                if (!AppContext.get().getCapabilityState().isMeetEnabled() || userObject.isUnavailable()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Sets up, in order, what the other methods use: the shared-binder fetcher, the session,
         * the relation manager, and a binder-list helper that reports to this presenter and starts
         * listing active binders. The session listener is added only for the user's own profile;
         * then the direct binder is resolved, the account stored and the capability listener
         * registered.
         */
        public void attachUser(User user) {
            userObject = user;

            interactor = new SharedBinderFetcher();
            interactor.initialize(ClientFactory.getClient(), userObject);

            session = SessionManager.getSessionController();
            relationManager = AppContext.get().getBinderUtils();
            callHelper = new UserBinderInteractorImpl();
            callHelper.setBinderListener(this);
            callHelper.listActiveBinders(true, null);

            if (user.isMyself()) {
                session.addListener(sessionListener);
            }

            resolveUser();

            binder = session.getConfig();
            stateListener = new StateChangeListener();
            final CapabilityState state = AppContext.get().getCapabilityState();
            state.addListener(stateListener);
        }

        public void setUser(User user) {
            attachUser(user);
        }

        /** True when the host app takes the call or meet click itself, so this screen starts nothing. */
        public boolean isEnableForm() {
            return handleCallClick();
        }

        /** Fetches a token that signs the user in at the quick link's address. */
        public void fetchJwt(ActionsState link, CompletionListener<String> callback) {
            // The response comes straight back from send, so the callback fires before fetchJwt
            // returns, on the calling thread; on success it gets the "jwt" string from the
            // response data.
            ApiRequest req = new ApiRequest("GET_USER_JWT");
            req.addParam("url", link.getUrl());
            ApiResponse resp = ClientFactory.getApiClient().send(req, null);
            if (resp.isSuccess()) {
                callback.onSuccess(resp.getData().getString("jwt"));
            } else {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }

        /**
         * A host call listener takes precedence and is used only when a person is set; otherwise a
         * host meeting listener is tried. Either one receives the person wrapped as an SdkUser,
         * and a true result means the host has taken over the click.
         */
        public boolean handleCallClick() {
            final ClientDelegate services = (ClientDelegate) AppServices.getInstance();
            final ClientListeners.CallListener callListener = services.getCallListener();
            if (callListener != null && userObject != null) {
                Log.i("UserProfile", "Click call button: notify callback");
                callListener.onCallClicked(null, new SdkUser(userObject));
                return true;
            }
            final ClientListeners.MeetingListener listener = services.getMeetingListener();
            if (listener != null) {
                Log.i("UserProfile", "notifyCallButtonClicked: didTapMeetNow");
                listener.onMeetNowClicked(null, new SdkUser(userObject));
                return true;
            }

            return false;
        }

        public void attachView(UserProfileView view) {
            this.view = view;
            // detachView removes the session listener, so it is added again here; removing it
            // first keeps it from being registered twice when attachUser has already added it.
            if (userObject.isMyself()) {
                session.removeListener(sessionListener);
                session.addListener(sessionListener);
            }
            // Call availability is recomputed on every attach, and the profile is drawn at once
            // from the stored account.
            updateCallAvailability();
            view.updateProfile(binder);
        }

        public void loadUsers() {
            // The fetcher exists only between attachUser and onDestroy, and calling this method
            // outside that window throws.
            if (interactor == null) {
                throw new IllegalStateException("mInteractor must not be null");
            }

            interactor.fetchSharedBinders2(new ResultCallback<List<UserBinder>>() {
                @Override
                public void onCompleted(List<UserBinder> list) {
                    Log.i("UserProfile", "onCompleted()");
                    // The list is sorted in place before it reaches the view; on failure the view
                    // gets null instead of a list, so showBinders has to accept null.
                    Collections.sort(list, BINDER_COMPARATOR);
                    if (view != null) {
                        view.showBinders(list);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.w("UserProfile", "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.showBinders(null);
                    }
                }
            });
        }

        @Override
        public void onBindersChanged(List<UserBinder> userBinders) {
            // For someone else's profile, a change reloads the shared binders only if that person
            // is a member of one of the changed binders, while an update always reloads them.
            if (!userObject.isMyself()) {
                checkUserInBinders(userBinders);
            }
        }

        public void onDestroy() {
            // The fetcher is set to null after release, so a later loadUsers throws instead of
            // using it; the helper is likewise disconnected and set to null.
            if (interactor != null) {
                interactor.release();
                interactor = null;
            }

            if (userObject.isMyself()) {
                session.removeListener(sessionListener);
            }
            if (userRelation != null) {
                relationManager.unsubscribe(userRelation, relationListener);
            }
            if (callHelper != null) {
                callHelper.disconnect();
                callHelper = null;
            }

            final CapabilityState state = AppContext.get().getCapabilityState();
            state.removeListener(stateListener);
        }

        @Override
        public void detachView() {
            // Only the own-profile session listener is removed here; the relation and capability
            // listeners stay until onDestroy and skip the view while it is null.
            if (userObject.isMyself()) {
                session.removeListener(sessionListener);
            }
            this.view = null;
        }

        @Override
        public void onBindersUpdated(List<UserBinder> userBinders) {
            if (!userObject.isMyself()) {
                loadUsers();
            }
        }

        @Override
        public void onBinderListRemoved(List<UserBinder> userBinders) {
        }

        /**
         * Resolves the direct binder again before starting, then reads meet_service_type from the
         * server config, falling back to "SERVICE_DEFAULT" when it is missing. That value starts
         * an in-app audio call; any other value is handed to the view as a third-party meet, along
         * with the binder and the person.
         */
        public void startMeet(final String service_type) {
            if (userObject == null) {
                Log.w("UserProfile", "startMeet: mUserObject is null!");
                return;
            }

            resolveUser();
            final String meetServiceType = AppContext.get().getSettings().getServerConfig().optString("meet_service_type", "SERVICE_DEFAULT");
            Log.d("UserProfile", "doStartAudioCall: meetServiceType={}", meetServiceType);

            if ("SERVICE_DEFAULT".equals(meetServiceType)) {
                // Start Audio now
                if (view != null) {
                    view.showCallStarting();
                }
                final CapabilityState state = AppContext.get().getCapabilityState();
                final ChatParams.ChatOptions options = new ChatParams.ChatOptions();
                // The call options carry the current call mode, the direct binder (null when none
                // was found) and the result of isSupportedByServer, which always returns false.
                options.callMode = state.getCallMode();
                options.binder = user;
                options.enabled = isSupportedByServer();

                final LiveMeetManager manager = LiveMeetManager.getInstance();
                manager.startAudioCall(service_type, new SdkUser(userObject),
                        options, new CompletionListener<MeetResult>() {
                            @Override
                            public void onCompleted(MeetResult result) {
                                // The meet result is posted on the event bus before the view is
                                // told, whether or not a view is attached.
                                MeetEventBus.getInstance().post(result);
                                if (view != null) {
                                    view.onCallStarted(userObject);
                                    view.hideProgress();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                if (view != null) {
                                    view.showCallFailed();
                                    view.hideProgress();
                                }
                            }
                        });
            } else {
                // Call 3rd-meet service
                if (view != null) {
                    view.startThirdPartyMeet(meetServiceType, user, userObject);
                }
            }
        }

        private boolean isSupportedByServer() {
            return false;
        }

        /**
         * Chat needs both the chat capability and an available person; if either check fails, the
         * result is false.
         */
        public boolean canChat() {
            final CapabilityState state = AppContext.get().getCapabilityState();
            return state.isChatEnabled() && !userObject.isUnavailable();
        }

        /**
         * Shows progress, then starts a chat through the relation when resolveUser found one, or
         * through the person otherwise. On success the progress is hidden, the binder at the
         * returned link is opened and the view is told; on error only the progress is hidden.
         */
        public void startChat(boolean isDirectConversation) {
            Log.d("UserProfile", "startChat: isDirectConversation={}", isDirectConversation);
            if (view != null) {
                view.showProgress();
            }
            final ChatStarter starter = new ChatStarter(isDirectConversation, new CompletionListener<String>() {
                @Override
                public void onCompleted(String linkUrl) {
                    if (view != null) {
                        view.hideProgress();
                    }
                    AppServices.openBinder(linkUrl, 0L, null);
                    if (view != null) {
                        view.onChatSuccess();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
            if (userRelation != null) {
                starter.start(userRelation);
            } else {
                starter.start(userObject);
            }
        }

        /**
         * The opener is chosen from the item itself, and the callback is passed on unchanged.
         */
        public void openChatWith(FlowItem item, CompletionListener<String> callback) {
            final QuickLinkOpener opener = QuickLinkOpener.forItem(item);
            opener.open(item, callback);
        }

        /**
         * Any capability change asks the view to refresh its settings while one is attached.
         */
        private class StateChangeListener implements CapabilityState.Listener {

            @Override
            public void onUpdated() {
                if (view != null) {
                    view.onSettingsChanged();
                }
            }
        }
    }
}
