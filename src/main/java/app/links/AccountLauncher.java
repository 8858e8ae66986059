package app.links;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.common.PendingTask;
import app.model.OrgConfig;
import app.model.SsoOption;

/**
 * Adds an account for a portal: opens the add-account screen on that portal (its org, its SSO
 * option), with the task to run once signed in.
 */
public final class AccountLauncher {
    /** The add-account screen (named, as it sits above this class). */
    private static final String ADD_ACCOUNT = "com.belrazo.mepwl.login.AddAccountActivity";

    private AccountLauncher() {
    }

    public static void launch(Context context, String domain, OrgConfig org, PendingTask pendingTask, SsoOption ssoOption) {
        launch(context, domain, org, pendingTask, ssoOption, null, false, false);
    }

    /** showDomainPage: start on the portal-address page; newTask: from outside an activity. */
    public static void launch(Context context, String domain, OrgConfig org, PendingTask pendingTask, SsoOption ssoOption,
                              String email, boolean showDomainPage, boolean newTask) {
        Intent intent = new Intent().setClassName(context, ADD_ACCOUNT)
                .putExtra("domain", domain).putExtra("org", org).putExtra("sso_option", ssoOption)
                .putExtra("pending_task", pendingTask).putExtra("email", email)
                .putExtra("show_input_domain_page", showDomainPage);
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
