package app.model;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import app.reminder.DatePickerFragment;

/**
 * A person assigned to or invited to something (a workflow step, a meeting); a placeholder
 * assignee keeps the variable it stands for.
 */
public class Attendee extends BinderMember {

    public Attendee() {
    }

    public Attendee(String objectId, String itemId) {
        super(objectId, itemId);
    }

    /** The variable a placeholder assignee stands for, such as "${client}". */
    public void setVarName(String name) {
        put("var_name", name);
    }

    public boolean isEnabled() {
        return !isDisabled();
    }

    /** Service accounts carry a badge next to their name. */
    public boolean hasBadge() {
        return isServiceAccount();
    }

    /** For a weekly schedule entry: its day, 0 for Sunday to 6 for Saturday. */
    public String getWeekDay() {
        return getString("week_day");
    }

    /** Hears the day picked for a reminder. */
    public interface DateCallback {
        void onDateSelected(long timestamp);
    }

    /**
     * Shows the reminder picker of a screen under tag: a picked day goes to callback, "remove"
     * to listener (which clears the reminder).
     */
    public static void showDatePicker(Context context, Fragment host, long time,
                                      String tag, DatePickerFragment.Listener listener, DateCallback callback) {
        if (host == null || !host.isAdded()) {
            return;
        }
        FragmentManager fm = host.getParentFragmentManager();
        fm.setFragmentResultListener(tag, host, (key, result) -> callback.onDateSelected(result.getLong("time")));
        DatePickerFragment picker = DatePickerFragment.newInstance(time);
        picker.setListener(listener);
        picker.show(fm, tag);
    }
}
