package app.config;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import app.board.BoardUtils;
import app.callback.CompletionListener;
import app.core.AppContext;
import app.core.ClientFactory;
import app.location.PlacePickerFragment;
import app.logging.LogLevel;
import app.meet.ResultCallback;
import app.model.Account;
import app.model.UserBinder;
import app.user.BinderMapper;
import app.user.UserProvider;
import com.belrazo.mepsdk.account.AccountController;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.impl.MEPClientDelegateImpl;
import com.belrazo.mepsdk.timeline.TimelineFragment;
import livechat.ClientDelegate;
import sdk.BoolRes;

/**
 * The SDK's entry for the host app: whether a user is signed in (the core client holds a session),
 * the app lock, the domain settings the sign-in screens read, and the host's client delegate (the
 * object the host registers to answer SDK callbacks; callers cast it to the host's delegate class).
 */
public final class AppServices {
    /** Whether new users may create an account from this app. */
    public static boolean isSignUpAllowed() {
        return FeatureFlags.getInstance().isEnabled(FeatureKeys.SIGN_UP_ALLOWED);
    }

    /** Signs the current account out of the service and off this device; another signed-in account goes on. */
    public static void logout(CompletionListener<Void> listener) {
        AccountManager am = AccountManager.getInstance();
        Account signedOut = am.getCurrentAccount();
        if (signedOut != null) {
            am.logout(signedOut, null);
            am.unlinkLocal(signedOut, null);
        }
        for (Account a : am.getAccounts()) {
            if (a != signedOut && !AccountManager.isSessionTimedOut(a)) {
                am.switchAccount(a, null);
                break;
            }
        }
        listener.onCompleted(null);
    }

    /** True once {@link #init(Context)} has run. */
    public static boolean isConfigured;

    private static Context appContext;
    private static Object clientDelegate;
    private static boolean multiDomainEnabled;
    private static boolean domainCheckEnabled;
    private static boolean forgotPasswordFlow;

    private static final AppServices INSTANCE = new AppServices();
    private static PlacePickerFragment.Picker placePicker = PlacePickerFragment.LAST_KNOWN;

    private AppServices() {
    }

    /** The services once configured (init ran); null before. */
    public static AppServices getConfigured() {
        return isConfigured ? INSTANCE : null;
    }

    /** How a place to share is picked (the device's last position unless the host sets one). */
    public PlacePickerFragment.Picker getPlacePicker() {
        return placePicker;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        isConfigured = true;
    }

    public static boolean isAvailable() {
        return isConfigured;
    }

