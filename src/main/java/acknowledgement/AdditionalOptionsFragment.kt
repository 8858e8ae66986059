/*
 * Shows the extra options page of an action editor. One switch, for skipping sequential order, is
 * tied to commitFlag. A second switch changes meaning with the view model type: force reading for
 * acknowledgements, require review (wasSingleStep) for file requests, and hidden for any other
 * type. The view model is lateinit, is set by newInstance or updateViewModel, and must be set
 * before onViewCreated reads it. Listeners write each toggle straight into the view model, so the
 * page keeps no option state of its own.
 */
package acknowledgement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import base.BaseFragment
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.util.Log
import res.Ids
import res.Layouts
import config.Strings
import filerequest.FileRequestViewModel
import app.util.WorkflowUtil

class AdditionalOptionsFragment: BaseFragment() {
    /**
     * Reading this before newInstance or updateViewModel assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: ActionViewModel<*>

    private lateinit var mSwitch: MaterialSwitch

    /**
     * Returns true when the workflow has no first step, or when a final pending step is ordered
     * before it. Otherwise it is true only if the pending step's order is at most the first step's
     * and newStepPosition is 200. Example: first step order 3, non-final pending step order 2,
     * position 200 gives true. The caller then disables the switch.
     */
    private fun shouldEnableSkip(): Boolean {
        // Compares the pending step's order with the workflow's first step
        val workflow = viewModel.workflow!!
        val firstStep = WorkflowUtil.getFirstStep(workflow)
        if (firstStep != null) {
            val currentStep = viewModel.pendingStep
            if (currentStep!!.isFinalStep) {
                if (currentStep.orderNumber < firstStep.orderNumber) {
                    return true
                }
            }
            return currentStep.orderNumber <= firstStep.orderNumber && viewModel.newStepPosition == 200
        }
        return true
    }

    /**
     * True only when the current step is the workflow's first step. A workflow without a first
     * step gives false.
     */
    private fun isCurrentStepActive(): Boolean {
        val workflow = viewModel.workflow!!
        val firstStep = WorkflowUtil.getFirstStep(workflow)
        if (firstStep != null) {
            return firstStep == viewModel.currentStep
        }
        return false
    }

    /** A recreated page gets the editor's view model back from the editor. */
    fun updateViewModel(vm: ActionViewModel<*>) {
        viewModel = vm
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared before super, so this page shows no items left by other screens.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Needed so that onCreateOptionsMenu above is called for this fragment.
        super.setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)

        val skipSequentialLayout = view.findViewById<View>(Ids.clSkipSequential)
        val skipSequentialSwitch = view.findViewById<MaterialSwitch>(Ids.msSkipSequential)

        mSwitch = view.findViewById(Ids.attachmentReviewSwitch)

        val workflow = viewModel.workflow
        // With no workflow, or a deleted one, the skip row is hidden. The listener is still
        // attached below.
        if (workflow == null || workflow.isDeleted) {
            skipSequentialLayout.setVisibility(View.GONE)
        } else {
            skipSequentialLayout.setVisibility(View.VISIBLE)

            val enabled: Boolean
            val currentStep = viewModel.currentStep
            // With no current step, the result of shouldEnableSkip is inverted. A current step
            // other than the first step is enabled while its status is below 10. The first step
            // itself is always disabled.
            if (currentStep == null) {
                enabled = !shouldEnableSkip()
            } else if (!isCurrentStepActive()) {
                val currentStep = viewModel.currentStep
                enabled = currentStep!!.status < 10
            } else {
                enabled = false
            }
            skipSequentialSwitch.setEnabled(enabled)

            // A null commitFlag shows as unchecked.
            skipSequentialSwitch.setChecked(viewModel.commitFlag == true)
        }

        // The listener is attached after setChecked, so setting the initial state does not write
        // back to the view model.
        skipSequentialSwitch.setOnCheckedChangeListener { compoundButton, b -> onSkipSequentialChanged(compoundButton, b) }

        val requireReviewLayout = view.findViewById<View>(Ids.requireAttachmentReview)
        val titleView = view.findViewById<TextView>(Ids.titleView)
        val descView = view.findViewById<TextView>(Ids.descriptionView)

        if (viewModel is AcknowledgementViewModel) {
            requireReviewLayout.setVisibility(View.VISIBLE)
            titleView.setText(Strings.forceReadingTitle)
            descView.setText(Strings.forceReadingDescription)
            // As in the acknowledgement screen's Next handling, force reading only applies while
            // files are pending. Without them the switch is disabled and the flag is reset.
            val toggleEnabled = viewModel.hasPendingFiles()
            Log.d(TAG, "onViewCreated: hasUploadedFiles=$toggleEnabled")
            mSwitch.isEnabled = toggleEnabled
            if (!toggleEnabled) {
                Log.d(TAG, "onViewCreated: no attachments, reset force reading flag.")
                (viewModel as AcknowledgementViewModel).forceReading = false
            }
            // The checked state is set before the listener is attached, for the same reason as the
            // skip switch.
            mSwitch.isChecked = (viewModel as AcknowledgementViewModel).forceReading
            mSwitch.setOnCheckedChangeListener { compoundButton, b -> onForceReadingChanged(compoundButton, b) }
        } else if (viewModel is FileRequestViewModel) {
            requireReviewLayout.setVisibility(View.VISIBLE)
            titleView.setText(Strings.requireReviewTitle)
            descView.setText(Strings.requireReviewDescription)
            // For file requests the same switch shows and edits wasSingleStep.
            mSwitch.isChecked = (viewModel as FileRequestViewModel).wasSingleStep
            mSwitch.setOnCheckedChangeListener { compoundButton, b -> onRequireReviewChanged(compoundButton, b) }
        } else {
            requireReviewLayout.setVisibility(View.GONE)
        }

    }

    private fun onSkipSequentialChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        viewModel.commitFlag = isChecked
    }

    private fun onForceReadingChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        (viewModel as AcknowledgementViewModel).forceReading = isChecked
    }

    private fun onRequireReviewChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        (viewModel as FileRequestViewModel).wasSingleStep = isChecked
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(Layouts.additionalOptionsLayout, container, false)
        return view
    }

    companion object {
        private const val TAG = "AdditionalOptions"

        /**
         * The view model is held in a field rather than the arguments bundle, so an instance
         * recreated by the system lacks it until updateViewModel is called.
         */
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            val fragment = AdditionalOptionsFragment()
            fragment.viewModel = viewModel

            return fragment
        }
    }
}
