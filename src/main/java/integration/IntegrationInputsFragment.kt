package integration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.config.IdRes
import app.config.LayoutRes
import com.belrazo.binder.ui.integration.IntegrationViewModel

/**
 * The page after an integration action's assignees: the integrated app it runs in and what the
 * assignees are asked to do there (the action's description); Send builds the steps and sends it.
 */
open class IntegrationInputsFragment : Fragment() {
    lateinit var viewModel: IntegrationViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(LayoutRes.ga_integration_inputs, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(IdRes.integration_inputs_app).text = viewModel.integrationService ?: ""
        val instructions = view.findViewById<EditText>(IdRes.integration_inputs_instructions)
        instructions.setText(viewModel.getActionData().description ?: "")
        view.findViewById<View>(IdRes.action_inputs_send).setOnClickListener {
            viewModel.getActionData().description = instructions.text.toString().trim()
            viewModel.prepareAction()
            viewModel.commit()
        }
    }

    companion object {
        const val TAG = "integration_inputs_fragment"

        @JvmStatic
        fun create(viewModel: IntegrationViewModel): IntegrationInputsFragment =
            IntegrationInputsFragment().also { it.viewModel = viewModel }
    }
}
