/*
 * Shows and edits the reminder date of a to-do. It works directly on the state of the view model
 * it is given. Tapping the field opens a date-time picker, and the chosen timestamp is written
 * into that state before the field text is refreshed. A picker result with the matching tag sets
 * the date back to 0, which means no reminder.
 */
package todo2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import base.BaseFragment
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import todo.PickerListener
import ui.DateTimePicker

class TodoOptionsFragment : BaseFragment(), PickerListener {
    /**
     * Must be set before the view is created, either by newInstance or by the host fragment, or
     * the first read throws.
     */
    lateinit var viewModel : TransactionTodoViewModel
    private lateinit var remindMeEditText : TextInputEditText

    private fun onRemindMeClicked(view: View) {
        Log.d("TransactionToDoOptionsFragment", "onViewCreated: set reminder date")
        DateTimePicker.show(
            context,
            this,
            viewModel.getState().remindDate,
            "REMIND_DATE_PICKER",
            this
        ) { timestamp -> onReminderDateSelected(timestamp) }
    }

    private fun onReminderDateSelected(timestamp: Long) {
            viewModel.getState().remindDate = timestamp
            updateRemindMeText()
    }

    /**
     * A remindDate of 0 means no reminder and gives an empty field; any other value is formatted
     * into the reminder string.
     */
    private fun updateRemindMeText() {
        val remindDate =  viewModel.getState().remindDate
        if (remindDate != 0L) {
            remindMeEditText.setText(
                getString(
                    StringRes.remind_date_format,
                    AndroidUtils.formatDateTime(requireContext(), viewModel.getState().remindDate)
                )
            )
        } else {
            remindMeEditText.setText("")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes the items the host put in the menu while this screen is shown.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view:View, savedInstanceState: Bundle?) {
        // The fragment asks for the options menu so that onCreateOptionsMenu runs and clears it.
        super.setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)

        remindMeEditText = view.findViewById(IdRes.et_remind_me)
        remindMeEditText.setOnClickListener {
            onRemindMeClicked(it)
        }

        // The text is only filled in for a positive date, so a fresh screen keeps the layout's own
        // empty field.
        if ( viewModel.getState().remindDate > 0) {
            updateRemindMeText()
        }
    }

    override fun onPickerResult(tag: String?, result: View?) {
        // Only results from the reminder picker clear the date; results under other tags are
        // ignored.
        if ("REMIND_DATE_PICKER" == tag) {
            viewModel.getState().remindDate = 0L
            updateRemindMeText()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutRes.fragment_todo_options, container, false)
        return view
    }

    companion object {
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            val fragment = TodoOptionsFragment()
            // The cast throws for any ActionViewModel that is not a TransactionTodoViewModel.
            fragment.viewModel = viewModel as TransactionTodoViewModel
            return fragment
        }
    }
}
