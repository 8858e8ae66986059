package options;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import app.config.AppPlurals;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import base.BaseFragment;

/**
 * Chooses when the meeting reminder fires, as minutes before the start ("remind_me_offset",
 * 0 for no reminder). Opened with the current offset; a choice returns it with RESULT_OK.
 */
public class ReminderFragment extends BaseFragment {
    /** The offsets offered, in minutes. */
    static final long[] OFFSETS = {0, 5, 10, 15, 30, 60, 120, 1440};

    private long offset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        offset = getArguments() != null ? getArguments().getLong("remind_me_offset", 0) : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.fragment_reminder_h, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RadioGroup group = view.findViewById(IdRes.rg_reminder);
        for (long minutes : OFFSETS) {
            RadioButton button = new RadioButton(view.getContext());
            button.setId(View.generateViewId());
            button.setTag(minutes);
            button.setText(label(minutes));
            group.addView(button);
            if (minutes == offset) {
                button.setChecked(true);
            }
        }
        group.setOnCheckedChangeListener((g, checkedId) -> {
            RadioButton picked = g.findViewById(checkedId);
            if (picked != null && picked.isChecked()) {
                onPicked((Long) picked.getTag());
            }
        });
    }

    private String label(long minutes) {
        if (minutes == 0) {
            return getString(StringRes.reminder_none_h);
        }
        if (minutes % 1440 == 0) {
            int days = (int) (minutes / 1440);
            return getResources().getQuantityString(AppPlurals.reminder_days_before_h, days, days);
        }
        if (minutes % 60 == 0) {
            int hours = (int) (minutes / 60);
            return getResources().getQuantityString(AppPlurals.reminder_hours_before_h, hours, hours);
        }
        return getResources().getQuantityString(AppPlurals.reminder_minutes_before_h, (int) minutes, (int) minutes);
    }

    private void onPicked(long minutes) {
        Intent data = new Intent();
        data.putExtra("remind_me_offset", minutes);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }
}
