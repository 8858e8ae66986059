package com.belrazo.binder.ui.action

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.config.R
import com.belrazo.binder.ui.meetingrequest.MeetRequestViewModel
import schedule.DateAvailability
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The days a meeting request offers, from today over the next two weeks: each checked day is
 * offered with the free start times the meeting-request service works out from the host's
 * availability (a day it has none for is offered with none).
 */
class MeetingScheduleFragment : Fragment() {

    private lateinit var viewModel: MeetRequestViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[MeetRequestViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.k2_fragment_meeting_schedule, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val days = nextDays(Calendar.getInstance(), DAYS)
        val list = view.findViewById<ListView>(R.id.meeting_schedule_days)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        val format = DateFormat.getMediumDateFormat(requireContext())
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice, days.map { format.format(it) })
        for ((index, day) in days.withIndex()) {
            list.setItemChecked(index, viewModel.availabilities.any { it.date == day })
        }
        val dayKey = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        var slotsByDay: Map<String, List<String>> = emptyMap()
        viewModel.queryTimeslots(days.first(), DAYS) { slotsByDay = it }
        list.setOnItemClickListener { _, _, _, _ ->
            val checked = list.checkedItemPositions
            viewModel.availabilities = days.filterIndexed { index, _ -> checked.get(index) }
                .map { DateAvailability(it, slotsByDay[dayKey.format(it)] ?: emptyList()) }
        }
    }

    companion object {
        private const val DAYS = 14

        /** The starts of count days from the day of today on. */
        @JvmStatic
        fun nextDays(today: Calendar, count: Int): List<Date> {
            val day = today.clone() as Calendar
            day.set(Calendar.HOUR_OF_DAY, 0)
            day.set(Calendar.MINUTE, 0)
            day.set(Calendar.SECOND, 0)
            day.set(Calendar.MILLISECOND, 0)
            return (0 until count).map {
                val date = day.time
                day.add(Calendar.DAY_OF_MONTH, 1)
                date
            }
        }
    }
}
