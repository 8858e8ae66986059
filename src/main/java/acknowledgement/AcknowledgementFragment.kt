/*
 * Runs the screen for creating an acknowledgement, built on the shared action fragment base. The
 * view model is scoped to the hosting activity, and the same instance is passed to the assignee
 * screen opened on Next, so both screens share its state, including forceReading. The fragment
 * supplies its label, layout and request source, and newInstance puts the destination binder id
 * and request source into the arguments.
 */
package acknowledgement

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.ActionMultipleAssigneesFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import res.Ids
import app.config.ResourceIds
import config.Strings

class AcknowledgementFragment : BaseActionFragment<AcknowledgementViewModel>() {
    override fun onNextButtonClicked() {
        // Force reading is cleared when no files are pending, so the flag only goes forward while
        // there is something to read.
        if (!viewModel.hasPendingFiles()) {
            viewModel.forceReading = false
        }
        rootView?.clearFocus()

        // Focus is cleared first, then the keyboard is hidden against the title field before the
        // screen changes.
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleEditText)

        // Inputs are saved before the branch, so they are stored whichever path follows.
        saveInputs()
        if (viewModel.hasUnprocessedFiles()) {
            showNoBinderAlert()
        } else {
            // add, not replace, keeps this fragment under the assignee screen, and the back stack
            // entry lets Back return to it.
            parentFragmentManager.beginTransaction()
                .add(
                    Ids.fragment_container,
                    ActionMultipleAssigneesFragment.create(viewModel),
                    ActionMultipleAssigneesFragment.TAG
                )
                .addToBackStack(null)
                .commit()
        }
    }

    override fun requestFrom() = "NEW_ACKNOWLEDGEMENT"

    override fun createViewModel(): AcknowledgementViewModel {
        return ViewModelProvider(requireActivity()).get(AcknowledgementViewModel::class.java)
    }

    override fun labelText(): String {
        // Either a source item or an active item counts as details, which selects the "show
        // details" label over the "no details" one.
        val hasDetails = viewModel.sourceItem != null || viewModel.hasActiveItem()
        return if (hasDetails) {
            requireContext().getString(Strings.showDetailsToAcknowledge)
        } else {
            requireContext().getString(Strings.noDetailsToAcknowledge)
        }
    }

    override fun getLayoutId(): Int {
        return ResourceIds.acknowledgementLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        contentView.visibility = View.VISIBLE
    }


    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            val fragment = AcknowledgementFragment()
            val args = Bundle().apply {
                // A null destination is stored as an empty string, so the argument key is always
                // present.
                putString("dest_binder_id", destBinderId ?: "")
                // Same value that requestFrom returns.
                putString("REQUEST_FROM", "NEW_ACKNOWLEDGEMENT")
            }
            fragment.arguments = args

            return fragment
        }
    }
}
