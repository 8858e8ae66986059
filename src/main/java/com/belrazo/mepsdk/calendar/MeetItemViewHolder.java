package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.IdRes;
import app.model.UserBinder;
import app.pdfform.DateItem;

/**
 * A meet row of the calendar: its topic and time range, and a restart hint for a meet that can be
 * started again. A tap goes to the adapter's click listener with the row's DateItem as the tag.
 */
public class MeetItemViewHolder extends RecyclerView.ViewHolder {
    private final Context context;
    private final TextView topicView;
    private final TextView timeView;
    private final View restartView;

    public MeetItemViewHolder(Context context, View itemView, View.OnClickListener clickListener) {
        super(itemView);
        this.context = context;
        topicView = itemView.findViewById(IdRes.tv_meet_topic);
        timeView = itemView.findViewById(IdRes.tv_meet_time);
        restartView = itemView.findViewById(IdRes.tv_meet_restart);
        itemView.setOnClickListener(clickListener);
    }

    public void bind(DateItem item, boolean canRestart) {
        itemView.setTag(item);
        UserBinder meet = item.getBinder();
        if (meet == null) {
            return;
        }
        topicView.setText(meet.getMeetTopic());
        long start = meet.getScheduledStartTime();
        long end = meet.getScheduledEndTime();
        if (start > 0) {
            timeView.setText(DateUtils.formatDateRange(context, start, end > start ? end : start,
                    DateUtils.FORMAT_SHOW_TIME));
            timeView.setVisibility(View.VISIBLE);
        } else {
            timeView.setVisibility(View.GONE);
        }
        restartView.setVisibility(canRestart ? View.VISIBLE : View.GONE);
    }
}
