package app.flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.config.IdRes
import app.config.LayoutRes
import base.BaseFragment
import com.google.android.material.textfield.TextInputEditText

/**
 * The older flow's basic-info page (AssignRolesFragment opens it when the new flow is off): names
 * the conversation, then goes on to the flow preview.
 */
class AddBasicInfoFragment : BaseFragment() {
    companion object {
        fun newInstance(): Fragment = AddBasicInfoFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(LayoutRes.fragment_add_basic_info, container, false).also { rootView = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        val etName = view.findViewById<TextInputEditText>(IdRes.et_title)
        etName.setText(viewModel.workflowName)
        view.findViewById<Button>(IdRes.btn_next).setOnClickListener {
            val name = etName.text?.toString()?.trim()
            if (name.isNullOrEmpty()) return@setOnClickListener
            viewModel.topic = name
            parentFragmentManager.beginTransaction()
                .add(IdRes.fragment_container, FlowPreviewFragment.createFragment(viewModel.binder), "flow_preview")
                .addToBackStack(null)
                .commit()
        }
    }
}
