/*
 * Builds the list of due-date choices in milliseconds and gives each one a label. The fixed
 * options are never, 3, 5, 7 and 14 days, plus a custom entry marked by -1. buildOptions can
 * insert one extra positive value and sorts with the custom entry kept last. getOptionLabels maps
 * 0 to never, -1 to custom and any other value to an "in" plus duration string.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import com.belrazo.util.Log
import res.R
import app.util.DateFormatUtils

class DueDateOptions {
    companion object {
        /**
         * Zero marks "no due date"; it sorts first because every other non-custom value is
         * positive.
         */
        val noneValue = 0L
        val oneDayMillis = 86400000L
        /**
         * A negative marker, so it cannot collide with a real duration.
         */
        val customValue = -1L

        private val threeDaysMillis = 3 * oneDayMillis
        private val fiveDaysMillis = 5 * oneDayMillis
        private val sevenDaysMillis = 7 * oneDayMillis
        private val fourteenDaysMillis = 14 * oneDayMillis

        private val options = listOf(
            noneValue,
            threeDaysMillis,
            fiveDaysMillis,
            sevenDaysMillis,
            fourteenDaysMillis,
            customValue)

        // The custom option always sorts last.
        private fun compareDueDates(d1: Long?, d2: Long?): Int = when {
            // If both values are custom this still returns 1, which sort treats as a tie only
            // loosely but never fails on.
            d1 == customValue -> 1
            d2 == customValue -> -1
            else -> d1!!.compareTo(d2!!)
        }

        private val comparator = Comparator<Long> { d1, d2 -> compareDueDates(d1, d2) }

        /**
         * Labels line up index by index with itemIds, so the result can sit beside the list from
         * buildOptions.
         */
        fun getOptionLabels(context: Context, itemIds: List<Long>): Array<String?> = Array(itemIds.size) { i ->
            itemIds[i].let { id ->
                when {
                    (id == noneValue) -> context.getString(R.string.never)
                    (id == customValue) -> context.getString(R.string.due_date_custom)
                    else -> context.getString(R.string.in_x, DateFormatUtils.formatDuration(context, itemIds[i]))
                }
            }
        }

        /**
         * For custom = 10 days (864000000), the result is [0, 3d, 5d, 7d, 10d, 14d, -1]; for
         * custom = 3 days nothing is added, and 0 or a negative value is ignored.
         */
        fun buildOptions(custom: Long): List<Long> = options.toMutableList().apply {
            if (custom > 0 && indexOf(custom) == -1) {
                Log.d("NewActionFragment", "toValues: $custom is added")
                add(custom)
            }
            sortWith(comparator)
        }
    }
}
