/*
 * Lets the user enter a title and description before opening a flow preview, reading defaults from
 * an activity-scoped CreateFlowViewModel and writing the results back to it. Each text change
 * refreshes the Next action, which is enabled only while the trimmed title is non-empty. Tapping
 * Next, or selecting its menu item, runs performNext. That method copies both fields into the view
 * model and pushes FlowPreviewFragment onto the back stack.
 */
package app.topic.details

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.flow.CreateFlowViewModel
import app.flow.FlowPreviewFragment
import app.util.FlowIllustrationLink
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.MenuButton

class AddDetailsFragment : BaseFragment(), TextWatcher {
    companion object {
        fun newInstance(): Fragment {
            return AddDetailsFragment()
        }
    }

    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var etTitle: TextInputEditText
    private lateinit var etDescription: TextInputEditText
    /**
     * This is null until the options menu is built, and setNextMenuEnabled does nothing while it
     * is null.
     */
    private var nextItem: MenuItem? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The inflated view is also stored in rootView, so performNext can clear focus from the
        // whole layout.
        return inflater.inflate(LayoutRes.fragment_add_details, container, false).also { rootView = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        // With ADJUST_NOTHING, the host window is not resized when the soft keyboard opens.
        getHostActivity()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        // The view model is scoped to the activity, so the values set in performNext stay
        // available to other fragments in the same activity.
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        if (!viewModel.binderObjectData.isNullOrEmpty()) {
            view.findViewById<View>(IdRes.binder_data_container).visibility = View.VISIBLE
        }
        etTitle = view.findViewById(IdRes.et_title)
        // The title is prefilled with the binder name when binder data is present and with the
        // workflow name otherwise; the description is prefilled only in the binder case.
        etTitle.setText(if (viewModel.isBinderDataPresent) viewModel.binderName else viewModel.workflowName)
        etDescription = view.findViewById(IdRes.et_description)
        if (viewModel.isBinderDataPresent) {
            etDescription.setText(viewModel.binderDescription)
        }

        // Both fields share this fragment as their watcher, and only onTextChanged acts on
        // changes.
        etTitle.addTextChangedListener(this)
        etDescription.addTextChangedListener(this)

        FlowIllustrationLink(requireContext(), view)
    }

    override fun onDestroyView() {
        // The watchers are detached as this fragment's views are torn down.
        etTitle.removeTextChangedListener(this)
        etDescription.removeTextChangedListener(this)
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first, so Next is its only item.
        menu.clear()
        // Group 1 and id 1000 are the values that onOptionsItemSelected checks.
        nextItem = menu.add(1, 1000, 0, StringRes.Next)
        nextItem?.let { item ->
            val nextButton = MenuButton(requireContext()).apply {
                text = getString(StringRes.Next)
                setOnClickListener(::onNextClick)
            }
            // Because the item has an action view, taps on it reach the button's listener
            // (onNextClick), so both routes end in performNext.
            item.actionView = nextButton
        }
        nextItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Sets the initial enabled state from the title already in the field.
        refreshNextMenuState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.groupId != 1) {
            return super.onOptionsItemSelected(item)
        }

        when (item.itemId) {
            1000 -> performNext()
        }

        // The item is still passed to super after performNext runs, and super's result is
        // returned.
        return super.onOptionsItemSelected(item)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        refreshNextMenuState()
    }

    override fun afterTextChanged(s: Editable?) {
    }

    private fun refreshNextMenuState() {
        // A null or whitespace-only title, such as "  ", keeps Next disabled.
        if (TextUtils.isEmpty(etTitle.text?.trim())) {
            setNextMenuEnabled(false)
        } else {
            setNextMenuEnabled(true)
        }
    }

    private fun performNext() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), etTitle)

        viewModel.topic = etTitle.text.toString()
        // The description text is stored in workflowKey.
        viewModel.workflowKey = etDescription.text.toString()
        com.belrazo.util.Log.d(
            "AddDetailsFragment(Freemium)",
            "performNext: topic=${viewModel.topic}, description=${viewModel.workflowKey}"
        )

        val sf = FlowPreviewFragment.createFragment(viewModel.binder)
        // The preview is added rather than used as a replacement, so this fragment stays
        // underneath it and Back returns here with the text intact.
        parentFragmentManager.beginTransaction()
            .add(IdRes.fragment_container, sf, "flow_preview")
            .addToBackStack(null)
            .commit()
    }


    private fun setNextMenuEnabled(enabled: Boolean) {
        com.belrazo.util.Log.d("AddDetailsFragment(Freemium)", "updateNextMenu: enabled=$enabled")
        // Only the action view (the MenuButton) is enabled or disabled; the MenuItem's own enabled
        // flag is left unchanged.
        nextItem?.actionView?.isEnabled = enabled
    }

    private fun onNextClick(view: View) {
        performNext()
    }

}
