package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.config.FeatureFlags;
import app.config.StringRes;
import app.core.ClientFactory;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.Account;
import app.model.Group2;
import app.protocol.ApiRequest;
import config.AnnotationConfig;
import model.AccountInfo;

/**
 * The accounts signed in on this device, one per portal domain, and which of them is current.
 * Also keeps when each account's session times out (M0 session expiry): a domain's deadline is set
 * at sign-in from {@link #sessionTimeoutInterval} and cleared when the expiry has been handled.
 */
public final class AccountManager {
    /** Session length in milliseconds for accounts whose session expires (0: never). */
    public static long sessionTimeoutInterval;

    private static final Map<String, Long> SESSION_TIMEOUTS = new HashMap<>();
    private static final AccountManager INSTANCE = new AccountManager();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private Account current;
    private boolean switchPending;
    private Account deleting;
    private LogoutHandler logoutHandler;
    private Runnable notificationDismissListener;
    /** Set when this device asked for a sign-out; a sign-out without it came from the service. */
    private boolean logoutRequested;
    private boolean switchAllowed = true;

    /** Told the domain of an account that logged out, so its notifications are cleared. */
    public interface LogoutHandler {
        void onLoggedOut(String domain);
    }

    public interface SwitchCallback {
        void onError(int errorCode, String errorMessage);

        void onLoggedOut(Account account);

        void onAccountRemoved(Account account);

        void onSwitched(Account previous, Account current);
    }

    public interface AccountStateListener {
        void onError(int errorCode, String errorMessage);

        void onSwitched(Account previous, Account current, List<Account> accounts);

        /** The current account's session ended and no other account is left to go on with. */
        default void onLoggedOut(Account account, List<Account> accounts) {
            onError(401, "logged out");
        }

        /** The current account is no longer kept on this device. */
        default void onDeleted(Account account, List<Account> accounts) {
            onError(404, "account deleted");
        }
    }

    private AccountManager() {
    }

    /** What the signed-in account may do on pages (annotate, edit, use the camera): its org's settings. */
    public AnnotationConfig getConfig() {
        AnnotationConfig config = new AnnotationConfig();
        config.setEditEnabled(SessionManager.getInstance().getSettings().isAnnotationEnabled());
        return config;
    }

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    /** The signed-in user's org settings. */
    public Group2 getAccountSettings() {
        return SessionManager.getInstance().getOrg();
    }

    // ---- session expiry ----

    public static void setSessionTimeout(String domain, long deadline) {
        synchronized (SESSION_TIMEOUTS) {
            SESSION_TIMEOUTS.put(domain, deadline);
        }
    }

    public static void clearSessionTimeout(String domain) {
        synchronized (SESSION_TIMEOUTS) {
            SESSION_TIMEOUTS.remove(domain);
        }
    }

    /** The time (ms since epoch) the account's session times out, 0 when it has no deadline. */
    public static long getSessionTimeout(Account a) {
        synchronized (SESSION_TIMEOUTS) {
            Long deadline = a == null ? null : SESSION_TIMEOUTS.get(a.getDomain());
            return deadline == null ? 0L : deadline;
        }
    }

    public static boolean isSessionTimedOut(Account a) {
        long deadline = getSessionTimeout(a);
        return deadline > 0 && System.currentTimeMillis() >= deadline;
    }

    /** Whether the account of the domain is known here and its session has not timed out. */
    public static boolean isAccountValid(String domain) {
        Account a = INSTANCE.getAccount(domain);
        return a != null && !isSessionTimedOut(a);
    }

    // ---- accounts ----

