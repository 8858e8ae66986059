package app.sdk;

import android.app.Activity;

import java.util.function.BooleanSupplier;

import app.core.AppContext;
import app.group.GroupManager;
import app.model.Group2;
import app.state.AppStateTracker;
import base.ApplicationProvider;

/**
 * App-wide settings the shell gives the SDK at start (the client name sent to the service, the
 * check that the current account is still valid) and small helpers over the running app.
 */
public final class AppUtils {
    private static final AppUtils INSTANCE = new AppUtils();
    /** Whether the signed-in account is kept signed in across launches. */
    private static final String PREF_AUTO_LOGIN = "key_pref_auto_login";

    private BooleanSupplier accountValidator = () -> true;

    private AppUtils() {
    }

    public static AppUtils getInstance() {
        return INSTANCE;
    }

    /** The signed-in org's feature settings. */
    public Group2 getFeatureConfig() {
        return getGroupManager().getGroup();
    }

    public GroupManager getGroupManager() {
        return AppContext.getInstance().getGroupManager();
    }

    public void setAccountValidator(BooleanSupplier validator) {
        accountValidator = validator != null ? validator : () -> true;
    }

    public boolean isAccountValid() {
        return accountValidator.getAsBoolean();
    }

    public void setClientName(String name) {
    }

    /** The preference that keeps the account signed in; cleared on logout. */
    public String getPreferenceKey() {
        return PREF_AUTO_LOGIN;
    }

    /** The activity in front of the user, or null while none is resumed. */
    public static Activity getCurrentActivity() {
        return AppStateTracker.getInstance().getResumedActivity();
    }

    public static String getFormattedString(int resId, Object... args) {
        return ApplicationProvider.getContext().getString(resId, args);
    }
}
