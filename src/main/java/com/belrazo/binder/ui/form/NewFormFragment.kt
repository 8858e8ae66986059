/*
 * Configures the shared new-form action screen. It supplies the layout, the request tag and an
 * activity-scoped NewFormViewModel to BaseActionFragment, and it hides the toolbar.
 */
package com.belrazo.binder.ui.form

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.BaseActionFragment
import app.config.ResourceIds
import config.Strings

class NewFormFragment : BaseActionFragment<NewFormViewModel>() {

    override fun labelText(): String {
        // Shows the add label only when no template is chosen and the view model has no active
        // item; otherwise it shows the review label.
        return if (viewModel.actionTemplate == null && !viewModel.hasActiveItem()) {
            requireContext().getString(Strings.add_form_details)
        } else {
            requireContext().getString(Strings.review_form_details)
        }
    }

    override fun requestFrom(): String {
        return "NEW_FORM_REQUEST"
    }

    override fun createViewModel(): NewFormViewModel {
        return ViewModelProvider(requireActivity()).get(NewFormViewModel::class.java)
    }

    override fun isToolbarEnabled() = false

    override fun getLayoutId(): Int {
        return ResourceIds.new_form
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    companion object {
        fun createInstance(destBinderId: String?): Fragment {
            val fragment = NewFormFragment()
            val args = Bundle()
            // A null destination binder id is stored as an empty string, and REQUEST_FROM repeats
            // the value that requestFrom returns.
            args.putString("dest_binder_id", destBinderId ?: "")
            args.putString("REQUEST_FROM", "NEW_FORM_REQUEST")
            fragment.arguments = args
            return fragment
        }
    }
}
