/*
 * Formats a length in milliseconds as localized hours and minutes, rounding leftover time up to
 * the next whole minute. Any length under a minute reads as one minute.
 */
package app.util;

import android.content.Context;

import app.config.StringRes;

public class DurationFormatter {

    public static String formatDuration(Context context, long length) {
        StringBuffer bf = new StringBuffer();

        // Every length below 60,000 ms, including zero and negative values, reads as one minute.
        if (length < 60 * 1000) {
            bf.append(context.getString(StringRes.duration_minute, 1));
            return bf.toString();
        }

        if (length < 1000) {
            return "";
        }

        long hours = length / (60 * 60 * 1000);
        if (hours > 0) {
            length -= hours * 60 * 60 * 1000;
            if (hours > 1) {
                bf.append(context.getString(StringRes.duration_hours, hours));
            } else {
                bf.append(context.getString(StringRes.duration_hour, hours));
            }
            bf.append(' ');
        }

        // Minutes round up. 3,661,000 ms leaves 61,000 after the hour, giving one hour and two
        // minutes. An exact 3,600,000 leaves 0, so no minute part is added.
        long minutes = length % (60 * 1000) == 0 ? length / (60 * 1000) : length / (60 * 1000) + 1;
        if (minutes > 0) {
            if (minutes > 1) {
                bf.append(context.getString(StringRes.duration_minutes, minutes));
            } else {
                bf.append(context.getString(StringRes.duration_minute, minutes));
            }
        }

        return bf.toString();
    }
}
