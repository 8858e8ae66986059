package com.belrazo.binder.ui.todo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.config.R
import com.belrazo.binder.ui.action.CommitStatus

/**
 * The to-do editor of the new-action screen: title, description, who does it (the options
 * screen, [TodoAssigneesFragment]) and the button that creates or saves the to-do. Its
 * [NewTodoViewModel] belongs to the hosting activity, which filled it before this opens.
 */
class TodoFragment : Fragment() {

    private lateinit var viewModel: NewTodoViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[NewTodoViewModel::class.java]
        viewModel.start(arguments?.getString(ARG_DEST_BINDER_ID))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.k2_fragment_todo, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titleEdit = view.findViewById<EditText>(R.id.todo_title)
        val descriptionEdit = view.findViewById<EditText>(R.id.todo_description)
        val assigneeText = view.findViewById<TextView>(R.id.todo_assignee)
        val commitButton = view.findViewById<Button>(R.id.todo_commit)
        titleEdit.setText(viewModel.title.value)
        descriptionEdit.setText(viewModel.description.value)
        titleEdit.doAfterTextChanged {
            viewModel.title.value = it?.toString()
            commitButton.isEnabled = viewModel.canCommit()
        }
        descriptionEdit.doAfterTextChanged { viewModel.description.value = it?.toString() }
        assigneeText.text = viewModel.assignee?.displayName ?: getString(R.string.todo_no_assignee)
        assigneeText.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, TodoAssigneesFragment())
                .addToBackStack(null)
                .commit()
        }
        commitButton.setText(if (viewModel.hasActiveItem()) R.string.todo_save else R.string.todo_create)
        commitButton.isEnabled = viewModel.canCommit()
        commitButton.setOnClickListener { viewModel.commit() }
        viewModel.commitStateEvents.observe(viewLifecycleOwner) { state ->
            commitButton.isEnabled = state != CommitStatus.COMMITTING && viewModel.canCommit()
            if (state == CommitStatus.COMMITTED) requireActivity().finish()
        }
        viewModel.errorEvents.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                Toast.makeText(requireContext(), error.message ?: getString(R.string.todo_not_saved), Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        private const val ARG_DEST_BINDER_ID = "dest_binder_id"

        /** The editor for a to-do of the conversation destBinderId (empty when none is given). */
        @JvmStatic
        fun newInstance(destBinderId: String?): Fragment = TodoFragment().apply {
            arguments = Bundle().apply { putString(ARG_DEST_BINDER_ID, destBinderId ?: "") }
        }
    }
}
