package repeat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.vo.RepeatEntity;

import java.util.Calendar;
import java.util.TimeZone;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import base.BaseFragment;
import parcel.ParcelUtils;

/**
 * Chooses when a repeating meeting stops: never, or on a date. Opened with the repeat choice
 * ("RepeatEntity"), the meeting start ("extra_schedule_meet_start_time") and its zone
 * ("extra_timezone"); Done returns the choice under "RepeatEntity" with RESULT_OK. The series
 * ends at the end of the chosen day in the meeting's zone, which must not be before the start.
 */
public class RepeatEndFragment extends BaseFragment {
    private RepeatEntity repeat;
    private long startTime;
    private TimeZone timeZone;
    private RadioGroup endGroup;
    private DatePicker datePicker;
    private TextView errorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        RepeatEntity given = args.getParcelable("RepeatEntity") != null
                ? ParcelUtils.<RepeatEntity>unwrap(args.getParcelable("RepeatEntity")) : null;
        repeat = given != null ? given : new RepeatEntity(RepeatEntity.FREQ_NEVER, RepeatEntity.END_NEVER);
        startTime = args.getLong("extra_schedule_meet_start_time", System.currentTimeMillis());
        TimeZone zone = (TimeZone) args.getSerializable("extra_timezone");
        timeZone = zone != null ? zone : TimeZone.getDefault();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.fragment_repeat_end_h, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        endGroup = view.findViewById(IdRes.rg_repeat_end);
        datePicker = view.findViewById(IdRes.dp_repeat_end);
        errorView = view.findViewById(IdRes.tv_repeat_end_error);
        Calendar shown = Calendar.getInstance(timeZone);
        shown.setTimeInMillis(repeat.getEndDate() != null ? repeat.getEndDate().getTime() : startTime);
        datePicker.updateDate(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
        endGroup.check(repeat.getEndType() == RepeatEntity.END_ON_DATE ? IdRes.rb_repeat_end_on_date : IdRes.rb_repeat_end_never);
        datePicker.setVisibility(repeat.getEndType() == RepeatEntity.END_ON_DATE ? View.VISIBLE : View.GONE);
        endGroup.setOnCheckedChangeListener((group, checkedId) ->
                datePicker.setVisibility(checkedId == IdRes.rb_repeat_end_on_date ? View.VISIBLE : View.GONE));
        view.findViewById(IdRes.btn_repeat_done).setOnClickListener(v -> onDone());
    }

    /** The choice on screen, or null when the end date falls before the meeting starts. */
    RepeatEntity readRepeat() {
        RepeatEntity result = new RepeatEntity(repeat.getFreqType(), RepeatEntity.END_NEVER);
        result.setInterval(repeat.getInterval());
        result.setSelectDays(repeat.getSelectDays());
        if (endGroup.getCheckedRadioButtonId() == IdRes.rb_repeat_end_on_date) {
            Calendar end = Calendar.getInstance(timeZone);
            end.clear();
            end.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 23, 59, 59);
            if (end.getTimeInMillis() < startTime) {
                return null;
            }
            result.setEndType(RepeatEntity.END_ON_DATE);
            result.setEndDate(end.getTime());
        }
        return result;
    }

    private void onDone() {
        RepeatEntity result = readRepeat();
        if (result == null) {
            errorView.setText(StringRes.repeat_end_before_start_h);
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        Intent data = new Intent();
        data.putExtra("RepeatEntity", ParcelUtils.wrap(result));
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }
}
