/*
 * Builds the first screen for creating a to-do. It shows the label and the input layout, can open
 * a reminder options screen, and on Next saves the inputs and pushes the assignee picker. The view
 * model comes from the activity, and the screens this fragment opens are handed that same
 * instance, so values entered on one screen are read by the next.
 */
package todo2

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.config.IdRes
import app.config.ResourceIds
import app.feed.action.TransactionFormatter
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.action.ActionMultipleAssigneesFragment
import com.belrazo.binder.ui.util.AndroidUtils

class NewTodoFragment : BaseActionFragment<TransactionTodoViewModel>() {

    /**
     * Adds the options screen on top of this one in the shared container and puts it on the back
     * stack, so Back returns here; the tag it uses is the one onViewCreated looks up later.
     */
    private fun openAdditionalOptions(v: View) {

        val optionsFragment = TodoOptionsFragment.newInstance(viewModel)
        parentFragmentManager.beginTransaction()
            .add(IdRes.fragment_container, optionsFragment, "fragment_additional_opts")
            .addToBackStack(null)
            .commit()
    }

    // 79 is the to-do action type
    override fun labelText(): String {
        // With no source item and no active item, the label is the handler's type name; otherwise
        // it is the handler's display name.
        return if (viewModel.sourceItem == null && !viewModel.hasActiveItem()) {
            TransactionFormatter.factoryForType(79).createHandler(requireContext(), null).typeName
        } else {
            TransactionFormatter.factoryForType(79).createHandler(requireContext(), null).displayName
        }
    }

    override fun getLayoutId(): Int {
        return ResourceIds.new_todo
    }

    override fun requestFrom(): String {
        return "NEW_TODO"
    }

    /**
     * Clearing focus and hiding the keyboard come before saveInputs, so any pending edit is
     * committed first.
     */
    override fun onNextButtonClicked() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), contentView)
        saveInputs()
        // While files are still unprocessed, an alert is shown and the flow stops on this screen.
        if (viewModel.hasUnprocessedFiles()) {
            showNoBinderAlert()
            return
        }

        // The assignee picker is added over this screen with a back-stack entry, so Back from it
        // returns here with the inputs still in the view model.
        val ft = parentFragmentManager.beginTransaction()
        ft.add(
            IdRes.fragment_container, ActionMultipleAssigneesFragment.create(
                viewModel
            ),
            ActionMultipleAssigneesFragment.TAG
        )
            .addToBackStack(null)
            .commit()
    }

    override fun createViewModel(): TransactionTodoViewModel {
        // Scoping to the activity means every fragment that asks this provider for the class gets
        // the same instance.
        return ViewModelProvider(requireActivity()).get(TransactionTodoViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val li =  additionalOptions
        // The options row is hidden only for an approval workflow; with no workflow or a
        // non-approval one it stays visible.
        if (viewModel.workflow?.isApproval ?: false) li.visibility = View.GONE else li.visibility = View.VISIBLE

        // The click listener is attached only when there is no workflow.
        if (viewModel.workflow == null) {
            additionalOptions.setOnClickListener {
                openAdditionalOptions(it)
            }
        }


        // An options fragment that the fragment manager rebuilds is made without its lateinit
        // viewModel, so the current one is handed back to it here.
        val optionsFragment = parentFragmentManager.findFragmentByTag("fragment_additional_opts")
        if (optionsFragment is TodoOptionsFragment) {
            optionsFragment.viewModel = viewModel
        }

    }

    companion object {

        fun newInstance(destBinderId: String?): Fragment {
            val fragment: Fragment = NewTodoFragment()
            val args = Bundle()
            // A null binder id is stored as an empty string.
            args.putString("dest_binder_id", destBinderId ?: "")
            args.putString("REQUEST_FROM", "NEW_TODO");
            fragment.arguments = args
            return fragment
        }
    }

}
