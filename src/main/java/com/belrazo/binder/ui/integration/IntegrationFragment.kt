package com.belrazo.binder.ui.integration

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.ActionEditorFragment

/**
 * The editor of an integration action (type 78) on the new-action screen, for the integrated app
 * its view model names.
 */
open class IntegrationFragment : ActionEditorFragment<IntegrationViewModel>() {

    override fun obtainViewModel(): IntegrationViewModel =
        ViewModelProvider(requireActivity())[IntegrationViewModel::class.java]

    override fun defaultTitle(): String = viewModel.integrationService ?: ""

    companion object {
        /** The editor for an integration action in the conversation destBinderId. */
        @JvmStatic
        fun newInstance(destBinderId: String?): Fragment = IntegrationFragment().apply {
            arguments = argumentsFor(destBinderId)
        }
    }
}
