package app.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import app.chat.ChatConfig;
import app.common.PendingTask;
import app.core.AppContext;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.Account;
import app.model.BinderMember;
import app.model.OrgConfig;
import app.qrscanner.CameraQrScanner;
import app.util.Preferences;
import app.util.SnackbarUtils;
import base.ApplicationProvider;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.quicklink.QuickLinkHandler;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import cn.ActivityResolver;
import config.ContentPolicyProvider;
import config.MepErrorCode;
import policy.ContentPolicy;
import push.PushManager;

/**
 * Feature switches. Each switch is a bool resource (FeatureFlags2, FeatureKeys and R.bool name
 * them). The static helpers answer the switches most screens ask about.
 */
public final class FeatureFlags {

    private static final FeatureFlags INSTANCE = new FeatureFlags();

    private static String domain;
    private static volatile boolean saveMeetFilesEnabled;

    private FeatureFlags() {
    }

    /** Reads the switches again from where the app keeps them remotely. */
    public interface Reader {
        void refresh();
    }

    private static Reader reader;

    /** The reader the app set, or null when the switches come only from resources. */
    public static Reader getReader() {
        return reader;
    }

    public static FeatureFlags getInstance() {
        return INSTANCE;
    }

    /** The largest file the organization accepts, in bytes; 0 when there is no limit. */
    public long getMaxContentLength() {
        ContentPolicy p = ContentPolicyProvider.getPolicy();
        return p != null ? p.getMaxSize() : 0L;
    }

    public static FeatureFlags get() {
        return INSTANCE;
    }

    /** Opens the landing screen of the signed-in account in place of the given one. */
    public static void openMepWindow(Activity activity) {
        Intent intent = new Intent(activity,
                ActivityResolver.getActivityClass(ActivityResolver.LANDING));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** The main window after an account switch: the landing screen in place of the given one. */
    public static void launchMepWindow(Activity activity) {
        openMepWindow(activity);
    }

    /**
     * The dialog telling that an account's session timed out (shown over a ringing call, say).
     * Log In opens sign-in for that portal, carrying the pending task so it resumes afterwards;
     * Cancel (negative) is left to onClick, which moves on to the next expired account.
     */
    public static AlertDialog createTimeoutDialog(Activity activity,
            Account account, OrgConfig orgConfig, PendingTask pendingTask,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnDismissListener onDismiss) {
        if (activity == null) {
            return null;
        }
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(StringRes.Brand_name_Session_expired,
                        TextUtils.isEmpty(account.getName()) ? account.getDomain() : account.getName()))
                .setMessage(StringRes.You_session_has_expired_due_to_inactivity_Please_log_in_again_to_continue)
                .setPositiveButton(StringRes.Log_In, (d, which) -> {
                    Intent intent = new Intent(activity,
                            ActivityResolver.getActivityClass(ActivityResolver.LOGIN));
                    intent.putExtra("domain", account.getDomain());
                    if (orgConfig != null) {
                        intent.putExtra("org_id", orgConfig.getOrgId());
                    }
                    intent.putExtra("pending_task", pendingTask);
                    activity.startActivity(intent);
                    onClick.onClick(d, which);
                })
                .setNegativeButton(StringRes.Cancel, onClick)
                .setOnDismissListener(onDismiss)
                .create();
        dialog.setOwnerActivity(activity);
        dialog.show();
        return dialog;
    }

