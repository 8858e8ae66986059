/*
 * Screen for adding or reviewing an approval, supplying the icon, title, request key and
 * next-button handling that BaseActionFragment asks for. It shares an activity-scoped
 * ApprovalViewModel with the assignee screen that follows. On next, it clears focus, hides the
 * keyboard and saves inputs, then either shows an alert while unprocessed files remain or replaces
 * the container with ActionMultipleAssigneesFragment on the back stack.
 */
package app.approval

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.ActionMultipleAssigneesFragment
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import config.R

class ApprovalFragment : BaseActionFragment<ApprovalViewModel>() {

    override fun createViewModel(): ApprovalViewModel {
        // Scoped to the activity, so the same instance survives this fragment being replaced and
        // is the one handed to ActionMultipleAssigneesFragment.
        return ViewModelProvider(requireActivity())[ApprovalViewModel::class.java]
    }

    override fun typeIconRes(): Int {
        return R.drawable.ic_approval
    }

    override fun getToolbarTitle(): String {
        // The review title is used when there is a source item or an active item; otherwise the
        // add title.
        return if (viewModel.sourceItem != null || viewModel.hasActiveItem()) {
            requireContext().getString(R.string.review_approval_details)
        } else {
            requireContext().getString(R.string.add_approval_details)
        }
    }

    override fun requestFrom(): String {
        return REQUEST_KEY_CREATE_APPROVAL
    }
    override fun onNextButtonClicked() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleEditText)

        // Inputs are saved before the file check, so typed values stay in the view model even when
        // the alert blocks navigation.
        saveInputs()
        if (viewModel.hasUnprocessedFiles()) {
            showNoBinderAlert()
            return
        }

        parentFragmentManager.beginTransaction().apply {
            replace(
                R.id.fragment_container,
                ActionMultipleAssigneesFragment.create(viewModel),
                ActionMultipleAssigneesFragment.TAG
            )
            // Back returns to this screen instead of leaving the flow.
            addToBackStack(null)
            commit()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    companion object {
        private const val REQUEST_KEY_CREATE_APPROVAL = "NEW_APPROVAL"

        fun newInstance(destBinderId: String?): Fragment {
            return ApprovalFragment().apply {
                arguments = Bundle().apply {
                    // A null destination binder id is stored as an empty string.
                    putString("dest_binder_id", destBinderId ?: "")
                    // Carries the same key that requestFrom returns.
                    putString("REQUEST_FROM", REQUEST_KEY_CREATE_APPROVAL)
                }
            }
        }
    }
}
