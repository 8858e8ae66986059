package app.reminder;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.config.StringRes;
import java.util.Calendar;

/**
 * Picks the day of a reminder. A picked day is posted as a fragment result under the dialog's tag
 * (key "time", milliseconds); "remove" tells the listener, which clears the reminder.
 */
public class DatePickerFragment extends DialogFragment {

    /** Hears the dialog's "remove" button; sender is the button's view when known. */
    public interface Listener {
        void onDialogResult(String tag, View sender);
    }

    private static final String ARG_TIME = "time";

    private Listener listener;

    public static DatePickerFragment newInstance(long time) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_TIME, time);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        long time = getArguments() != null ? getArguments().getLong(ARG_TIME) : 0;
        if (time > calendar.getTimeInMillis()) {
            calendar.setTimeInMillis(time);
        }
        DatePickerDialog dialog = new DatePickerDialog(requireContext(),
                (view, year, month, day) -> {
                    Calendar picked = Calendar.getInstance();
                    picked.set(year, month, day);
                    Bundle result = new Bundle();
                    result.putLong(ARG_TIME, picked.getTimeInMillis());
                    getParentFragmentManager().setFragmentResult(String.valueOf(getTag()), result);
                },
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        dialog.setButton(Dialog.BUTTON_NEUTRAL, getString(StringRes.remove),
                (d, which) -> {
                    if (listener != null) {
                        listener.onDialogResult(getTag(), null);
                    }
                });
        return dialog;
    }
}
