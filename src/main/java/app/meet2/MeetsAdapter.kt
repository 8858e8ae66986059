/*
 * Shows meetings as RecyclerView rows, each with a date badge, a time range and at most one kind
 * of action control. Rows come from the AsyncListDiffer's current list, while the separate items
 * list only decides which rows get the restart action. Binding resets recycled state, picks a
 * past, declined or upcoming style, and then refreshButtons picks an action by priority and stores
 * a CalendarActions.ActionTag on the button. One shared click listener receives row and button
 * clicks and can read the meet or tag set during binding.
 */
package app.meet2

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.config.ColorRes
import app.config.ColorRes2
import app.config.IdRes
import app.config.LayoutRes
import app.config.ResourceIds
import app.config.StringRes
import app.model.UserBinder
import app.util.BinderUtil
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.calendar.CalendarActions
import java.util.ArrayList
import java.util.Calendar
import color.ColorUtils2

class MeetsAdapter(private val context: Context, private val clickListener: View.OnClickListener?) : RecyclerView.Adapter<MeetsAdapter.MeetViewHolder>() {

    companion object {
        /**
         * Sorts by BinderUtil.getSortTime, earliest first. DESCENDING_ORDER flips the sign of the
         * same comparison.
         */
        val ASCENDING_ORDER = Comparator<UserBinder> { t0, t1 -> compareAscending(t0, t1) }
        private val DESCENDING_ORDER = Comparator<UserBinder> { t0, t1 -> compareDescending(t0, t1) }
        val ascendingComparator: Comparator<UserBinder>
            get() = ASCENDING_ORDER

        private fun compareDescending(t0: UserBinder?, t1: UserBinder?): Int {

            // Negating the comparison turns a result of 1 into -1, so later sort times come first.
            return -BinderUtil.getSortTime(t0).compareTo(BinderUtil.getSortTime(t1))
        }

        private fun compareAscending(t0: UserBinder?, t1: UserBinder?): Int {

            return BinderUtil.getSortTime(t0).compareTo(BinderUtil.getSortTime(t1))
        }

    }

    private val diffCallback = MeetDiffCallback()
    /**
     * The differ posts list changes to this adapter. Item count and binding read its currentList,
     * not items.
     */
    val differ: AsyncListDiffer<UserBinder> = AsyncListDiffer(this, diffCallback)
    /**
     * This list is not used to draw rows. bind only checks whether a meet is present here, and a
     * match switches that row to the restart action.
     */
    val items: MutableList<UserBinder>

    init {
        items = ArrayList()
    }

