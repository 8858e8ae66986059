package com.belrazo.binder.ui.action

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import app.action.Assignee
import app.config.R
import app.model.BinderMember
import app.model.Room
import com.belrazo.binder.ui.action.CommitStatus

/**
 * A plain editor of a transaction action on the new-action screen (integration, Jumio, meeting
 * request): title, description, who does it (a member of the conversation) and the button that
 * sends it. Its view model belongs to the hosting activity, which filled it before this opens.
 */
abstract class ActionEditorFragment<T : BaseActionViewModel> : Fragment() {

    protected lateinit var viewModel: T

    /** The activity's view model of this editor. */
    protected abstract fun obtainViewModel(): T

    /** The title a new action starts with. */
    protected abstract fun defaultTitle(): String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = obtainViewModel()
        val destBinderId = arguments?.getString(ARG_DEST_BINDER_ID)
        if (viewModel.binder == null && !destBinderId.isNullOrEmpty()) {
            viewModel.binder = Room(destBinderId)
        }
        if (viewModel.tempBinder.objectId.isNullOrEmpty()) {
            viewModel.createTempConversation()
        }
        val from = viewModel.activeItem ?: viewModel.sourceItem
        if (viewModel.flowConfig.title.isNullOrEmpty()) {
            viewModel.flowConfig.title = from?.title?.takeIf { it.isNotEmpty() } ?: viewModel.commitBinderId ?: defaultTitle()
        }
        if (viewModel.flowConfig.description == null) {
            viewModel.flowConfig.description = viewModel.binderViewToken ?: ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.k2_fragment_action_editor, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindExtraViews(view)
        val titleEdit = view.findViewById<EditText>(R.id.action_editor_title)
        val descriptionEdit = view.findViewById<EditText>(R.id.action_editor_description)
        val assigneeText = view.findViewById<TextView>(R.id.action_editor_assignee)
        val commitButton = view.findViewById<Button>(R.id.action_editor_commit)
        titleEdit.setText(viewModel.flowConfig.title)
        descriptionEdit.setText(viewModel.flowConfig.description)
        fun refresh() {
            val assignee = viewModel.assignees.firstOrNull()?.user
            assigneeText.text = assignee?.displayName ?: getString(R.string.todo_no_assignee)
            commitButton.isEnabled = !viewModel.flowConfig.title.isNullOrBlank() && assignee != null
        }
        titleEdit.doAfterTextChanged {
            viewModel.flowConfig.title = it?.toString()?.trim() ?: ""
            refresh()
        }
        descriptionEdit.doAfterTextChanged { viewModel.flowConfig.description = it?.toString() }
        assigneeText.setOnClickListener {
            val members: List<BinderMember> = viewModel.binder?.binderMembers.orEmpty()
            AlertDialog.Builder(requireContext())
                .setItems(members.map { it.displayName }.toTypedArray()) { _, which ->
                    viewModel.assignees.clear()
                    viewModel.assignees.add(Assignee(null, members[which]))
                    refresh()
                }
                .show()
        }
        commitButton.setOnClickListener {
            viewModel.prepareAction()
            viewModel.commit()
        }
        refresh()
        viewModel.commitStateEvents.observe(viewLifecycleOwner) { state ->
            if (state == CommitStatus.COMMITTED) requireActivity().finish()
        }
        viewModel.errorEvents.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                Toast.makeText(requireContext(), error.message ?: getString(R.string.action_not_sent), Toast.LENGTH_LONG).show()
            }
        }
    }

    /** The editor's own views besides title, description and assignee. */
    protected open fun bindExtraViews(view: View) {}

    companion object {
        const val ARG_DEST_BINDER_ID = "dest_binder_id"

        /** The arguments of an editor for the conversation destBinderId. */
        @JvmStatic
        fun argumentsFor(destBinderId: String?): Bundle =
            Bundle().apply { putString(ARG_DEST_BINDER_ID, destBinderId ?: "") }
    }
}
