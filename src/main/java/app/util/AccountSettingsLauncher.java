package app.util;

import android.app.Activity;
import android.os.Bundle;

import clientgroup.SecuritySettingsActivity;
import com.belrazo.binder.ui.common.BinderNavigator;

/** Opens an account's settings (from the dialogs telling that an account's session ended). */
public final class AccountSettingsLauncher {
    private AccountSettingsLauncher() {
    }

    /** The settings of the account of userId; extras are passed on to the settings screen. */
    public static void launchSettings(Activity activity, String userId, Bundle extras, String title) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Bundle args = extras != null ? new Bundle(extras) : new Bundle();
        args.putString("user_id", userId);
        if (title != null) {
            args.putString("title", title);
        }
        BinderNavigator.open(activity, SecuritySettingsActivity.class, args);
    }
}
