package core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import app.common.PendingTask;
import app.config.FeatureFlags;
import app.config.StringRes;
import app.model.Account;
import dialog.AlertDialogBuilder;
import util.LoginUtils;

/**
 * A link into a portal the user holds another account of: asks to go on with that account, opens
 * the main screen, and, when the account's session is gone, offers to retry or to sign in again
 * with the link kept as the pending task.
 */
public final class LoginHelper {
    /** Told whether the user goes on with the account. */
    public interface Callback {
        void onAccountSelected(Account account);

        void onCancel();
    }

    private LoginHelper() {
    }

    /** Asks whether to open the link with the account kept for its portal. */
    public static void verify(Context context, Account account, Callback callback) {
        new AlertDialogBuilder(context)
                .setTitle(account.getDomain())
                .setMessage(account.getEmail())
                .setPositiveButton(StringRes.wl_onboarding_prompt_continue, (d, w) -> callback.onAccountSelected(account))
                .setNegativeButton(StringRes.Cancel, (d, w) -> callback.onCancel())
                .setCancelable(false)
                .show();
    }

    /** The landing screen, in place of whatever was open. */
    public static void openMainScreen(Activity activity, boolean animate, boolean clearTask) {
        FeatureFlags.launchMain(activity);
    }

    /** The account could not be reached: Retry opens the link again. */
    public static void showRetryDialog(Activity activity, Account account, String domain, PendingTask task,
                                       DialogInterface.OnDismissListener onDismiss) {
        new AlertDialogBuilder(activity)
                .setTitle(domain != null ? domain : account.getDomain())
                .setMessage(StringRes.Please_try_again_once_you_have_a_network_connection)
                .setPositiveButton(StringRes.Retry, (d, w) -> LoginUtils.handlePendingTask(activity, task))
                .setNegativeButton(StringRes.Cancel, null)
                .setOnDismissListener(onDismiss)
                .show();
    }

    /** The account's session is over: Log In signs in to its portal again, then opens the link. */
    public static void showConfirmDialog(Activity activity, Account account, String domain, PendingTask task,
                                         DialogInterface.OnDismissListener onDismiss) {
        String portal = domain != null ? domain : account.getDomain();
        new AlertDialogBuilder(activity)
                .setTitle(portal)
                .setMessage(StringRes.Please_login_to_join_this_meeting)
                .setPositiveButton(StringRes.Log_In, (d, w) -> {
                    Intent intent = OnBoardingActivity.createLoginIntentSimple(activity, portal, null, account.getEmail(), null, false);
                    activity.startActivity(intent.putExtra("pending_task", task));
                })
                .setNegativeButton(StringRes.Cancel, null)
                .setOnDismissListener(onDismiss)
                .show();
    }
}
