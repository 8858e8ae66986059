/*
 * A setup form that collects a data center, a workflow type and client credentials, then either
 * asks the view model to apply new settings or goes straight to the preview screen. onViewCreated
 * fills the fields from the view model's current values and attaches watchers that keep the
 * toolbar Next button enabled only while all four fields are non-empty. Pressing Next runs
 * submitSettings. When settings are sent, the progress-state observer later shows a spinner or an
 * error dialog, or moves to the preview on code 2. Four helpers convert between display labels and
 * the view model's codes in both directions.
 */
package app.workflow

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import base.BaseFragment
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.widget.MenuButton

/**
 * Setup screen where the user picks a data center and a workflow type
 * and enters the client credentials for the action.
 */
class ActionSetupFragment : BaseFragment() {
    /**
     * Assigned by create. onViewCreated reads it at once, so a fragment built any other way throws
     * on this lateinit before the screen is drawn.
     */
    lateinit var viewModel: ActionViewModel
    /**
     * Stays null until onCreateOptionsMenu runs. updateNextMenuItem uses safe calls, so watchers
     * that fire earlier do nothing.
     */
    private var nextMenuItem: MenuItem? = null
    /**
     * Set to true by any edit of the ID or secret field and never reset here. submitSettings uses
     * it to decide whether the full settings must be sent.
     */
    private var credentialsChanged: Boolean = false

    private lateinit var dataCenterView: AutoCompleteTextView
    private lateinit var workflowTypeView: AutoCompleteTextView
    private lateinit var typeInfoView: TextView
    private lateinit var clientIdView: TextView
    private lateinit var clientSecretView: TextView
    private lateinit var dataCenters: List<String>
    private lateinit var workflowTypes: List<String>

    companion object {
        private val TAG = ActionSetupFragment::class.java.simpleName
        private val dataCenterNames = arrayOf(
            StringRes.data_center_us,
            StringRes.data_center_europe,
            StringRes.data_center_asia_pacific
        )
        // The order of this array is load-bearing. updateTypeInfo maps dropdown positions 1, 2 and
        // 3 to the info texts for types 2, 3 and 32, and any other position to type 1.
        private val workflowTypeNames = arrayOf(
            StringRes.workflow_type_1,
            StringRes.workflow_type_2,
            StringRes.workflow_type_3,
            StringRes.workflow_type_32
        )

        fun getTag() = TAG

        fun create(vm: ActionViewModel) = ActionSetupFragment().apply {
            viewModel = vm
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)

        // hand the view model to a preview fragment that is already shown
        val fm = parentFragmentManager
        // This tag matches the one navigateToPreview uses, so a preview already in the manager is
        // given this same view model.
        val previewFragment = fm.findFragmentByTag("action_preview_fragment")
        if (previewFragment is ActionPreviewFragment) {
            previewFragment.viewModel = viewModel
        }

        // Labels are resolved from resources here. They back the adapters and the indexOf lookup,
        // and the reverse mappers compare against the same strings.
        dataCenters = dataCenterNames.map { getString(it) }
        workflowTypes = workflowTypeNames.map { getString(it) }

        dataCenterView = view.findViewById(IdRes.tv_data_center)
        val dataCenterAdapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_dropdown_item, dataCenters
        )