    /** Keeps a signed-in account (replacing the one of the same domain) and makes it current. */
    public synchronized void addAccount(Account account) {
        accounts.put(key(account.getDomain()), account);
        current = account;
        FeatureFlags.setDomain(account.getDomain());
        logoutRequested = false;
        switchAllowed = true;
        // Multi-domain builds set sessionTimeoutInterval; single-session ones FeatureFlags' interval.
        long interval = sessionTimeoutInterval > 0 ? sessionTimeoutInterval : FeatureFlags.sessionExpiredInterval;
        if (interval > 0) {
            setSessionTimeout(account.getDomain(), System.currentTimeMillis() + interval);
        }
    }

    public synchronized List<Account> getAccounts() {
        return new ArrayList<>(accounts.values());
    }

    /** The account menu's badge: how many of the other accounts have timed out and need a new sign-in. */
    public void fetchBadgeCount(ResultCallback<Integer> callback) {
        int count = 0;
        for (Account account : getAccounts()) {
            if (account != getCurrentAccount() && isSessionTimedOut(account)) {
                count++;
            }
        }
        callback.onSuccess(count);
    }

    public synchronized Account getAccount(String domain) {
        return TextUtils.isEmpty(domain) ? null : accounts.get(key(domain));
    }

    /** Reads the kept account of the portal again; null to the callback when none is kept. */
    public void refreshAccount(String domain, ResultCallback<Account> callback) {
        callback.onSuccess(getAccount(domain));
    }

    public Account findAccount(String domain) {
        return getAccount(domain);
    }

    public Account getAccountByDomain(String domain) {
        return getAccount(domain);
    }

    /** The account whose domain is the host of a link. */
    public Account getAccountByHost(String host) {
        return getAccount(host);
    }

    /** The signed-in user's session (their org through getOrg). */
    public SessionManager getCurrentUser() {
        return SessionManager.getInstance();
    }

    public synchronized Account getCurrentAccount() {
        return current;
    }

    /** Whether the user asked to switch accounts and the switch's outcome is still to be shown. */
    public synchronized boolean hasPendingSwitch() {
        return switchPending;
    }

    public synchronized void setSwitchPending(boolean pending) {
        switchPending = pending;
    }

    /** The current account is being deleted (true) or no longer (false). */
    public synchronized void setDeletingAccount(boolean deletingCurrent) {
        deleting = deletingCurrent ? current : null;
    }

    public synchronized void setDeletingAccount(Account account) {
        deleting = account;
    }

    public void setLogoutHandler(LogoutHandler handler) {
        logoutHandler = handler;
    }

    public void setNotificationDismissListener(Runnable listener) {
        notificationDismissListener = listener;
    }

    /**
     * Makes the account current: the service domain moves to it. An account whose session has
     * timed out is reported logged out instead.
     */
    public void switchAccount(Account account, SwitchCallback callback) {
        Account previous;
        synchronized (this) {
            if (!switchAllowed) {
                if (callback != null) {
                    callback.onError(403, "account switching is blocked");
                }
                return;
            }
            if (account == null || getAccount(account.getDomain()) == null) {
                if (callback != null) {
                    callback.onAccountRemoved(account);
                }
                return;
            }
            if (isSessionTimedOut(account)) {
                if (callback != null) {
                    callback.onLoggedOut(account);
                }
                return;
            }
            previous = current;
            current = account;
            FeatureFlags.setDomain(account.getDomain());
            // the core client goes on in the account's own session
            ClientFactory.getApiClient().setSession(account.getUserId(), account.getSessionToken(), account.getString("group_id"));
        }
        if (notificationDismissListener != null) {
            notificationDismissListener.run();
        }
        if (callback != null) {
            callback.onSwitched(previous, account);
        }
    }

