package app.flows;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.config.ColorRes;
import app.config.StringRes;

/** A flow row's status: overdue, due today or the user's turn. */
public class FlowStatusView extends AppCompatTextView {
    public FlowStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showOverdue() {
        setText(StringRes.overdue);
        setTextColor(getResources().getColor(ColorRes.overdue));
    }

    public void showDueToday() {
        setText(StringRes.due_today);
        setTextColor(getResources().getColor(ColorRes.upcoming_date_color));
    }

    public void showUpcoming() {
        setText(StringRes.d_flow_your_turn);
        setTextColor(getResources().getColor(ColorRes.upcoming_date_color));
    }
}