    override fun onBindViewHolder(holder: MeetViewHolder, position: Int) {
        val binder = differ.currentList[position]
        holder.bind(binder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeetViewHolder {
        val view = LayoutInflater.from(context).inflate(LayoutRes.item_meet, parent, false)
        return MeetViewHolder(view)
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }



    class MeetDiffCallback : DiffUtil.ItemCallback<UserBinder>() {
        override fun areItemsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
            // Items are matched by equals.
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
            // This always returns false, so every item kept across list submissions is reported as
            // changed and rebound.
            return false
        }

    }

    inner class MeetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val defaultColor: Int
        private val pastColor: Int
        private val upcomingColor: Int

        private val titleView: TextView? = itemView.findViewById(IdRes.meet_title)
        private val summaryView: TextView? = itemView.findViewById(IdRes.meet_time)
        private val joinButton: Button? = itemView.findViewById(IdRes.btn_join)
        private val actionsContainer: View? = itemView.findViewById(IdRes.layout_actions)
        private val declineButton: Button? = itemView.findViewById(IdRes.btn_decline)
        private val acceptButton: Button? = itemView.findViewById(IdRes.btn_accept)
        private val monthView: TextView? = itemView.findViewById(IdRes.meet_month)
        private val dayView: TextView? = itemView.findViewById(IdRes.meet_day)

        init {
            // The three colours are resolved once per holder and reused on every bind.
            defaultColor = context.resources.getColor(ColorRes2.meet_month_text)
            pastColor = ColorUtils2.resolveColor(itemView, ColorRes.pastColor)
            upcomingColor = ColorUtils2.resolveColor(itemView, ColorRes.upcomingColor)

            // The row and all three buttons share one listener. The row's tag holds the UserBinder
            // and each button's tag holds an ActionTag, which is how the listener can tell clicks
            // apart.
            itemView.setOnClickListener(clickListener)
            if (joinButton != null) {
                joinButton.setOnClickListener(clickListener)
            }
            if (declineButton != null) {
                declineButton.setOnClickListener(clickListener)
            }
            if (acceptButton != null) {
                acceptButton.setOnClickListener(clickListener)
            }
        }

        fun bind(meet: UserBinder) {
            val isPast = BinderUtil.isExpired(meet)
            Log.d("MeetsAdapter", "bind: meet=$meet, isPast=$isPast")

            itemView.tag = meet

            titleView?.text = meet.name

            // The scheduled icon appears only when the board is enabled, a start time is
            // scheduled, the meeting has not started, there are no participants and the meet is
            // not expired. Otherwise the icon is cleared so a recycled row doesn't keep it.
            if (meet.boardInfo.isEnabled() && meet.scheduledStartTime > 0 && meet.meetStartTime <= 0 && !meet.hasParticipants() && !isPast) {
                titleView?.setCompoundDrawablesWithIntrinsicBounds(ResourceIds.ic_meet_scheduled, 0, 0, 0)
            } else {
                titleView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }

            val startTime = BinderUtil.getScheduledStartTime(meet)
            val endTime = BinderUtil.getEndTime(meet)


            val startTimeStr = DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_TIME or AndroidUtils.getDateFormatFlags(context))
            val endTimeStr = DateUtils.formatDateTime(context, endTime, DateUtils.FORMAT_SHOW_TIME or AndroidUtils.getDateFormatFlags(context))

            var calendar = Calendar.getInstance()
            calendar.timeInMillis = startTime
            // %td gives a two-digit day and %tb the locale's short month name: a start on 5 March
            // gives "05" and "Mar" in an English locale.
            dayView?.text = String.format("%td", calendar)
            monthView?.text = String.format("%tb", calendar)

            // Holders are recycled, so all action controls are hidden and strike-through is
            // cleared first. The branches below and refreshButtons turn back on only what applies.
            joinButton?.visibility = View.GONE
            actionsContainer?.visibility = View.GONE
            if (titleView != null) {
                titleView.paintFlags = titleView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }

            // This is true when the meet equals an entry in items.
            val isLastMeet = items.firstOrNull { it == meet } != null

            // Example: an expired meet that is also in items skips this branch, falls through to
            // the RSVP check or the upcoming style, and then gets the restart button.
            if (isPast && !isLastMeet) {
                //Past date
                monthView?.setTextColor(pastColor)
                dayView?.setTextColor(pastColor)
                summaryView?.text = context.getString(StringRes.time_range, startTimeStr, endTimeStr)

                // For a recorded past meet, the recording icon replaces any scheduled icon and is
                // tinted through compoundDrawables[0], which is the left drawable.
                if (meet.meetRecord != null) {
                    titleView?.setCompoundDrawablesWithIntrinsicBounds(ResourceIds.ic_recording, 0, 0, 0)

                    if (titleView != null) {
                        val compoundDrawables = titleView.compoundDrawables
                        if (compoundDrawables != null) {
                            val drawable: Drawable? = compoundDrawables[0]
                            if (drawable != null) {
                                DrawableCompat.setTint(drawable, ColorUtils2.resolveColor(titleView, ColorRes.recordingIconColor))
                            }
                        }
                    }
                }

            } else if (meet.rsvpStatus == 20) {
                // This branch is reached for rsvpStatus 20 when the row is not styled as past. The
                // date is greyed, the title struck through, and the declined text shown instead of
                // the time range.
                monthView?.setTextColor(pastColor)
                dayView?.setTextColor(pastColor)
                if (titleView != null) {
                    titleView.paintFlags = titleView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                summaryView?.text = context.getString(StringRes.declined)
            } else {
                // Upcoming rows use the default colour for the month but the upcoming colour for
                // the day.
                monthView?.setTextColor(defaultColor)
                dayView?.setTextColor(upcomingColor)
                summaryView?.text = context.getString(StringRes.time_range, startTimeStr, endTimeStr)
            }
            refreshButtons(meet, isLastMeet)
        }

        /**
         * Checks run in order and stop at the first match. Meets in items get restart (action 4).
         * Joinable meets get rejoin (2) when LiveMeetManager reports their session key as current,
         * otherwise join (1). Pending meets get start (0). Auto-joinable meets get accept (3) and
         * decline (5) in the actions container. If nothing matches, the controls stay hidden from
         * bind's reset.
         */
        private fun refreshButtons(meet: UserBinder, isLater: Boolean) {
            if (isLater) {
                if (joinButton != null) {
                    joinButton.visibility = View.VISIBLE
                    val tag = CalendarActions.ActionTag()
                    tag.meet = meet
                    tag.action = 4
                    joinButton.tag = tag
                    // Restart is offered whatever the meet's join or pending state, because this
                    // check comes first.
                    joinButton.setText(StringRes.restart)
                    Log.d("MeetsAdapter", "refreshButtons: restart")
                }
            } else if (BinderUtil.canJoinBinderMeet(meet, false, false)) {
                if (joinButton != null) {
                    joinButton.visibility = View.VISIBLE
                    val tag = CalendarActions.ActionTag()
                    tag.meet = meet
                    // The tag is attached before its action is set. It is the same object, so the
                    // action assigned below is what the button carries.
                    joinButton.tag = tag
                    if (LiveMeetManager.isCurrentMeet(meet.meetSessionKey)) {
                        tag.action = 2
                        joinButton.setText(StringRes.rejoin)
                        Log.d("MeetsAdapter", "refreshButtons: rejoin")
                    } else {
                        tag.action = 1
                        joinButton.setText(StringRes.join)
                        Log.d("MeetsAdapter", "refreshButtons: join")
                    }
                }
            } else if (BinderUtil.isPendingMeet(meet)) {
                if (joinButton != null) {
                    joinButton.visibility = View.VISIBLE
                    joinButton.setText(StringRes.start)
                    val tag = CalendarActions.ActionTag()
                    tag.action = 0
                    tag.meet = meet
                    joinButton.tag = tag
                    Log.d("MeetsAdapter", "refreshButtons: start")
                }
            } else if (BinderUtil.canAutoJoin(meet)) {
                // Without an actions container, accept and decline are neither shown nor tagged.
                if (actionsContainer != null) {
                    actionsContainer.visibility = View.VISIBLE
                    var tag = CalendarActions.ActionTag()
                    tag.action = 3
                    tag.meet = meet
                    acceptButton?.tag = tag
                    // A fresh tag keeps accept and decline from sharing, and overwriting, a single
                    // ActionTag.
                    tag = CalendarActions.ActionTag()
                    tag.action = 5
                    tag.meet = meet
                    declineButton?.tag = tag
                    Log.d("MeetsAdapter", "refreshButtons: accept / decline")
                }
            }
        }
    }
}
