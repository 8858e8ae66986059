package app.limit;

import java.util.Locale;

import app.config.StringRes;
import app.core.AppContext;
import com.belrazo.binder.ui.util.MXAlertDialog;

/** Tells the person, over the screen in front, which limit of the plan a check reached. */
public class LimitAlerts implements TimeLimitListener {
    @Override
    public void onLimitReached() {
        MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(StringRes.limit_reached_message), null);
    }

    @Override
    public void onSessionUsersLimitReached(long max, long count) {
        String message = String.format(Locale.getDefault(), "%s (%d/%d)",
                AppContext.getString(StringRes.session_users_limit_message), count, max);
        MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(StringRes.session_users_limit_title),
                message, StringRes.button_ok, null);
    }

    @Override
    public void onMeetDurationLimitReached(long max) {
        MXAlertDialog.showAlert(AppContext.getContext(),
                AppContext.getString(StringRes.meet_duration_limit_message, max / 60000L), null);
    }

    @Override
    public void onUserSessionLimitReached(String userId, long max) {
        MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(
                StringRes.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo), null);
    }
}
