package integration

import com.belrazo.binder.ui.integration.JumioViewModel

/** The inputs page of a Jumio identity check: the integration inputs, with Jumio as the app. */
class JumioInputsFragment : IntegrationInputsFragment() {

    companion object {
        const val TAG = "jumio_inputs_fragment"

        @JvmStatic
        fun create(viewModel: JumioViewModel): JumioInputsFragment =
            JumioInputsFragment().also { it.viewModel = viewModel }
    }
}