    /** The landing screen again, on top of the task (after an account is added or switched). */
    public static void openMainPage(Context context) {
        Intent intent = new Intent(context,
                ActivityResolver.getActivityClass(ActivityResolver.LANDING));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static Application getApplication() {
        return ApplicationProvider.getApplication();
    }

    public static Context getContext() {
        return ApplicationProvider.getContext();
    }

    public static Context getApplicationContext() {
        return ApplicationProvider.getContext();
    }

    /** The switch boolResId: the resource value, else false. */
    public boolean isEnabled(int boolResId) {
        Context context = getContext();
        if (context == null || boolResId == 0) {
            return false;
        }
        try {
            return context.getResources().getBoolean(boolResId);
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public boolean getBoolean(int boolResId) {
        return isEnabled(boolResId);
    }

    private static boolean flag(int boolResId) {
        return INSTANCE.isEnabled(boolResId);
    }

    /** Whether a client can be chatted with right after being invited (the invite screen's chat option). */
    /** A live chat's request is over: closed (40) or closed after a timeout (50). */
    public static boolean isTerminalStatus(int acdSrStatus) {
        return acdSrStatus == 40 || acdSrStatus == 50;
    }

    public static boolean isRelationChatEnabled() {
        return flag(FeatureFlags2.relation_chat_enabled);
    }

    /** The new portal's owner skipped building a first workspace. */
    public static void markSkipped(Context context) {
        Preferences.putBoolean(context, "workspace_builder_skipped", true);
    }

    /** Remembers that a workspace was built from the sign-up templates of the given org. */
    public static void setFlowCreated(String key) {
        Preferences.putBoolean(getContext(), "flow_created_" + key, true);
    }

    /** Opens the conversation; a feed sequence above 0 is scrolled to. */
    public static void openConversation(String binderId, long feedSequence, Bundle args, ResultCallback<Void> callback) {
        AppServices.openBinder(binderId, feedSequence, args);
        if (callback != null) callback.onSuccess(null);
    }

    /**
     * Opens the conversation at the message posted at createdTime (highlighted when asked); fails
     * with MEPObjectNotFoundError when the user has no such conversation.
     */
    public static void navigateToFeed(String binderId, long createdTime, boolean highlight, ResultCallback<Void> callback) {
        if (AppContext.getInstance().getChannelManager().getBinderById(binderId) == null) {
            if (callback != null) callback.onError3(MepErrorCode.MEPObjectNotFoundError.getCode(), "no such conversation");
            return;
        }
        Bundle args = new Bundle();
        args.putLong("feed_created_time", createdTime);
        args.putBoolean("highlight_feed", highlight);
        openConversation(binderId, 0, args, callback);
    }

    /** Reads the portal last signed in to (saved by the sign-in pages), before a start screen picks its page. */
    public static void initialize() {
        Context context = getContext();
        if (context != null && TextUtils.isEmpty(domain)) {
            domain = (String) Preferences.get(context, "key_pref_app_base_domain", "");
        }
    }

    /** The service domain in use: the one set at sign-in, else the configured default. */
    public static String domain() {
        return TextUtils.isEmpty(domain) ? defaultDomain() : domain;
    }

    public static void setDomain(String value) {
        domain = value;
    }

    private static int logoutOption;

    /** What signing out of an account does in this build (0: sign out only). */
    public static int getLogoutOption() {
        return logoutOption;
    }

    /** The scheme links back into the app use (identity providers return through it). */
    public static String getUriScheme() {
        return "summitven";
    }

    /** Where an SSO sign-in returns: the app's scheme, followed by the portal. */
    public static String getSsoBaseUrl() {
        return getUriScheme() + "://";
    }

    /** Opens the landing screen as a new task (the sign-in screens are left behind). */
    public static void launchMain(Context context) {
        Intent intent = new Intent(context,
                ActivityResolver.getActivityClass(ActivityResolver.LANDING));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** The service's domain when no portal was chosen: the build's own portal, else the service itself. */
    public static String defaultDomain() {
        Context context = getContext();
        String portal = getDefaultDomain();
        return !TextUtils.isEmpty(portal) ? portal : context == null ? "localhost" : context.getString(StringRes.moxo_base_domain);
    }

    /** The portal a white-label build is made for, the sign-in pages' default; unset, people name their portal. */
    public static String getDefaultDomain() {
        Context context = getContext();
        return context == null ? "" : context.getString(StringRes.default_domain);
    }

    /** The portal's web address, as links into it are built. */
    public static String getSiteUrl() {
        return "https://" + domain();
    }

    /** Whether files shared in a meeting are kept in its conversation afterwards. */
    public static void setSaveMeetFilesEnabled(boolean enabled) {
        saveMeetFilesEnabled = enabled;
    }

    private static volatile boolean quickFilterEnabled;

    /** The timeline's filter chip toggles unread-only itself instead of opening the filter screen. */
    public static boolean isQuickFilterEnabled() {
        return quickFilterEnabled;
    }

    /** Opens the help pages of the portal (or the given page) in the browser. */
    public static void showHelp(Activity activity, String url) {
        ActivityNavigator.openUrl(activity,
                TextUtils.isEmpty(url) ? "https://" + domain() + "/help" : url, false);
    }

    public static boolean isSaveMeetFilesEnabled() {
        return saveMeetFilesEnabled;
    }

    /** Two-pane layout on every screen size, whatever the resources say. */
    public static boolean isManageAllowed() {
        return flag(FeatureFlags2.ff_manage_allowed);
    }

    public static boolean isTabletLayoutForced() {
        return flag(FeatureFlags2.ff_force_tablet_layout);
    }

    /** Whether a workspace can be started blank rather than from a template. */
    public static boolean isBlankWorkspaceEnabled() {
        return flag(FeatureFlags2.ff_blank_workspace);
    }

    /** Whether a flow template's preview shows steps and header in one page rather than tabs. */
    public static boolean useCombinedPreview() {
        return flag(FeatureFlags2.ff_combined_preview);
    }

    /** Whether creating a flow goes from roles straight to the new details page. */
    public static boolean isNewFlowEnabled() {
        return flag(FeatureFlags2.ff_new_flow);
    }

    /** Calls are off when the org turns meets off. */
    public static boolean isCallDisabled() {
        return !AppContext.getInstance().getCapabilityState().isMeetEnabled();
    }

    /** Clipping parts of web pages into conversations. */
    public static boolean isWebClipEnabled() {
        return !isRestricted();
    }

    public static SessionManager getSession() {
        return SessionManager.getInstance();
    }

    public static boolean isFreemium() {
        return flag(FeatureFlags2.ff_freemium);
    }

    public static boolean isRestricted() {
        return flag(FeatureFlags2.ff_restricted);
    }

    /** The sender may sign an envelope's unassigned signer roles themselves. */
    public static boolean isSelfSignerEnabled() {
        return flag(FeatureFlags2.ff_self_signer);
    }

    /** Empty roles of an action may be filled with the signed-in user in one step. */
    public static boolean isAssignToSelfEnabled() {
        return flag(FeatureFlags2.ff_assign_to_self);
    }

    /** Assignees are optional: an action may be sent without picking anyone. */
    public static boolean isTeamAssignDisabled() {
        return flag(FeatureFlags2.ff_team_assign_disabled);
    }

    /** Mention lists show the members' org profiles. */
    public static boolean isLiteProfileEnabled() {
        return flag(FeatureFlags2.ff_lite_profile);
    }

    /** The signed-in user is a lite (client) user rather than a standard one. */
    public static boolean isLiteUser() {
        BinderMember me = SessionManager.getInstance().getCurrentUser();
        return me != null && !me.isStandardUser();
    }

    /** The add-step screen is titled with the org's alternate wording. */
    public static boolean useAlternateStepTitle() {
        return flag(FeatureFlags2.ff_alternate_step_title);
    }

    /** New service requests may carry attached files. */
    public static boolean isServiceRequestEnabled() {
        return flag(FeatureFlags2.ff_service_request_attach);
    }

    public static FeatureFlags getConfig() {
        return INSTANCE;
    }

    /** The largest file a request may carry (the content policy's size limit; 0 is no limit). */
    public long getServiceLimit() {
        ContentPolicy policy = ContentPolicyProvider.getPolicy();
        return policy == null ? 0 : policy.getMaxSize();
    }

    public static boolean isAttachEnabled() {
        return flag(FeatureFlags2.ff_attach_enabled);
    }

    /** The signed-in user's display name; empty before sign-in. */
    public String getUserName() {
        BinderMember me = SessionManager.getInstance().getCurrentUser();
        return me == null ? "" : me.getDisplayName();
    }

    public static boolean isLimitedMode() {
        return flag(FeatureFlags2.ff_limited_mode);
    }

    public static boolean isLegacyMode() {
        return flag(FeatureFlags2.ff_legacy_mode);
    }

    public static boolean isSingleOrgEnabled() {
        return flag(FeatureFlags2.ff_single_org);
    }

    /** Whether the content library lists its binders. */
    public static boolean isBinderListSupported() {
        return flag(FeatureFlags2.ff_binder_list);
    }

    public static boolean isMeetingEnabled() {
        return flag(FeatureFlags2.ff_meeting);
    }

    /** Whether annotated pages may be exported, read when asked. */
    public static Supplier<Boolean> getAnnotationSetting() {
        return () -> flag(FeatureFlags2.ff_annotation_export);
    }

    /** What a conversation's chat allows: adding files as the app's attach setting says ("" for a local one). */
    public static ChatConfig getChatOptions(String boardId) {
        return new ChatConfig().setAddFileEnabled(isAttachEnabled());
    }

    public static boolean isTelephonyEnabled() {
        return flag(FeatureFlags2.ff_telephony);
    }

    public static boolean isDialInEnabled() {
        return isTelephonyEnabled() && flag(FeatureFlags2.ff_dial_in);
    }

    /** Calling out of a meet to a phone. */
    public static boolean isCallOutEnabled() {
        return isTelephonyEnabled() && flag(FeatureFlags2.ff_call_out);
    }

    public static boolean isScreenShareEnabled() {
        return flag(FeatureFlags2.ff_screen_share);
    }

    public static boolean isFileShareEnabled() {
        return flag(FeatureFlags2.ff_file_share);
    }

    public static boolean isCoBrowseEnabled() {
        return flag(FeatureFlags2.ff_co_browse);
    }

    public static boolean isMeetVideoEnabled() {
        return flag(FeatureFlags2.ff_meet_video);
    }

    /** Attendees (not only the presenter) may turn their video on. */
    public static boolean isAttendeeVideoEnabled() {
        return flag(FeatureFlags2.ff_attendee_video);
    }

    /** A meet starts recording by itself once two are in it. */
    public static boolean isAutoRecordEnabled() {
        return flag(FeatureFlags2.ff_auto_record);
    }

    public static boolean canCallUsingVoip() {
        return flag(FeatureFlags2.ff_voip_call);
    }

    public static boolean canDialIn() {
        return isDialInEnabled();
    }

    public static boolean canUnmuteSelf() {
        return flag(FeatureFlags2.ff_unmute_self);
    }

    public static boolean isCalendarEnabled() {
        return flag(FeatureFlags2.ff_calendar);
    }

    /** People may be invited into a running meet. */
    public static boolean isMeetInviteEnabled() {
        return flag(FeatureFlags2.ff_meet_invite);
    }

    /** An attendee may act as co-host (invite others). */
    public static boolean isCoHostAllowed() {
        return flag(FeatureFlags2.ff_co_host);
    }

    /** An attendee may ask a muted participant to unmute. */
    public static boolean canMuteParticipants() {
        return flag(FeatureFlags2.ff_mute_participants);
    }

    public static boolean canHostUnmute() {
        return flag(FeatureFlags2.ff_host_unmute);
    }

    public static boolean canPresenterUnmute() {
        return flag(FeatureFlags2.ff_presenter_unmute);
    }

    public static boolean isUserPresenceEnabled() {
        return flag(FeatureFlags2.ff_user_presence);
    }

    public static boolean isShowOOOOnly() {
        return flag(FeatureFlags2.ff_show_ooo_only);
    }


    /** Whether files can be uploaded during a meeting. */
    public static boolean isMeetUploadEnabled() {
        return flag(FeatureFlags2.ff_meet_upload);
    }
    public static boolean isQuotaEnabled() {
        return flag(FeatureKeys.QUOTA);
    }

    /** The session ended: back to the app's start screen, with nothing of this session above it. */
    /** The client profile's name for a session that ended: handled as handleSessionExpired does. */
    public static void refreshFlags(Activity activity) {
        handleSessionExpired(activity);
    }

    public static void handleSessionExpired(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent start = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (start != null) {
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(start);
        }
        activity.finish();
    }

    public static boolean isSecurityEnabled() {
        return flag(FeatureFlags2.ff_security);
    }

    public static boolean isContactsEnabled() {
        return flag(FeatureFlags2.ff_contacts);
    }

    public static boolean isSettingsLinkCEnabled() {
        return flag(FeatureFlags2.ff_settings_link);
    }

    /** Told, with the reason code, when the user is signed out. */
    public interface LogoutHandler {
        void onLoggedOut(int detailCode);
    }

    private static LogoutHandler logoutHandler;
    private static PushManager pushManager;
    private static long lastUpdateTime;
    private static final Set<Integer> excludedRoutingStatuses = new HashSet<>();

    public static LogoutHandler getLogoutHandler() {
        return logoutHandler;
    }

    public static void setLogoutHandler(LogoutHandler handler) {
        logoutHandler = handler;
    }

    /** The push registration, or null when the app has no push messaging set up. */
    public static PushManager getPushManager() {
        return pushManager;
    }

    public static void setPushManager(PushManager manager) {
        pushManager = manager;
    }

    /** When the app's data was last brought up to date (0: never, after sign-out). */
    public static void setLastUpdateTime(long time) {
        lastUpdateTime = time;
    }

    public static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /** Live chat routing statuses whose channels keep their last status. */
    public static boolean isRoutingStatusExcluded(int status) {
        return excludedRoutingStatuses.contains(status);
    }

    /** Told the billing code the service answered a sign-in with (80000, 80010). */
    public interface BillingCodeListener {
        void setBillingCode(int code);
    }

    /** Asked to check whether the org's subscription has expired. */
    public interface BillingCheckListener {
        void checkBillingExpired();
    }

    private static SessionHooks.Hook sessionHooks;
    private static final Set<String> installedModules = Collections.synchronizedSet(new HashSet<>());
    /** Single-session builds: how long (ms) a session lasts without use (0 or less: never expires). */
    public static long sessionExpiredInterval;

    /** Registers the app's billing listeners (the listener may be either kind or both). */
    public static void registerFeatureListener(Object listener) {
    }

    public static void setSessionHooks(SessionHooks.Hook hooks) {
        sessionHooks = hooks;
    }

    public static SessionHooks.Hook getSessionHooks() {
        return sessionHooks;
    }

    public static void setUriListener(LinkCallbacks.UriListener listener) {
        LinkCallbacks.setUriListener(listener);
    }

    public static void setQuickLinkHandler(QuickLinkHandler handler) {
    }

    /** Feature modules ship inside this app: installing one loads it (the QR scanner registers itself) and records it. */
    public static boolean installModule(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        if ("QRScanner".equals(name)) {
            CameraQrScanner.register(getApplicationContext());
        }
        installedModules.add(name);
        return true;
    }

    /**
     * Single-session builds: the session has expired when the signed-in account's session deadline
     * has passed.
     */
    public static boolean isSessionExpired() {
        AccountManager am = AccountManager.getInstance();
        Account current = am.getCurrentAccount();
        if (current == null) {
            current = am.getAccount(domain());
        }
        return current != null && AccountManager.isSessionTimedOut(current);
    }

    /** The account a notification intent is about ("domain" extra), when it is kept here. */
    public static Account getAccountFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        return AccountManager.getInstance().getAccount(intent.getStringExtra("domain"));
    }

    /** Whether the notification's account differs from the current one (opening it switches account). */
    public static boolean isSwitchIntent(Intent intent) {
        Account a = getAccountFromIntent(intent);
        Account current = AccountManager.getInstance().getCurrentAccount();
        return a != null && current != null && a != current;
    }

    /** The "switching account" bar shown while a switch runs (shown by the caller). */
    public static Snackbar showSwitchingSnackbar(Activity activity) {
        return Snackbar.make(activity.findViewById(android.R.id.content),
                StringRes.switching_account, Snackbar.LENGTH_INDEFINITE);
    }

    /**
     * Single-session builds: the session-timeout dialog for a notification that came in (a ringing
     * call, say): Log In (positive) and Cancel both go to onClick.
     */
    public static AlertDialog createRingerDialogFromIntent(Activity activity,
            Intent intent, DialogInterface.OnClickListener onClick,
            DialogInterface.OnDismissListener onDismiss) {
        if (activity == null) {
            return null;
        }
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(StringRes.session_expired)
                .setMessage(StringRes.You_session_has_expired_due_to_inactivity_Please_log_in_again_to_continue)
                .setPositiveButton(StringRes.Log_In, onClick)
                .setNegativeButton(StringRes.Cancel, onClick)
                .setOnDismissListener(onDismiss)
                .create();
        dialog.setOwnerActivity(activity);
        dialog.show();
        return dialog;
    }

    /** Hears which account the user goes on with (or that they cancelled). */
    public interface AccountCallback {
        void onAccountSelected(Account account);

        void onCancel();
    }

    /**
     * Confirms the account to go on with: the given one when it is kept here, else the user picks
     * one of the accounts of this device.
     */
    public static void verifyAccount(Activity activity, Account account, AccountCallback callback) {
        AccountManager am = AccountManager.getInstance();
        if (account != null && am.getAccount(account.getDomain()) != null) {
            callback.onAccountSelected(account);
            return;
        }
        final List<Account> accounts = am.getAccounts();
        if (accounts.isEmpty()) {
            callback.onCancel();
            return;
        }
        if (accounts.size() == 1) {
            callback.onAccountSelected(accounts.get(0));
            return;
        }
        String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) {
            Account a = accounts.get(i);
            names[i] = TextUtils.isEmpty(a.getEmail()) ? a.getDomain() : a.getEmail() + " (" + a.getDomain() + ")";
        }
        new AlertDialog.Builder(activity)
                .setItems(names, (d, which) -> callback.onAccountSelected(accounts.get(which)))
                .setOnCancelListener(d -> callback.onCancel())
                .show();
    }

    /** A "please wait" bar over the activity, kept up until dismissed (shown by the caller). */
    public static Snackbar showProgressSnackbar(Activity activity) {
        return SnackbarUtils.makeSnackbarAt(activity, activity.findViewById(android.R.id.content),
                activity.getString(StringRes.progressMessage), Snackbar.LENGTH_INDEFINITE, true);
    }

    /**
     * Opens the landing screen again after an account switch. newTask: in a task of its own (the
     * old one cleared); animate false: without the window animation.
     */
    public static void relaunchMep(Activity activity, boolean newTask, boolean animate) {
        Intent intent = new Intent(activity,
                ActivityResolver.getActivityClass(ActivityResolver.LANDING));
        intent.addFlags(newTask ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                : Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!animate) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        activity.startActivity(intent);
    }

    private static Object banner;

    /** The in-app banner shown now (a ringing meet's), or null. */
    public static Object getBanner() {
        return banner;
    }

    /** The start of links back into the app ("scheme://"), followed by the portal. */
    public static String getAppLinkScheme() {
        return getUriScheme() + "://";
    }

    /** Invitations to a conversation are accepted on opening it, unless the app turns that off. */
    public static boolean isAutoAcceptDisabled() {
        return flag(FeatureFlags2.ff_disable_auto_accept);
    }

    /** The binder screen's files tab. */
    public static boolean isFilesTabEnabled() {
        return flag(FeatureFlags2.ff_files_tab);
    }

    /** The binder screen's actions tab. */
    public static boolean isActionsTabEnabled() {
        return flag(FeatureFlags2.ff_actions_tab);
    }

    /** Calls start through the v2 meet service (a direct audio call to the peer). */
    public static boolean isMeetV2Enabled() {
        return isRelationChatEnabled();
    }
}
