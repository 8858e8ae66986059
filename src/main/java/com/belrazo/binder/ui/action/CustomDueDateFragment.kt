/*
 * Lets the user enter a number from 1 to 99 and pick days or weeks, then turns the pair into
 * milliseconds on Done. The number field runs through RangeInputFilter, and the dropdown only
 * records its chosen position. onDoneClicked reads both, writes the result or noneValue to the
 * shared view model's expiryEvents, and pops the page. The view model must be set through
 * newInstance or updateViewModel before Done is pressed. Done is reached both through the menu
 * button's own click listener and through onOptionsItemSelected.
 */
package com.belrazo.binder.ui.action

import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.fragment.app.Fragment
import base.BaseFragment
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import res.R

class CustomDueDateFragment : BaseFragment() {
    private lateinit var mNumberEt: TextInputEditText
    private lateinit var mDaysOrWeeksTv: AutoCompleteTextView
    /**
     * Shared with the editor that opened this page; because it is lateinit, reading it before
     * newInstance or updateViewModel sets it throws.
     */
    private lateinit var viewModel: ActionViewModel<*>
    /**
     * Dropdown position; it stays 0, meaning days, until the user picks an item.
     */
    private var selectionIndex: Int = 0

    // Accepts only input that keeps the number within 1..99.
    class RangeInputFilter : InputFilter {
        private val minValue = 1
        private val maxValue = 99

        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            try {
                // Checks the text as it would read after the edit. "9" then "5" gives 95,
                // which is kept; "10" then "0" gives 100, which is dropped.
                val input = dest.replaceRange(dstart, dend, source.subSequence(start, end)).toString().toInt()
                // Returning null keeps the edit exactly as typed.
                if (maxValue >= input && input >= minValue) {
                    return null
                }
            } catch (nfe: NumberFormatException) {
                // A result that is empty or not all digits lands here and falls through to
                // rejection.
                nfe.printStackTrace()
            }
            // An empty string drops the inserted text; a deletion already has an empty source, so
            // it still goes through, which is how the field can be cleared.
            return ""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items the host already placed so that only the confirm menu shows.
        menu.clear()
        inflater.inflate(R.menu.confirm_action_menu, menu)
        menu.findItem(R.id.action_done)?.let {
            // A custom action view takes the clicks itself, so it calls onDoneClicked directly
            // rather than relying on onOptionsItemSelected.
            it.actionView = MenuButton(requireContext()).apply {
                text = getString(R.string.Done)
                setOnClickListener { onDoneClicked() }
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_done -> {
                onDoneClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_action_custom_due_date, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mNumberEt = view.findViewById(R.id.et_number)
        // Replaces any filters set in the layout, so the range check is the only one applied.
        mNumberEt.filters = arrayOf(RangeInputFilter())

        mDaysOrWeeksTv = view.findViewById(R.id.tv_days_weeks)
        // The order days then weeks must match the index test in onDoneClicked.
        mDaysOrWeeksTv.setAdapter(ArrayAdapter(
            requireContext(),
            android.R.layout.simple_list_item_1,
            listOf(
                getString(R.string.days),
                getString(R.string.weeks)
            )
        ))

        mDaysOrWeeksTv.setOnItemClickListener(::onDaysOrWeeksSelected)
    }

    private fun onDoneClicked() {
        // A blank field is treated as clearing the due date rather than as an error.
        if (!mNumberEt.text?.trim().isNullOrEmpty()) {
            // Two weeks gives 86400000 × 14 = 1209600000 ms; three days gives 259200000 ms.
            val input = mNumberEt.text.toString().trim().toInt()
            Log.d(TAG, "onOptionsItemSelected: input=$input, selectionIndex=$selectionIndex")

            // Index 0 is days, any other index is weeks.
            viewModel.expiryEvents.setValue(DueDateOptions.oneDayMillis * if (selectionIndex == 0) input else input * 7)
            Log.d(TAG, "onOptionsItemSelected: converted due date -> ${viewModel.expiryEvents.value}")
        } else {
            Log.d(TAG, "onOptionsItemSelected: clear due date")
            // noneValue is 0, the option labelled never in DueDateOptions.
            viewModel.expiryEvents.setValue(DueDateOptions.noneValue)
        }
        // Leaves the page in both branches once the value has been written.
        parentFragmentManager.popBackStack()
    }

    /** A recreated page gets the editor's view model back from the editor. */
    fun updateViewModel(vm: ActionViewModel<*>) {
        viewModel = vm
    }

    private fun onDaysOrWeeksSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        selectionIndex = position
    }

    companion object {
        private const val TAG = "CustomDueDateFragment"

        /**
         * A page that the system makes again gets its viewModel from the editor through
         * updateViewModel.
         */
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            // The view model is assigned directly, and it must be supplied again through
            // updateViewModel if the system recreates the page.
            return CustomDueDateFragment().also { fragment -> fragment.viewModel = viewModel }
        }
    }
}