    /** A user is signed in when the core client holds a session key. */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(ClientFactory.getApiClient().getSessionKey());
    }

    public static boolean isUserLoggedIn() {
        return isLoggedIn();
    }

    public static boolean isSessionActive() {
        return isLoggedIn();
    }

    /** False while the app lock is up: no account is signed in, so sign-in's first page (the unlock page) shows. */
    public static boolean isUnlocked() {
        return isLoggedIn();
    }

    /** Several portals (domains) can be signed into, each kept as its own account. */
    public static boolean isMultiDomainEnabled() {
        return multiDomainEnabled;
    }

    /** The portal URL typed on the sign-in screen must be one the app already knows. */
    public static boolean isDomainCheckEnabled() {
        return domainCheckEnabled;
    }

    public static boolean isForgotPasswordFlow() {
        return forgotPasswordFlow;
    }

    public static void setForgotPasswordFlow(boolean value) {
        forgotPasswordFlow = value;
    }

    /** Another account can be added while one is signed in only when multi-domain is on. */
    public static boolean canAddAccount() {
        return multiDomainEnabled && isLoggedIn();
    }

    /**
     * Ends the current account's session on this device only (the service is not told): the core
     * client drops its session and the account is forgotten.
     */
    public static void unlinkLocal(CompletionListener<Void> listener) {
        Account current = AccountManager.getInstance().getCurrentAccount();
        ClientFactory.getApiClient().setSession(null, null, null);
        if (current != null) {
            AccountManager.getInstance().unlinkLocal(current, null);
        }
        if (listener != null) {
            listener.onSuccess(null);
        }
    }

    /** The SDK's client delegate (livechat.ClientDelegate) unless the host registered its own. */
    public static ClientDelegate getClientDelegate() {
        if (clientDelegate == null) {
            clientDelegate = new ClientDelegate();
        }
        return (ClientDelegate) clientDelegate;
    }

    /** The host's delegate, or the SDK's own when no host registered one. */
    private static Object hostDelegate;

    public static Object clientDelegate() {
        if (hostDelegate == null) {
            hostDelegate = new MEPClientDelegateImpl();
        }
        return hostDelegate;
    }

    public static Object get() {
        return getClientDelegate();
    }

    public static Object getDelegate() {
        return getClientDelegate();
    }

    /** The conversations timeline (chats list without its tabs), as a project screen's drawer holds it. */
    public static Fragment createTimelineFragment() {
        return TimelineFragment.newInstance(false, false);
    }

    public static Object getInstance() {
        return getClientDelegate();
    }

    public static Object getClient() {
        return getClientDelegate();
    }

    /** Points the client at a portal before its session connects. */
    public static void setDomainAndUser(String domain, UserProvider user) {
        FeatureFlags.setDomain(domain);
    }

    /** Connects the portal's session with its access token, keeping the account signed in. */
    public static void connect(String accessToken, CompletionListener<Void> listener) {
        AccountController.getInstance().loginWithToken(FeatureFlags.domain(), accessToken,
                new ResultCallback<Account>() {
                    @Override
                    public void onSuccess(Account account) {
                        AccountManager.getInstance().addAccount(account);
                        listener.onSuccess(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        listener.onError(errorCode, message);
                    }
                });
    }

    /** Opens the conversation binderId; extras (may be null) go along to it. */
    public static void launchBinder(String binderId, int flags, Bundle extras) {
        if (!TextUtils.isEmpty(binderId)) {
            new OpenChat(appContext, extras).openBinder(BinderMapper.toBinder(binderId));
        }
    }

    /** Opens the conversation; a feed sequence above 0 goes along for the feed to scroll to. */
    public static void openBinder(String binderId, long feedSequence, Bundle extras) {
        Bundle args = extras != null ? extras : new Bundle();
        if (feedSequence > 0) args.putLong("feed_sequence", feedSequence);
        launchBinder(binderId, 0, args);
    }

    /** Opens the conversation with that id (at feedSequence when above 0). */
    public static void openBinderById(String binderId, long feedSequence, Bundle extras) {
        openBinder(binderId, feedSequence, extras);
    }

    public static Context getContext() {
        return appContext;
    }

    /** Whether adding people to a conversation first checks they are not already in it. */
    public static boolean isMemberCheckEnabled() {
        return appContext != null && appContext.getResources().getBoolean(BoolRes.app_member_check);
    }

    /** How much the app logs: messages below the level are dropped. */
    public static void setLogLevel(LogLevel level) {
        com.belrazo.util.Log.setMinPriority(android.util.Log.VERBOSE + level.ordinal());
    }

    /** The service's base domain (a portal's host unless the user typed another) and its user. */
    public static void setBaseDomain(String domain, UserProvider user) {
        // A portal already chosen (a signed-in account restored at start) keeps its domain.
        if (TextUtils.isEmpty(FeatureFlags.domain())) {
            setDomainAndUser(domain, user);
        }
    }

    /** Points the client at the portal of a meeting a guest joins. */
    public static void setDomain(String domain, UserProvider user) {
        setDomainAndUser(domain, user);
    }

    /**
     * Opens the signed-in user's conversation on that board in the chat screen, then tells the
     * listener (an error when the user is not in it). timestamp is the time the caller wants
     * shown (0 for the latest); the chat screen opens at its latest messages.
     */
    public static void openChat(String boardId, long timestamp, CompletionListener<Void> listener) {
        BoardUtils.fetchBinder(boardId, null, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                Context context = AppContext.getCurrentActivity();
                new OpenChat(context != null ? context : AppContext.getContext(), null)
                        .openBinder(binder);
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (listener != null) {
                    listener.onError3(errorCode, message);
                }
            }
        });
    }

    /** Opens the conversation at one of its feeds (feedSequence 0: at its latest). */
    public static void openFeed(String binderId, long feedSequence, Bundle extras) {
        openBinder(binderId, feedSequence, extras);
    }
}
