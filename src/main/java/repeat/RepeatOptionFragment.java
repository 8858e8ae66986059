package repeat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.vo.RepeatEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.config.IdRes;
import app.config.LayoutRes;
import base.BaseFragment;
import parcel.ParcelUtils;

/**
 * Chooses how a meeting repeats: never, daily, weekly on chosen weekdays, or monthly on chosen
 * days, every N days/weeks. Opened from the schedule screen with the current choice ("RepeatEntity"),
 * the meeting start ("startTime") and its zone ("extra_timezone"); Done returns the new choice
 * under "RepeatEntity" with RESULT_OK. A weekly or monthly repeat with no day chosen starts on the
 * meeting's own weekday or day of the month.
 */
public class RepeatOptionFragment extends BaseFragment {
    static final List<String> WEEKDAYS = Arrays.asList(
            "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday");

    private RepeatEntity repeat;
    private long startTime;
    private TimeZone timeZone;
    private RadioGroup frequencyGroup;
    private EditText intervalEdit;
    private LinearLayout weekdaysLayout;
    private EditText monthDaysEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        RepeatEntity given = args.getParcelable("RepeatEntity") != null
                ? ParcelUtils.<RepeatEntity>unwrap(args.getParcelable("RepeatEntity")) : null;
        repeat = given != null ? given : new RepeatEntity(RepeatEntity.FREQ_NEVER, RepeatEntity.END_NEVER);
        startTime = args.getLong("startTime", System.currentTimeMillis());
        TimeZone zone = (TimeZone) args.getSerializable("extra_timezone");
        timeZone = zone != null ? zone : TimeZone.getDefault();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.fragment_repeat_option_h, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        frequencyGroup = view.findViewById(IdRes.rg_repeat_frequency);
        intervalEdit = view.findViewById(IdRes.et_repeat_interval);
        weekdaysLayout = view.findViewById(IdRes.layout_repeat_weekdays);
        monthDaysEdit = view.findViewById(IdRes.et_repeat_month_days);
        for (String day : WEEKDAYS) {
            CheckBox box = new CheckBox(view.getContext());
            box.setText(day);
            box.setTag(day);
            weekdaysLayout.addView(box);
        }
        showRepeat();
        frequencyGroup.setOnCheckedChangeListener((group, checkedId) -> updateDayViews(frequencyOf(checkedId)));
        view.findViewById(IdRes.btn_repeat_done).setOnClickListener(v -> onDone());
    }

    private void showRepeat() {
        frequencyGroup.check(idOf(repeat.getFreqType()));
        intervalEdit.setText(String.valueOf(Math.max(1, repeat.getInterval())));
        for (int i = 0; i < weekdaysLayout.getChildCount(); i++) {
            CheckBox box = (CheckBox) weekdaysLayout.getChildAt(i);
            box.setChecked(repeat.getFreqType() == RepeatEntity.FREQ_WEEKLY && repeat.getSelectDays().contains(box.getTag()));
        }
        if (repeat.getFreqType() == RepeatEntity.FREQ_MONTHLY) {
            monthDaysEdit.setText(TextUtils.join(",", repeat.getSelectDays()));
        }
        updateDayViews(repeat.getFreqType());
    }

    private void updateDayViews(int freq) {
        weekdaysLayout.setVisibility(freq == RepeatEntity.FREQ_WEEKLY ? View.VISIBLE : View.GONE);
        monthDaysEdit.setVisibility(freq == RepeatEntity.FREQ_MONTHLY ? View.VISIBLE : View.GONE);
        intervalEdit.setVisibility(freq == RepeatEntity.FREQ_DAILY || freq == RepeatEntity.FREQ_WEEKLY
                ? View.VISIBLE : View.GONE);
    }

    private static int idOf(int freq) {
        switch (freq) {
            case RepeatEntity.FREQ_DAILY:
                return IdRes.rb_repeat_daily;
            case RepeatEntity.FREQ_WEEKLY:
                return IdRes.rb_repeat_weekly;
            case RepeatEntity.FREQ_MONTHLY:
                return IdRes.rb_repeat_monthly;
            default:
                return IdRes.rb_repeat_never;
        }
    }

    private static int frequencyOf(int checkedId) {
        if (checkedId == IdRes.rb_repeat_daily) return RepeatEntity.FREQ_DAILY;
        if (checkedId == IdRes.rb_repeat_weekly) return RepeatEntity.FREQ_WEEKLY;
        if (checkedId == IdRes.rb_repeat_monthly) return RepeatEntity.FREQ_MONTHLY;
        return RepeatEntity.FREQ_NEVER;
    }

    /** The choice on screen, with the meeting's own day for a weekly/monthly repeat without one. */
    RepeatEntity readRepeat() {
        int freq = frequencyOf(frequencyGroup.getCheckedRadioButtonId());
        RepeatEntity result = new RepeatEntity(freq, repeat.getEndType());
        result.setEndDate(repeat.getEndDate());
        int interval = 1;
        try {
            interval = Math.max(1, Integer.parseInt(intervalEdit.getText().toString().trim()));
        } catch (NumberFormatException ignored) {
            // an empty or unreadable interval means every day/week
        }
        result.setInterval(freq == RepeatEntity.FREQ_DAILY || freq == RepeatEntity.FREQ_WEEKLY ? interval : 1);
        Calendar start = Calendar.getInstance(timeZone);
        start.setTimeInMillis(startTime);
        List<String> days = new ArrayList<>();
        if (freq == RepeatEntity.FREQ_WEEKLY) {
            for (int i = 0; i < weekdaysLayout.getChildCount(); i++) {
                CheckBox box = (CheckBox) weekdaysLayout.getChildAt(i);
                if (box.isChecked()) days.add((String) box.getTag());
            }
            if (days.isEmpty()) days.add(WEEKDAYS.get(start.get(Calendar.DAY_OF_WEEK) - 1));
        } else if (freq == RepeatEntity.FREQ_MONTHLY) {
            for (String d : monthDaysEdit.getText().toString().split(",")) {
                try {
                    int day = Integer.parseInt(d.trim());
                    if (day >= 1 && day <= 31 && !days.contains(String.valueOf(day))) days.add(String.valueOf(day));
                } catch (NumberFormatException ignored) {
                    // skips what is not a day of the month
                }
            }
            if (days.isEmpty()) days.add(String.valueOf(start.get(Calendar.DAY_OF_MONTH)));
        }
        result.setSelectDays(days);
        if (freq == RepeatEntity.FREQ_NEVER) {
            result.setEndType(RepeatEntity.END_NEVER);
            result.setEndDate(null);
        }
        return result;
    }

    private void onDone() {
        Intent data = new Intent();
        data.putExtra("RepeatEntity", ParcelUtils.wrap(readRepeat()));
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }
}
