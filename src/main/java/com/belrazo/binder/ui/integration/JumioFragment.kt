package com.belrazo.binder.ui.integration

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.config.R

/** The editor of a Jumio identity verification: as [IntegrationFragment], for the Jumio app. */
class JumioFragment : IntegrationFragment() {

    override fun obtainViewModel(): IntegrationViewModel =
        ViewModelProvider(requireActivity())[JumioViewModel::class.java]

    override fun defaultTitle(): String = getString(R.string.Jumio_Identity_Verification)

    companion object {
        /** The editor for a Jumio verification in the conversation destBinderId. */
        @JvmStatic
        fun newInstance(destBinderId: String?): Fragment = JumioFragment().apply {
            arguments = argumentsFor(destBinderId)
        }
    }
}
