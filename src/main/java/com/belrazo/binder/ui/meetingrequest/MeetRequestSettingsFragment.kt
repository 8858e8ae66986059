package com.belrazo.binder.ui.meetingrequest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.config.R
import com.belrazo.binder.ui.action.MeetingScheduleFragment

/** A meeting request's settings: the meeting's length in minutes and the days offered. */
class MeetRequestSettingsFragment : Fragment() {

    private lateinit var viewModel: MeetRequestViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[MeetRequestViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.k2_fragment_meet_request_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val duration = view.findViewById<EditText>(R.id.meet_request_duration)
        duration.setText(viewModel.meetRequest.duration.toString())
        // A length that is not a positive number keeps the last valid one.
        duration.doAfterTextChanged { text ->
            text?.toString()?.toIntOrNull()?.takeIf { it > 0 }?.let { viewModel.meetRequest.duration = it }
        }
        view.findViewById<View>(R.id.meet_request_schedule).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, MeetingScheduleFragment())
                .addToBackStack(null)
                .commit()
        }
    }
}
