/*
 * Lets the user review envelope details and then go on to the action preview. It works on a
 * NewEnvelopeViewModel scoped to the activity, so that model outlives this view. When the view is
 * created, it paints the theme background, hands the model to any preview fragment that is still
 * present, and fills in template data or the due date. On next, it hides the keyboard, saves the
 * inputs, prepares the action and swaps in ActionPreviewFragment on the back stack. When the view
 * is destroyed, its title and description are kept in the model for the next view.
 */
package app.docusign

import android.os.Bundle
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.util.Log
import app.config.ColorRes
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes

class NewEsignFragment : BaseActionFragment<NewEnvelopeViewModel>() {
    companion object Factory {
        /**
         * A null destBinderId is still stored under dest_binder_id, so the key is always present
         * in the arguments.
         */
        fun newInstance(destBinderId: String?): NewEsignFragment {
            return NewEsignFragment().apply {
                arguments = Bundle().apply {
                    putString("dest_binder_id", destBinderId)
                }
            }
        }
    }

    /**
     * Template data takes precedence over a saved timestamp: the due date is filled in only when
     * there is no sourceItem.
     */
    private fun loadTemplateData() {
        // A zero timestamp with no template source means there is no data to load or show.
        if (viewModel.actionData.timestamp == 0L && viewModel.sourceItem == null) {
            return
        }

        if (viewModel.sourceItem != null) {
            loadDataFromTemplate()
        } else if (viewModel.actionData.timestamp != 0L) {
            Log.d("fragment_new_envelope", "loadDataFromTemplate: show real timestamp")
            // The date is formatted as a numeric date that includes the year, using the device's
            // locale settings.
            dueDateEditText.setText(DateUtils.formatDateTime(requireContext(), viewModel.actionData.timestamp, DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE))
        }
    }

    override fun onNextButtonClicked() {
        // Focus is cleared and the soft keyboard hidden before anything is saved, so the keyboard
        // does not stay open over the preview.
        val view = this.rootView?.findFocus()

        if (view != null) {
            view.clearFocus()
        }

        val rootView = getView()

        if (rootView != null) {
            // The token comes from the root of the view hierarchy; a view with no window has none,
            // and then nothing is hidden.
            val token = rootView.getRootView().getWindowToken()

            if (token != null) {
                val imm = requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(token, 0)
            }
        }

        this.clearTemplateState()
        saveInputs()

        viewModel.refreshCustomData()
        viewModel.prepareAction()
        val fm = parentFragmentManager ?: return
        // This screen sits over the container the preview goes in, so it steps aside until back.
        fm.beginTransaction().hide(this)
            .replace(IdRes.fragment_container, ActionPreviewFragment.createFragment(viewModel), "action_preview_fragment")
            .addToBackStack(null)
            .commit()
    }

    /** Whether the signers are listed in signing order. */
    private var orderMode = false

    /** Template title and description are applied once; cleared so a new view does not type them again. */
    private fun clearTemplateState() {
        viewModel.commitBinderId = null
        viewModel.binderViewToken = null
    }

    fun toggleOrderMode() {
        if (orderMode) {
            orderMode = false
        } else {
            orderMode = true
        }
    }

    override fun requestFrom(): String {
        return "NEW_ESIGN"
    }

    /**
     * The model is scoped to the activity, so every fragment of that activity asking for
     * NewEnvelopeViewModel gets this same instance.
     */
    override fun createViewModel(): NewEnvelopeViewModel {
        return ViewModelProvider(requireActivity()).get(NewEnvelopeViewModel::class.java)
    }

    /**
     * The title and description are copied into commitBinderId and binderViewToken after the
     * clear, so the model holds them while no view exists.
     */
    override fun onDestroyView() {
        clearTemplateState()
        viewModel.commitBinderId = viewModel.actionData.title
        viewModel.binderViewToken = viewModel.actionData.description
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the attribute does not resolve, attr.data stays 0 and the background becomes fully
        // transparent.
        var attr = TypedValue()
        context?.theme?.resolveAttribute(ColorRes.window_background, attr, true)
        view.setBackgroundColor(attr.data)
        // A preview fragment found by its tag may still hold an older model, so it is given the
        // current one.
        val previewFragment = parentFragmentManager.findFragmentByTag("action_preview_fragment")

        if (previewFragment is ActionPreviewFragment) {
            previewFragment.viewModel = viewModel
        }

        loadTemplateData()

        // With an activeItem, the edit message layout is shown and the model starts preloading
        // documents.
        if (viewModel.activeItem != null) {
            val editLayout: ConstraintLayout = view.findViewById(IdRes.edit_message_layout)
            editLayout.visibility = View.VISIBLE
            viewModel.preloadDocuments()
        }
    }

    fun isSaveEnabled(): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return LayoutRes.j_fragment_new_esign
    }

    override fun getToolbarTitle(): String {
        return requireContext().getString(StringRes.review_details)
    }
}
