package app.accountdelete;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import app.common.PendingTask;
import app.model.OrgConfig;
import app.model.SsoOption;
import com.belrazo.binder.ui.common.BinderNavigator;

/**
 * Opens the add-account sign-in (BinderNavigator screen 23, AddAccountActivity) for an account
 * that has to sign in again (its session expired or it was logged out), with what is known of it,
 * and the task to go on with afterwards.
 */
public final class SignInAgainLauncher {
    /** BinderNavigator's screen code of the add-account activity. */
    private static final int ADD_ACCOUNT = 23;

    private SignInAgainLauncher() {
    }

    public static void launch(Activity activity, String domain, String email, OrgConfig orgConfig, PendingTask pendingTask,
                              SsoOption ssoOption, boolean showInputPortalUrlPage, boolean backToLastActivity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, BinderNavigator.getActivityClass(ADD_ACCOUNT));
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra("domain", domain);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("email", email);
        }
        if (orgConfig != null) {
            intent.putExtra("org", orgConfig);
        }
        if (pendingTask != null) {
            intent.putExtra("pending_task", pendingTask);
        }
        if (ssoOption != null) {
            intent.putExtra("sso_option", ssoOption);
        }
        intent.putExtra("show_input_domain_page", showInputPortalUrlPage);
        intent.putExtra("back_to_last_activity", backToLastActivity);
        activity.startActivity(intent);
    }
}
