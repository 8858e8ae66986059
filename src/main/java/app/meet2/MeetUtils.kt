/*
 * Helpers that place a meet in time by its scheduled start, either as a same-day test or as a
 * Calendar.
 */
package app.meet2

import app.model.UserBinder
import app.util.BinderUtil
import app.util.DateTimeUtils
import java.util.Calendar

fun isOnDay(meet: UserBinder, timeInMillis: Long) =
    DateTimeUtils.isSameDay(BinderUtil.getScheduledStartTime(meet), timeInMillis)

fun startCalendar(meet: UserBinder) = Calendar.getInstance().apply { timeInMillis = BinderUtil.getScheduledStartTime(meet) }