        dataCenterView.setAdapter(dataCenterAdapter)
        // Passing false for filtering stops the dropdown from opening on this programmatic set. An
        // unknown data center gives an empty field, which keeps Next disabled.
        dataCenterView.setText(dataCenterLabel(viewModel.getDataCenter()), false);
        dataCenterView.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    updateNextMenuItem()
                }
                override fun beforeTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }
                override fun onTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            }
        )

        // A position of -1 from indexOf falls through to else and shows the type 1 info.
        val updateTypeInfo: (position: Int) -> Unit =  { position ->
            when (position) {
                1 -> {
                    typeInfoView.setText(StringRes.workflow_type_2_info)
                }
                2 -> {
                    typeInfoView.setText(StringRes.workflow_type_3_info)
                }
                3 -> {
                    typeInfoView.setText(StringRes.workflow_type_32_info)
                }
                else -> {
                    typeInfoView.setText(StringRes.workflow_type_1_info)
                }
            }
        }

        typeInfoView = view.findViewById(IdRes.tv_type_des)
        workflowTypeView = view.findViewById(IdRes.tv_type)
        val workflowTypeAdapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_dropdown_item, workflowTypes
        )

        workflowTypeView.setAdapter(workflowTypeAdapter)
        val workflowType = workflowTypeLabel(viewModel.getWorkflowType())
        workflowTypeView.setText(workflowType, false);
        // This must run after typeInfoView is assigned, because the lambda reads that lateinit.
        // Example: view model "32" gives the workflow_type_32 label, then index 3, then the
        // workflow_type_32_info text.
        updateTypeInfo(workflowTypes.indexOf(workflowType))
        workflowTypeView.setOnItemClickListener { adapterView, v, position, i ->
            onWorkflowTypeSelected(updateTypeInfo, adapterView, v, position, i)
        }

        clientIdView = view.findViewById(IdRes.tv_client_id)
        clientSecretView = view.findViewById(IdRes.tv_client_secret)
        // The 20-asterisk mask is written before the watchers below are attached, so it does not
        // mark credentialsChanged. It also satisfies areFieldsFilled, so Next starts enabled.
        if (viewModel.hasSavedCredentials()) {
            clientIdView.setText("*".repeat(20))
            clientSecretView.setText("*".repeat(20))
        }

        clientIdView.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    credentialsChanged = true
                    updateNextMenuItem()
                }
                override fun beforeTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }
                override fun onTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            }
        )

        clientSecretView.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    credentialsChanged = true
                    updateNextMenuItem()
                }
                override fun beforeTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }
                override fun onTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            }
        )

        val datacenterInputLayout: TextInputLayout = view.findViewById(IdRes.data_center_input_layout)
        datacenterInputLayout.setEndIconOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onDataCenterInfoClick(v)
            }
        })

        val workflowTypeInputLayout: TextInputLayout = view.findViewById(IdRes.workflow_type_input_layout)
        workflowTypeInputLayout.setEndIconOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onWorkflowTypeInfoClick(v)
            }
        })

        val progressView: ProgressBar = view.findViewById(IdRes.cpi_progress)
        // progress codes reported by the view model: 1 running, 2 done, 3/31/32 errors
        viewModel.getProgressState().observe(viewLifecycleOwner, Observer { progressState ->
            when (progressState) {
                // Code 1 means a request is running. Next is forced off whatever the fields hold.
                1 -> {
                    progressView.setVisibility(View.VISIBLE)
                    updateNextMenuItem(enabled = false)
                }
                else -> {
                    // Every other code hides the spinner and recomputes Next from the fields.
                    // Codes not matched below do nothing more.
                    progressView.setVisibility(View.GONE)
                    updateNextMenuItem()
                    // The builder is made for every non-running state but shown only for codes 3,
                    // 32 and 31.
                    val builder = MaterialAlertDialogBuilder(requireContext())
                        .setPositiveButton(StringRes.Dismiss, null)
                    when (progressState) {
                        2 -> {
                            navigateToPreview()
                        }
                        3 -> {
                            builder
                                .setTitle(StringRes.setup_error_3_title)
                                .setMessage(StringRes.setup_error_3_message)
                                .show()
                        }
                        32 -> {
                            builder
                                .setTitle(StringRes.setup_error_32_title)
                                .setMessage(StringRes.setup_error_32_message)
                                .show()
                        }
                        // Code 31 shows a message with no title.
                        31 -> {
                            builder
                                .setMessage(StringRes.setup_error_31_message)
                                .show()
                        }
                    }
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Kept in rootView so navigateToPreview can clear focus from the whole layout.
        rootView = inflater.inflate(LayoutRes.fragment_action_setup, container, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This runs on each view teardown, including when navigateToPreview replaces this
        // fragment.
        viewModel.clearState()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Items added earlier are dropped so the toolbar holds only Next.
        menu.clear()
        val nextItem = menu.add(2023, 1019, 0, StringRes.Next)
        // MenuItem content descriptions need API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nextItem.contentDescription = getString(StringRes.next_button_description)
        }
        nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val nextButton = MenuButton(requireContext())
        nextButton.text = getString(StringRes.Next)
        nextButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                onNextClick(v)
            }
        })
        // Only the initial state is set here. Later changes go through updateNextMenuItem on this
        // same action view, because the enabled state lives on the button rather than on the
        // MenuItem.
        nextButton.setEnabled(areFieldsFilled())
        // The custom button replaces the item's default rendering, so clicks reach onNextClick
        // instead of onOptionsItemSelected.
        nextItem.actionView = nextButton
        nextMenuItem = nextItem
    }

    /**
     * Both info icons show the same message.
     */
    private fun onDataCenterInfoClick(v: View?) {
        showInfoDialog()
    }

    private fun onWorkflowTypeInfoClick(v: View?) {
        showInfoDialog()
    }

    private fun onNextClick(v: View?) {
        submitSettings()
    }

    private fun showInfoDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(StringRes.setup_info_message)
            .setPositiveButton(StringRes.Dismiss, null)
            .show()
    }

    private fun onWorkflowTypeSelected(updateTypeInfo: (position: Int) -> Unit, adapterView: AdapterView<*>, v: View?, position: Int, i: Long) {
        updateTypeInfo(position)
        updateNextMenuItem()
    }

    /**
     * A null argument means the state is derived from the fields. The progress observer passes
     * false to block Next while a request is running.
     */
    private fun updateNextMenuItem(enabled: Boolean? = null) {
        nextMenuItem?.actionView?.setEnabled(enabled ?: areFieldsFilled())
    }

    /**
     * The keyboard is hidden and focus cleared before the view model prepares the preview. The
     * back-stack entry lets Back return to this form.
     */
    private fun navigateToPreview() {
        ActivityNavigator.hideKeyboard(requireActivity())
        rootView.clearFocus()
        viewModel.prepareForPreview()
        val previewFragment = ActionPreviewFragment.createFragment(viewModel)
        parentFragmentManager.beginTransaction()
            .replace(
                IdRes.fragment_container, previewFragment, "action_preview_fragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Edited credentials or a changed data center send everything through updateSettings, and the
     * result then arrives as a progress state. A change to the workflow type alone is stored
     * directly and the preview opens at once. Example: switching from type 1 to 3 without touching
     * credentials calls setWorkflowType("3") and then navigates. With no change at all, only
     * navigation happens.
     */
    private fun submitSettings() {
        val dataCenter = dataCenterFromLabel(dataCenterView.text.toString())
        val workflowType = workflowTypeFromLabel(workflowTypeView.text.toString())
        val clientId = clientIdView.text.toString()
        val clientSecret = clientSecretView.text.toString()
        if ( (credentialsChanged) || dataCenter != viewModel.getDataCenter()) {
            viewModel.updateSettings(dataCenter, workflowType, clientId, clientSecret)
        } else if (workflowType != viewModel.getWorkflowType()) {
            viewModel.setWorkflowType(workflowType)
            navigateToPreview()
        } else {
            navigateToPreview()
        }
    }

    /**
     * Any code other than "2", "3" or "32", including "1", shows the type 1 label.
     */
    private fun workflowTypeLabel(workflowType: String): String {
       return when (workflowType) {
            "2" -> {
                getString(StringRes.workflow_type_2)
            }
            "3" -> {
                getString(StringRes.workflow_type_3)
            }
            "32" -> {
                getString(StringRes.workflow_type_32)
            }
            else -> {
                getString(StringRes.workflow_type_1)
            }
        }
    }

    /**
     * An unrecognised value gives an empty label, so the field starts blank.
     */
    private fun dataCenterLabel(dataCenter: String): String {
        return when (dataCenter) {
            "US" -> getString(StringRes.data_center_us)
            "Europe" -> getString(StringRes.data_center_europe)
            "Asia Pacific" -> getString(StringRes.data_center_asia_pacific)
            else -> ""
        }
    }

    /**
     * The branch conditions are resolved at runtime, so matching follows the current locale's
     * strings. Text that matches no label becomes an empty code.
     */
    private fun dataCenterFromLabel(label: String): String {
        return when (label) {
            getString(StringRes.data_center_us) -> "US"
            getString(StringRes.data_center_europe) -> "Europe"
            getString(StringRes.data_center_asia_pacific) -> "Asia Pacific"
            else -> ""
        }
    }

    /**
     * Text that matches no label falls back to "1".
     */
    private fun workflowTypeFromLabel(label: String): String {
        return when (label) {
            getString(StringRes.workflow_type_2) -> "2"
            getString(StringRes.workflow_type_3) -> "3"
            getString(StringRes.workflow_type_32) -> "32"
            else -> "1"
        }
    }

    /**
     * Only emptiness is checked, so the asterisk mask counts as filled.
     */
    private fun areFieldsFilled(): Boolean {
        return dataCenterView.text.toString().isNotEmpty() &&
                workflowTypeView.text.toString().isNotEmpty() &&
                clientIdView.text.toString().isNotEmpty() &&
                clientSecretView.text.toString().isNotEmpty()
    }
}
