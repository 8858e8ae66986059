package com.belrazo.binder.ui.meetingrequest

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.config.R
import app.meet.SessionManager
import com.belrazo.binder.ui.action.ActionEditorFragment
import com.belrazo.binder.ui.action.ActionPreviewFragment

/**
 * The editor of a meeting request on the new-action screen: title, description, who picks the
 * time, and the request's settings ([MeetRequestSettingsFragment]: length and days offered). The
 * signed-in user asks for the meeting; its preview shows the times offered and sends it.
 */
class MeetingRequestFragment : ActionEditorFragment<MeetRequestViewModel>() {

    override fun obtainViewModel(): MeetRequestViewModel =
        ViewModelProvider(requireActivity())[MeetRequestViewModel::class.java]

    override fun defaultTitle(): String = getString(R.string.Meeting_Request)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (viewModel.meetRequest.organizer == null) {
            viewModel.meetRequest.organizer = SessionManager.getInstance().currentUser
        }
    }

    override fun bindExtraViews(view: View) {
        val settings = view.findViewById<View>(R.id.action_editor_settings)
        settings.visibility = View.VISIBLE
        settings.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, MeetRequestSettingsFragment())
                .addToBackStack(null)
                .commit()
        }
    }

    /** A meeting request is sent from its preview, which shows the times it offers. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val next = view.findViewById<Button>(R.id.action_editor_commit)
        next.setText(R.string.next)
        next.setOnClickListener {
            viewModel.prepareAction()
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ActionPreviewFragment.createFragment(viewModel), "action_preview_fragment")
                .addToBackStack(null)
                .commit()
        }
    }

    companion object {
        /** The editor for a meeting request in the conversation destBinderId. */
        @JvmStatic
        fun newInstance(destBinderId: String?): Fragment = MeetingRequestFragment().apply {
            arguments = argumentsFor(destBinderId)
        }
    }
}