    /**
     * Checks every account: timed-out ones are logged out; when the current one is among them the
     * first still valid account becomes current and the listener is told.
     */
    public void checkAccountStates(AccountStateListener listener, List<Account> accountList) {
        List<Account> all = accountList != null ? accountList : getAccounts();
        Account previous = getCurrentAccount();
        List<Account> valid = new ArrayList<>();
        for (Account a : all) {
            if (isSessionTimedOut(a)) {
                logout(a, null);
            } else {
                valid.add(a);
            }
        }
        if (listener == null) {
            return;
        }
        if (previous != null && getAccount(previous.getDomain()) == null) {
            listener.onDeleted(previous, valid);
            return;
        }
        if (previous != null && isSessionTimedOut(previous) && valid.isEmpty()) {
            listener.onLoggedOut(previous, valid);
            return;
        }
        if (previous != null && isSessionTimedOut(previous) && !valid.isEmpty()) {
            synchronized (this) {
                current = valid.get(0);
            }
            FeatureFlags.setDomain(current.getDomain());
            listener.onSwitched(previous, current, valid);
        }
    }

    /** Signs the account out: the current one also ends the core client's session. */
    public void logout(Account account, SwitchCallback callback) {
        if (account == null) {
            return;
        }
        boolean wasCurrent;
        synchronized (this) {
            wasCurrent = current == account;
            if (wasCurrent) {
                current = null;
                logoutRequested = true;
            }
        }
        if (wasCurrent) {
            ClientFactory.getApiClient().send(new ApiRequest("LOGOUT"), null);
        }
        if (logoutHandler != null) {
            logoutHandler.onLoggedOut(account.getDomain());
        }
        if (callback != null) {
            callback.onLoggedOut(account);
        }
    }

    public interface LogoutListener {
        void onError(int errorCode, String errorMessage);

        /** client is another account of this device to go on with, or null. */
        void onLogoutCompleted(AccountInfo client);

        void onAccountSwitched(AccountInfo oldClient, AccountInfo newClient);

        void onAccountRemoved(AccountInfo client);
    }

    /** Signs the current account out and names the next account of this device, if any. */
    public void logout(LogoutListener listener) {
        Account account = getCurrentAccount();
        if (account == null) {
            listener.onError(404, "no signed-in account");
            return;
        }
        logout(account, null);
        Account next = null;
        for (Account a : getAccounts()) {
            if (a != account && !isSessionTimedOut(a)) {
                next = a;
                break;
            }
        }
        listener.onLogoutCompleted(next == null ? null : new AccountInfo(next.getDomain(), next.getEmail()));
    }

    /** Makes the client's account current (none: stays signed out) and restarts at the start screen. */
    public void switchTo(Activity activity, AccountInfo client) {
        Account account = client == null ? null : getAccount(client.getDomain());
        if (account != null) {
            switchAccount(account, null);
        }
        Intent start = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (start != null) {
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(start);
        }
    }

    /** Forgets the account on this device without telling the service. */
    public void unlinkLocal(Account account, ResultCallback<Void> callback) {
        synchronized (this) {
            accounts.remove(key(account.getDomain()));
            if (current == account) {
                current = null;
            }
        }
        clearSessionTimeout(account.getDomain());
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /** Removes the account from the device (after it was logged out). */
    public void deleteAccount(Activity activity, Account account) {
        synchronized (this) {
            accounts.remove(key(account.getDomain()));
            if (current == account) {
                current = null;
            }
            if (deleting == account) {
                deleting = null;
            }
        }
        clearSessionTimeout(account.getDomain());
    }

    /**
     * Tells the user an account is no longer usable, with its actions (delete, settings, switch,
     * dismiss). A null action is left off.
     */
    public void showAccountDialog(Activity activity, Account account, DialogInterface.OnClickListener onDelete,
                                  DialogInterface.OnClickListener onSettings, DialogInterface.OnClickListener onSwitch,
                                  DialogInterface.OnCancelListener onDismiss) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(StringRes.account_session_ended_title)
                .setMessage(activity.getString(StringRes.account_session_ended_message, account.getDomain()));
        if (onSwitch != null) {
            builder.setPositiveButton(StringRes.account_sign_in_again, onSwitch);
        }
        if (onDelete != null) {
            builder.setNegativeButton(StringRes.account_remove, onDelete);
        }
        if (onSettings != null) {
            builder.setNeutralButton(StringRes.account_open_settings, onSettings);
        }
        if (onDismiss != null) {
            builder.setOnCancelListener(onDismiss);
        }
        builder.show();
    }

