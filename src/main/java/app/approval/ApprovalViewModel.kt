/*
 * Defines the two-button Decline and Approve action set for approval steps. prepareAction gives
 * ActionSteps.generateSteps a callback that appends both actions to the steps list.
 * getActionTemplate builds a new ApprovalStepData holding the same two actions, so the button set
 * is written out in two places and a change must be made in both. Each action pairs a button id
 * and style with a label, a result text and an action type constant.
 */
package app.approval

import com.belrazo.binder.ui.action.ActionSteps
import com.belrazo.binder.ui.action.BaseActionViewModel
import com.belrazo.util.Log
import app.flow2.ApprovalStepData
import app.model.Transaction

class ApprovalViewModel : BaseActionViewModel() {

    init {
        // Set at construction, before any steps are generated.
        getStepsData().optionalStepMax = 10
    }

    override fun prepareAction() {
        Log.d(TAG, "generateSteps: ")
        // Decline is added before Approve, so Decline comes first in the step's action list.
        ActionSteps.generateSteps(this) { steps ->
            steps.add(
                Transaction.ApprovalAction(
                    "Button1",
                    "normal",
                    "Decline",
                    "this is payload field",
                    "Declined",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_DECLINE"
                )
            )
            steps.add(
                Transaction.ApprovalAction(
                    "Button2",
                    "branding",
                    "Approve",
                    "this is payload field",
                    "Approved",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_APPROVE"
                )
            )
        }
    }

    override fun getActionTemplate(): ApprovalStepData {
        Log.d(TAG, "buildStepForAssignee: ")
        // A new step object is built on each call.
        val step = ApprovalStepData()
        step.actions.apply {
            add(
                Transaction.ApprovalAction(
                    "Button1",
                    "normal",
                    "Decline",
                    "this is payload field",
                    "Declined",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_DECLINE"
                )
            )
            add(
                Transaction.ApprovalAction(
                    "Button2",
                    "branding",
                    "Approve",
                    "this is payload field",
                    "Approved",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_APPROVE"
                )
            )
        }
        return step
    }

    companion object {
        private const val TAG = "ApprovalViewModel"
    }
}
