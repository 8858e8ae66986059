/*
 * Fills a date header view from a DateItem: it colors the text as today, upcoming or past, and
 * sets a title built with DateUtils that is prefixed with the today string resource when the date
 * is today.
 */
package calendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import app.config.ColorRes;
import app.config.IdRes;
import app.config.StringRes;
import app.pdfform.DateItem;
import color.ColorUtils2;

import java.util.Calendar;
import java.util.Date;

public class DateLabelFormatter {
    private Context context;

    /**
     * Looks up the title and detail text views by id in the given row.
     */
    static class DateLabelHolder {
        TextView detailView;
        TextView titleView;

        public DateLabelHolder(View itemView) {
            this.titleView = (TextView) itemView.findViewById(IdRes.date_title);
            this.detailView = (TextView) itemView.findViewById(IdRes.date_detail);
        }
    }

    public DateLabelFormatter(Context context) {
        this.context = context;
    }

    /**
     * A null item leaves the view unchanged. A new holder is built on every call, so the views are
     * looked up each time.
     */
    public void bindItem(View view, DateItem dateItem, int index) {
        if (dateItem == null) {
            return;
        }
        DateLabelHolder holder = createHolder(view);
        Date date = dateItem.getDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int colorUpcoming = ColorUtils2.getColor(view, ColorRes.upcoming_date_color);
        int colorPast = ColorUtils2.getColor(view, ColorRes.past_date_color);
        // Today is checked first, so a time later today still gets the today color rather than the
        // upcoming one.
        if (DateUtils.isToday(date.getTime())) {
            int colorToday = ColorUtils2.getColor(view, ColorRes.today_date_color);
            holder.titleView.setTextColor(colorToday);
            holder.detailView.setTextColor(colorToday);
        } else if (date.getTime() > new Date().getTime()) {
            holder.titleView.setTextColor(colorUpcoming);
            holder.detailView.setTextColor(colorUpcoming);
        } else {
            holder.titleView.setTextColor(colorPast);
            holder.detailView.setTextColor(colorPast);
        }
        String dateLabel;
        long time = date.getTime();
        String timeStr;
        // Today and other days add different format flags on top of the date format flags from
        // AndroidUtils.
        if (DateUtils.isToday(time)) {
            timeStr = this.context.getResources().getString(StringRes.today) + " ";
            dateLabel = DateUtils.formatDateTime(this.context, time, com.belrazo.binder.ui.util.AndroidUtils.getDateFormatFlags(this.context) | 0x114);
        } else {
            dateLabel = DateUtils.formatDateTime(this.context, time, com.belrazo.binder.ui.util.AndroidUtils.getDateFormatFlags(this.context) | 0x116);
            timeStr = "";
        }
        holder.titleView.setText(timeStr + dateLabel);
        // 8 is View.GONE, so the detail line is hidden on every bind and only the title shows.
        holder.detailView.setVisibility(8);
    }

    public DateLabelHolder createHolder(View view) {
        return new DateLabelHolder(view);
    }
}
