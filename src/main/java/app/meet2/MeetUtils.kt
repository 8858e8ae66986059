package app.meet2

import app.model.UserBinder
import app.util.BinderUtil
import app.util.DateTimeUtils
import java.util.Calendar

/**
 * True when the meet's scheduled start falls on the same day as timeInMillis.
 */
fun UserBinder.isOnDay(timeInMillis: Long) =
    DateTimeUtils.isSameDay(BinderUtil.getScheduledStartTime(this), timeInMillis)

/**
 * Uses the default time zone and locale.
 */
fun UserBinder.startCalendar() = Calendar.getInstance().apply { timeInMillis = BinderUtil.getScheduledStartTime(this@startCalendar) }
