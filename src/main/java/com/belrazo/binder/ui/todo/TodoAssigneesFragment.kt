package com.belrazo.binder.ui.todo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.config.R
import app.model.BinderMember

/**
 * The to-do editor's options: who does the to-do, picked from the members of its conversation
 * (the first row leaves it unassigned). Picking one goes back to the editor.
 */
class TodoAssigneesFragment : Fragment() {

    private lateinit var viewModel: NewTodoViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[NewTodoViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.k2_fragment_todo_assignees, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val members: List<BinderMember> = viewModel.binder?.binderMembers.orEmpty()
        val names = listOf(getString(R.string.todo_no_assignee)) + members.map { it.displayName }
        val list = view.findViewById<ListView>(R.id.todo_assignee_list)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_single_choice, names)
        val current = members.indexOfFirst { it.userId == viewModel.assignee?.userId }
        list.setItemChecked(current + 1, true)
        list.setOnItemClickListener { _, _, position, _ ->
            viewModel.assignTo(if (position == 0) null else members[position - 1])
            parentFragmentManager.popBackStack()
        }
    }
}
