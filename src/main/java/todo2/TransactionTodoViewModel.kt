/*
 * Holds the state of a to-do action. It sets the action type when created and turns on reminders.
 * It also defines one "Done" action, which is used both for the generated steps and for the
 * template step of each assignee.
 */
package todo2

import app.flow2.ApprovalStepData
import app.model.Transaction
import com.belrazo.binder.ui.action.ActionSteps
import com.belrazo.binder.ui.action.BaseActionViewModel
import com.belrazo.util.Log

class TransactionTodoViewModel : BaseActionViewModel() {

    override fun prepareAction() {
        Log.d("TransactionTodoViewModel", "generateSteps: ")
        // Adds one step action, with the "ACTION_TYPE_DONE" type.
        ActionSteps.generateSteps(this) {
            it.add(Transaction.ApprovalAction("1", "branding", "Done", "", "", false, false, false , "ACTION_TYPE_DONE"))
        }
    }



    override fun getActionTemplate(): ApprovalStepData? {
        Log.d("TransactionTodoViewModel", "buildStepForAssignee: ")
        // Builds a new ApprovalStepData on each call, so assignees never share one template's
        // action list.
        val stepData = ApprovalStepData()
        stepData.actions.add(Transaction.ApprovalAction("1", "branding", "Done", "", "", false, false, false , "ACTION_TYPE_DONE"))
        return stepData
    }

    init {
        // 79 is the to-do action type
        state.actionType = 79
    }

    /**
     * Always true, so reminders are offered for every to-do.
     */
    override fun isReminderSupported(): Boolean {
        return true
    }
}
