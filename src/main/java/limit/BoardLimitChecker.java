package limit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.config.StringRes;
import app.core.AppContext;
import app.model.UserBinder;
import app.util.UserCapUtil;

/** The plan's cap on conversations the user owns (user_boards_max, 0 for none). */
public final class BoardLimitChecker {

    private BoardLimitChecker() {
    }

    /** True when the user already owns as many open conversations as the plan allows. */
    public static boolean isLimitReached() {
        long max = UserCapUtil.getUserBoardsMax();
        if (max <= 0) {
            return false;
        }
        int owned = 0;
        for (UserBinder binder : AppContext.getInstance().getBinderManager().getBinders()) {
            if (binder.isOwner() && !binder.isDeleted() && !binder.isClosed()) {
                owned++;
            }
        }
        return owned >= max;
    }

    /** Tells the user the limit is reached; the blocked intent is not started (no upgrade path). */
    public static void showLimitDialog(Activity activity, Intent blocked, DialogInterface.OnDismissListener listener) {
        showLimitAlert(activity, blocked, listener);
    }

    public static void showLimitAlert(Context context, Intent blocked, DialogInterface.OnDismissListener listener) {
        if (context == null) {
            return;
        }
        new MaterialAlertDialogBuilder(context)
                .setMessage(StringRes.limit_reached_message)
                .setPositiveButton(StringRes.ok, null)
                .setOnDismissListener(listener)
                .show();
    }

    /** Shown instead of reactivating a conversation while at the limit. */
    public static void showUpgradeDialog(Activity activity, Intent blocked, UserBinder binder) {
        showLimitAlert(activity, blocked, null);
    }
}
