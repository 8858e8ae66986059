/*
 * Drives the signed-in user's own profile screen: it pushes the account, a QR code built from a
 * session tag, quotas, subscription and feed items, and call status into a ProfileView, and it
 * runs logout. The expected call order is constructor, initialize, onViewCreated, loadData, then
 * detachView and onDestroy. The constructor registers the session listener, initialize registers
 * the feed and capability listeners, onViewCreated attaches the view and registers the tag and
 * quota listeners, and onDestroy removes them all. Every asynchronous callback checks the view
 * field when it fires, so nothing is drawn after detachView. Meet-status and call-log work goes to
 * two child presenters whose callbacks come back through this class.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.model.Account2;
import model.AccountInfo;
import app.model.Feed;
import app.model.Room;
import app.model.UserBinder;

import app.config.AppServices;
import app.config.FeatureFlags;
import app.config.FeatureKeys;

import interactor.QuotaInteractor;
import app.meet.ResultCallback;
import app.meet.SessionController;
import app.meet.SessionManager;
import app.meet.StoredValue;

import app.util.FeedUtils;

import flow.FlowItem;

import app.core.AppContext;
import app.core.CapabilityState;
import core.EntityListener;
import app.core.FeedManager;
import core.QuotaManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mvp.ProfileHeaderPresenter;
import mvp.ProfilePresenter;
import mvp.ProfileView;

import app.mvp.BaseView;

import lifecycle.ActivityCallback;
import util.ActivityTracker;

import app.callback.CompletionListener;
import mode.AppMode;
import com.belrazo.binder.ui.util.FileUtils;
import dynamic.DynamicModules;
import qrcode.QrCodeGenerator;
import qrmodule.QrCodeModule;
import feature.FeatureManager;
import meetstatus.MeetStatusCallback;
import meetstatus.MeetStatusPresenter;
import calllog.CallLogCallback;
import calllog.CallLogPresenter;

/**
 * Implements the tag listener so that creating, updating or deleting any session tag re-runs the
 * QR code lookup. The meet-status and call-log callbacks let the child presenters forward call
 * duration and call type to the view.
 */
class MyProfilePresenter implements app.clientgroup.ProfilePresenter, MeetStatusCallback, CallLogCallback, SessionController.TagListener {
    /**
     * Set by onViewCreated and cleared by detachView; null means no screen is attached, and the
     * callbacks check it before use.
     */
    private ProfileView view;
    private BinderFeedListener binderFeedListener;
    private CapabilityListener capabilityListener;
    /**
     * Bound to the main looper, so work posted here runs on the main thread whichever thread
     * posted it; logout uses it to run logoutForM0 after a meeting ends.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only profile, avatar and presence changes matter here, and each one redraws the profile from
     * currentUser; connection-state and room events are ignored.
     */
    private final SessionController.SessionListener sessionListener = new SessionController.SessionListener() {
        @Override
        public void onProfileUpdated() {
            if (view != null) {
                view.showMyProfile(currentUser);
            }
        }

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
        public void onRoomChanged(Room roomBinder) {
        }

        @Override
        public void onAvatarUpdated() {
            if (view != null) {
                view.showMyProfile(currentUser);
            }
        }

        @Override
        public void onPresenceUpdated() {
            if (view != null) {
                view.showMyProfile(currentUser);
            }
        }
    };

    /**
     * Lists subscription items from the server and merges in the local ones. The local items are
     * read before the request, so the same snapshot serves both the success path and the failure
     * path.
     */
    private void fetchSubscriptionFeeds() {
        List<FlowItem> localItems = FeedUtils.getLocalItems(0xFF);

        FeedUtils.fetchSubscriptionItems(new ResultCallback<List<FlowItem>>() {
            @Override
            public void onCompleted(List<FlowItem> list) {
                Log.i("MyProfile", "fetchSubscriptionFeeds: success");
                // The local items go after the fetched ones: 3 fetched items plus 2 local items
                // reach the view as 5, with the fetched ones first. A null result is passed to the
                // view as null, with nothing appended.
                if (list != null) {
                    list.addAll(localItems);
                }
                if (view != null) {
                    view.setSubscriptionItems(list);
                }
            }

            @Override
            public void onError(int erroCode, String message) {
                Log.e("MyProfile", "fetchSubscriptionFeeds: errorCode={}, message={}", erroCode, message);
                if (view != null) {
                    // On failure the screen still gets the local items on their own, so a network
                    // error does not leave it without them.
                    view.setSubscriptionItems(localItems);
                }
            }
        });
    }

