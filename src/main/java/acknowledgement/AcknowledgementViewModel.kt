/*
 * Holds the acknowledgement-specific forceReading flag on top of the shared action view model and
 * carries it between templates, edits and new steps. Reading a template takes the flag from step
 * actions. stepsChanged and fillObjStepActionsRequest compare it with the first action of an
 * existing step; when it differs, they report a change or rewrite that step's JSON actions.
 * prepareAction and getActionTemplate each build the same single acknowledge action, with the flag
 * as it is at call time.
 */
package acknowledgement

import com.belrazo.binder.ui.action.ActionSteps
import com.belrazo.binder.ui.action.BaseActionViewModel
import com.belrazo.util.Log
import app.flow2.ApprovalStepData
import app.model.Transaction
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AcknowledgementViewModel : BaseActionViewModel() {
    var forceReading: Boolean = false

    init {
        // New acknowledgements allow at most 20 steps.
        stepLimits.maxSteps = 20
    }

    override fun retrieveDataFromTemplate(template: Transaction) {
        super.retrieveDataFromTemplate(template)

        // Every step overwrites the flag, so the last step that has any action wins: steps whose
        // first actions are true, then false, leave forceReading false. Steps with no actions
        // leave it unchanged.
        template.steps.forEach { step ->
            // The flag is read from the first action of each step
            for (action in step.actions) {
                forceReading = action.isForceReading
                Log.d(TAG, "retrieveDataFromTemplate: forceReading=$forceReading")
                break
            }
        }
    }

    /**
     * Only the first action of the first step is compared. No steps gives false, and a first step
     * without actions logs a warning and also gives false.
     */
    override fun stepsChanged(transaction: Transaction): Boolean {
        val oldSteps = transaction.steps
        if (oldSteps.isNotEmpty()) {
            val actions = oldSteps[0].actions
            if (actions.isEmpty()) {
                Log.w(TAG, "stepsChanged: <actions> field is empty!!")
                return false
            }
            val oldForceReading = actions[0].isForceReading
            if(oldForceReading != forceReading) {
                return true
            }
        }

        return false
    }

    @Throws(JSONException::class)
    override fun fillObjStepActionsRequest(transaction: Transaction, jsonStep: JSONObject): Boolean {
        Log.d(TAG, "fillObjStepActionsRequest: ")
        val oldSteps = transaction.steps
        if (oldSteps.isNotEmpty()) {
            // A missing step_id becomes "", which the check below never matches, so the method
            // returns false.
            val oldStepId = jsonStep.optString("step_id", "")
            var oldStep: Transaction.TransactionStep? = null
            for (step in oldSteps) {
                // Null steps in the list are skipped by the safe call.
                if (!oldStepId.isNullOrEmpty() && oldStepId == step?.id) {
                    oldStep = step
                    break
                }
            }
            oldStep?.apply {
                val actions = this.actions
                if (actions.isEmpty()) {
                    Log.w(TAG, "fillObjStepActionsRequest: <actions> field is empty!!")
                    // apply is inline, so this return exits fillObjStepActionsRequest itself.
                    return false
                }
                // Only the first action is considered. The transaction's own action object is
                // updated in place before being serialized.
                val action = actions[0]
                val oldForceReading = action.isForceReading
                if (oldForceReading != forceReading) {
                    Log.d(TAG, "fillObjStepActionsRequest: force reading flag changed")
                    action.isForceReading = forceReading
                    val jsonArray = JSONArray()
                    // The array holds just this one action, so any other actions of the step are
                    // not written to the request.
                    jsonArray.put(action.toJson())
                    Log.d(TAG, "fillObjStepActionsRequest: actions=$jsonArray")
                    // Actions go in as a JSON string, not as a nested array.
                    jsonStep.put("actions", jsonArray.toString())
                    return true
                }
            }
        }

        return false
    }

    override fun prepareAction() {
        Log.d(TAG, "generateSteps: ")
        // The callback adds one acknowledge action to the list that ActionSteps supplies.
        ActionSteps.generateSteps(this) {
            it.add(
                Transaction.ApprovalAction(
                    "Button1", "branding", "Acknowledge",
                    "this is payload field", "Acknowledged", false, false, forceReading,
                    "ACTION_TYPE_ACKNOWLEDGE"
                )
            )
        }
    }

    /**
     * Builds the same action as prepareAction, wrapped in fresh step data.
     */
    override fun getActionTemplate(): ApprovalStepData? {
        Log.d(TAG, "buildStepForAssignee: ")
        val stepData = ApprovalStepData()
        stepData.actions.add(

            Transaction.ApprovalAction(
                "Button1", "branding", "Acknowledge",
                "this is payload field", "Acknowledged", false, false, forceReading,
                "ACTION_TYPE_ACKNOWLEDGE"
            )
        )
        return stepData
    }

    companion object {
        private const val TAG = "AcknowledgementViewModel"
    }
}