    /** Tells the user the account was signed out (its session ended), with just an OK. */
    public void showLoggedOutDialog(Activity activity, Account account) {
        if (activity == null || activity.isFinishing() || account == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(StringRes.account_session_ended_title)
                .setMessage(activity.getString(StringRes.account_session_ended_message, account.getDomain()))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static String key(String domain) {
        return domain == null ? "" : domain.toLowerCase(Locale.ROOT);
    }

    /** Brings the accounts up to date: those whose session timed out are signed out. */
    public void refresh() {
        checkAccountStates(null, getAccounts());
    }

    /** Whether the last sign-out came from the service rather than from this device. */
    public synchronized boolean isUnsolicitedLogout() {
        return !logoutRequested;
    }

    /** false blocks account switching until an account signs in again. */
    public synchronized void setSwitchAllowed(boolean allowed) {
        switchAllowed = allowed;
    }

    /** The current account (null when none is signed in); refresh first signs out timed-out accounts. */
    public void fetchCurrentAccount(ResultCallback<Account> callback, boolean refresh) {
        if (refresh) {
            refresh();
        }
        Account a = getCurrentAccount();
        callback.onSuccess(a != null && isSessionTimedOut(a) ? null : a);
    }

    /** Hears how a switch of account ended. */
    public interface SwitchListener {
        void onSwitched(Account oldAccount, Account newAccount);

        void onLoggedOut(Account account);

        void onError(int errCode, String errMsg);

        void onAccountUpdated(Account updatedAccount);
    }

    public void switchAccountWithListener(Account account, SwitchListener listener) {
        switchAccount(account, new SwitchCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onError(errorCode, errorMessage);
            }

            @Override
            public void onLoggedOut(Account a) {
                listener.onLoggedOut(a);
            }

            @Override
            public void onAccountRemoved(Account a) {
                listener.onError(404, "account removed");
            }

            @Override
            public void onSwitched(Account previous, Account current) {
                listener.onSwitched(previous, current);
            }
        });
    }

    /**
     * Switches and reports success, or an error: 408 when the account's session has timed out, 404
     * when it is no longer kept. showProgress is left to the caller's own progress bar.
     */
    public void switchAccount(Account account, boolean showProgress, ResultCallback<Void> callback) {
        switchAccount(account, new SwitchCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }

            @Override
            public void onLoggedOut(Account a) {
                callback.onError(408, "session timed out");
            }

            @Override
            public void onAccountRemoved(Account a) {
                callback.onError(404, "account removed");
            }

            @Override
            public void onSwitched(Account previous, Account current) {
                callback.onSuccess(null);
            }
        });
    }

    /** Makes the account kept for a link's portal current: switchAccount's answer. */
    public void verifyAccount(Account account, boolean showProgress, ResultCallback<Void> callback) {
        switchAccount(account, showProgress, callback);
    }

    /** Tells the user, on the screen in front, that the app is switching accounts; null without one. */
    public Snackbar createSnackbar(Activity activity) {
        if (activity == null) {
            return null;
        }
        Snackbar bar = Snackbar.make(
                activity.findViewById(android.R.id.content), StringRes.switching_account,
                Snackbar.LENGTH_LONG);
        bar.show();
        return bar;
    }

    /** Whether the session of the account holding that access token has timed out. */
    public static boolean isSessionTimeout(String accessToken) {
        if (TextUtils.isEmpty(accessToken)) {
            return false;
        }
        for (Account a : INSTANCE.getAccounts()) {
            if (accessToken.equals(a.getAccessToken())) {
                return isSessionTimedOut(a);
            }
        }
        return false;
    }
}