    /**
     * Taken from the application context once; onViewCreated registers quotaListener on it and
     * onDestroy removes it.
     */
    private final QuotaManager quotaManager = AppContext.get().getQuotaManager();
    /**
     * Pushes quota changes that arrive after the first fetch in onViewCreated; like that fetch, it
     * does nothing while no view is attached.
     */
    private final QuotaManager.QuotaListener quotaListener = new QuotaManager.QuotaListener() {
        @Override
        public void onQuotasUpdated(QuotaInteractor.Quotas quotas) {
            if (view != null) {
                view.showQuotas(quotas, session.getConfig());
            }
        }
    };

    /**
     * Logs out through the account manager and moves the app to another account when the manager
     * reports one. The account switch and the cache clearing only happen while a view is attached,
     * because both sit inside the view check.
     */
    private void logoutForM0() {
        Log.d("MyProfile", "logoutForM0: ");

        AccountManager.getInstance().logout(new AccountManager.LogoutListener() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onLogoutCompleted(AccountInfo client) {
                if (view != null) {
                    view.onLoggedOut();
                    view.hideProgress();
                    // Runs on whichever activity is on top: the cache folder is emptied before the
                    // switch to the client handed to this callback.
                    ActivityTracker.getInstance().runOnTopActivity(new ActivityCallback() {
                        @Override
                        public void onActivity(Activity activity) {
                            // Clear the cache folder.
                            FileUtils.clearDirectory(activity.getCacheDir());

                            AccountManager.getInstance().switchTo(activity, client);
                        }
                    });
                }
            }

            @Override
            public void onAccountSwitched(AccountInfo oldClient, AccountInfo newClient) {
                if (view != null) {
                    view.onLoggedOut();
                    view.hideProgress();

                    view.onAccountSwitched();

                    // When the manager reports a switch, the view is told both that the user
                    // logged out and that the account changed, and the top activity is switched to
                    // oldClient, not newClient.
                    ActivityTracker.getInstance().runOnTopActivity(new ActivityCallback() {
                        @Override
                        public void onActivity(Activity activity) {
                            AccountManager.getInstance().switchTo(activity, oldClient);
                        }
                    });
                }
            }

            @Override
            public void onAccountRemoved(AccountInfo client) {
            }
        });
    }

    /**
     * Field initializers run top to bottom before the constructor body, so session is set before
     * currentUser reads its config and before the constructor adds sessionListener.
     */
    private final SessionController session = SessionManager.getSessionController();
    /**
     * Read once and never replaced; every later profile redraw and the quota fetch use this same
     * object.
     */
    private final Account2 currentUser = session.getConfig();
    private final ProfileHeaderPresenter headerPresenter = new ProfileHeaderPresenter(currentUser);
    private final MeetStatusPresenter meetStatusPresenter = new MeetStatusPresenter();
    private final CallLogPresenter callLogPresenter = new CallLogPresenter();

    /**
     * Registration happens at construction, before any view exists; the view check in
     * sessionListener covers the time until onViewCreated.
     */
    MyProfilePresenter() {
        session.addListener(sessionListener);
    }

    // Shows the QR code of the "qrcode_url" tag, installing the scanner module first if it is missing.
    private void updateQrCode() {
        // Takes the first tag whose name is exactly "qrcode_url"; any later tag with the same name
        // is ignored.
        StoredValue qrCodeTag = null;
        for (StoredValue tag : SessionManager.getSessionController().getTags()) {
            if ("qrcode_url".equals(tag.getName())) {
                qrCodeTag = tag;
                break;
            }
        }
        if (qrCodeTag != null) {
            // When the generator module is not loaded yet and an installer exists, the method asks
            // for the module and returns. The install listener calls updateQrCode again once the
            // state reaches INSTALLED; other states are only logged.
            QrCodeGenerator generator = (QrCodeGenerator) DynamicModules.getModule(QrCodeModule.class);
            if (DynamicModules.getInstaller() != null && generator == null) {
                DynamicModules.getInstaller().requestInstall("QRScanner", new DynamicModules.InstallListener() {
                    @Override
                    public void onInstallStateUpdated(DynamicModules.InstallState state) {
                        Log.i("MyProfile", "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
                        if (state == DynamicModules.InstallState.INSTALLED) {
                            updateQrCode();
                        }
                    }
                });
                return;
            }
            // The field is copied to a local so the null check and the call use the same
            // reference.
            ProfileView view = this.view;
            if (view != null) {
                view.showQrCode(generator.generate(qrCodeTag.getValue(), 600), true);
            }
        } else {
            // With no matching tag, the QR code is hidden by passing null and false.
            ProfileView view = this.view;
            if (view != null) {
                view.showQrCode(null, false);
            }
        }
    }

    @Override
    public Account2 getCurrentUser() {
        return currentUser;
    }

    @Override
    public void onTagCreated(StoredValue feItem) {
        updateQrCode();
    }

    @Override
    public void onTagUpdated(StoredValue feItem) {
        updateQrCode();
    }

    @Override
    public void onTagDeleted(StoredValue feItem) {
        updateQrCode();
    }

    @Override
    public void onDestroy() {
        session.removeListener(sessionListener);
        // Undoes each registration made by the constructor, initialize and onViewCreated, and
        // tears down the header presenter and both child presenters.
        SessionManager.getSessionController().removeTagListener(this);
        headerPresenter.onDestroy();
        AppContext.get().getFeedManager().removeBinderListener(binderFeedListener);
        AppContext.get().getFeedManager().removeFeedListener(binderFeedListener);
        AppContext.get().getCapabilityState().removeListener(capabilityListener);

        meetStatusPresenter.onDestroy();
        callLogPresenter.onDestroy();

        quotaManager.removeQuotaListener(quotaListener);
    }

    @Override
    public void detachView() {
        // Only the view references are dropped; the listeners stay registered until onDestroy, and
        // their callbacks skip the view while it is null.
        view = null;
        headerPresenter.detachView();
        meetStatusPresenter.detachView();
        callLogPresenter.detachView();
    }

    @Override
    public void logout() {
        // Progress is shown through the BaseView type, and every outcome below hides it again if a
        // view is still attached.
        BaseView progress = view;
        if (progress != null) {
            progress.showProgress();
        }

        // In this mode an in-progress meeting is ended first. logoutForM0 runs whether ending the
        // meeting succeeds or fails, and it is posted through the main-thread handler.
        if (AppMode.isM0())  {
            if (LiveMeetManager.hasInProgressMeeting()) {
                Log.i("MyProfile", "logout: exists in-progress meeting, will end it.");
                LiveMeetManager.getInstance().endMeet(new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void unused) {
                        handler.post(()->logoutForM0());
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        handler.post(()->logoutForM0());
                    }
                });
            } else {
                Log.i("MyProfile", "logout: log out directly.");
                logoutForM0();
            }
        } else {
            // Outside that mode the app-level logout is used; on error only the progress is
            // hidden, so the screen stays as it was.
            AppServices.logout(new CompletionListener<Void>() {
                @Override
                public void onCompleted(Void unused) {
                    if (view != null) {
                        view.onLoggedOut();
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
    }

    /**
     * Forwarded from the child presenters, which loadData initializes with this presenter as their
     * callback.
     */
    @Override
    public void onCallDurationChanged(int durationInSeconds) {
        ProfileView view = this.view;
        if (view != null) {
            view.updateCallDuration(durationInSeconds);
        }
    }

    @Override
    public void onCallTypeChanged(int call_type) {
        ProfileView view = this.view;
        if (view != null) {
            view.updateCallType(call_type);
        }
    }

    @Override
    public void initialize(Void param) {
        // The two listener objects are created here rather than at construction, so both fields
        // stay null until initialize runs.
        headerPresenter.setup(param);
        binderFeedListener = new BinderFeedListener();
        // One object is registered as both the binder listener and the feed listener, so it
        // receives binder events and feed events alike.
        AppContext.get().getFeedManager().addBinderListener(binderFeedListener);
        AppContext.get().getFeedManager().addFeedListener(binderFeedListener);

        capabilityListener = new CapabilityListener();
        AppContext.get().getCapabilityState().addListener(capabilityListener);
    }

    @Override
    public void onViewCreated(ProfileView view) {
        this.view = view;
        // The profile is drawn at once from currentUser and the QR code is resolved next. Only
        // afterwards is the tag listener added, so later tag changes redraw the code.
        view.showMyProfile(currentUser);
        updateQrCode();
        SessionManager.getSessionController().addTagListener(this);

        // Quotas are fetched and watched only when the quota feature flag is on. A failed fetch
        // leaves the quota area untouched, and the listener added right after it handles later
        // updates.
        if (FeatureFlags.isQuotaEnabled()) {
            quotaManager.fetchQuotas(currentUser, new ResultCallback<QuotaInteractor.Quotas>() {
                @Override
                public void onCompleted(QuotaInteractor.Quotas quotas) {
                    if (MyProfilePresenter.this.view != null) {
                        MyProfilePresenter.this.view.showQuotas(quotas, currentUser);
                    }
                }

                @Override
                public void onError(int i, String s) {

                }
            });
            quotaManager.addQuotaListener(quotaListener);
        }
    }

    @Override
    public void loadData() {
        // Starts the subscription fetch and hands the view to the header presenter. The
        // meet-status and call-log presenters get this presenter as their callback and a null
        // view, so their results reach the screen only through the callbacks above.
        fetchSubscriptionFeeds();
        headerPresenter.onViewCreated(view);
        meetStatusPresenter.initialize(this);
        meetStatusPresenter.onViewCreated(null);
        callLogPresenter.initialize(this);
        callLogPresenter.onViewCreated(null);
    }

    @Override
    public boolean isCallLogEnabled() {
        // Both the capability setting and the CALL_LOG feature must allow it; if either one is
        // off, the result is false.
        return AppContext.get().getCapabilityState().isCallLogAllowed() && FeatureManager.getInstance().isEnabled(FeatureKeys.CALL_LOG);
    }

    /**
     * Turns binder and feed events into view updates. Created binders are fetched one by one and
     * their items added, updated binders go to updateBinders as they are, received feeds update
     * existing flow items, and subscribed feeds add new ones.
     */
    private class BinderFeedListener implements EntityListener<UserBinder>, FeedManager.FeedListener {
        @Override
        public void onCreated(Collection<UserBinder> binders) {
            if (binders != null) {
                for (UserBinder binder : binders) {
                    // Each created binder gets its own fetch, so the view may receive several
                    // addFlowItems calls in whatever order they complete; a failed fetch adds
                    // nothing.
                    FeedUtils.fetchFlowItems(binder, new ResultCallback<List<FlowItem>>() {

                        @Override
                        public void onCompleted(List<FlowItem> list) {
                            if (view != null) {
                                view.addFlowItems(list);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                        }
                    });
                }
            }
        }

        @Override
        public void onDeleted(Collection<UserBinder> binders) {
        }

        @Override
        public void onUpdated(Collection<UserBinder> binders) {
            if (view != null) {
                view.updateBinders(binders);
            }
        }

        @Override
        public void onPendingFeeds(List<Feed> pendingFeeds) {
            if (view != null) {
                view.setPendingFeeds(pendingFeeds);
            }
        }

        @Override
        public void onFeedsReceived(List<Feed> receivedFeeds) {
            // Null lists and feeds with no flow items are skipped, but an empty feed list still
            // calls updateFlowItems with an empty list.
            if (receivedFeeds != null) {
                List<FlowItem> feedBinders = new ArrayList<>();
                for (Feed feed : receivedFeeds) {
                    List<FlowItem> binders = FeedUtils.getFlowItems(feed);
                    if (binders != null && !binders.isEmpty()) {
                        feedBinders.addAll(binders);
                    }
                }
                if (view != null) {
                    view.updateFlowItems(feedBinders);
                }
            }
        }

        @Override
        public void onFeedsSubscribed(List<Feed> subscribedFeeds) {
            if (subscribedFeeds != null) {
                List<FlowItem> feedBinders = new ArrayList<>();
                for (Feed feed : subscribedFeeds) {
                    List<FlowItem> binders = FeedUtils.getFlowItems(feed);
                    // Unlike received feeds, subscribed ones are normalized before they are
                    // collected, and the result is added rather than updated.
                    FeedUtils.normalize(binders);
                    if (binders != null && !binders.isEmpty()) {
                        feedBinders.addAll(binders);
                    }
                }
                if (view != null) {
                    view.addFlowItems(feedBinders);
                }
            }
        }
    }

    /**
     * Any capability change re-fetches the subscription items, merged with the local ones as in
     * fetchSubscriptionFeeds.
     */
    private class CapabilityListener implements CapabilityState.Listener {

        @Override
        public void onUpdated() {
            fetchSubscriptionFeeds();
        }
    }

}
