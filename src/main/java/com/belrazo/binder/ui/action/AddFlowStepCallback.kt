/*
 * Handles the result of adding a step to a workflow. On success it merges the interactor's steps
 * and milestones into one sorted list, sends order-number updates for the steps that follow the
 * insertion, and then resumes the waiting coroutine with true or false. Those order updates are
 * not awaited, and their handler objects only log. A Kotlin continuation may be resumed only once,
 * so each branch below resumes it exactly once, either directly or from an updateFlowStatus
 * callback.
 */
package com.belrazo.binder.ui.action

import android.text.TextUtils
import app.meet.BinderWorkflowInteractor
import app.meet.ResultCallback
import app.model.Workflow
import app.model.WorkflowStep
import app.model.toWorkflowStep
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

internal class AddFlowStepCallback(
    private val workflowInteractor: BinderWorkflowInteractor,
    private val nearestMilestone: Ref.ObjectRef<WorkflowStep>,
    private val viewModel: ActionViewModel<*>,
    private val originalSteps: List<WorkflowStep?>,
    private val workflow: Workflow,
    private val newStep: WorkflowStep,
    private val continuation: Continuation<Boolean>
) : ResultCallback<Void> {
    companion object {
        private const val TAG = "ActionViewModel"

        /**
         * The first step's order number is used as the base for the whole list, and a null or
         * empty list sends nothing.
         */
        private fun updateSubsequentOrders(workflowInteractor: BinderWorkflowInteractor, changedSteps: List<WorkflowStep>?) {
            if (!changedSteps.isNullOrEmpty()) {
                val newOrderNumber = changedSteps[0].orderNumber
                workflowInteractor.updateStepOrderNumbers2(
                    changedSteps, newOrderNumber, UpdateSubsequentOrdersSuccessAction, UpdateSubsequentOrdersErrorAction
                )
            }
        }
    }

    override fun onSuccess(result: Void?) {
        Log.d(TAG, "addFlowStep: success")
        val stepsAfterAdded: MutableList<WorkflowStep> = mutableListOf()
        val steps = workflowInteractor.steps
        val milestones = workflowInteractor.milestones
        stepsAfterAdded.addAll(steps)
        // Milestones are converted to steps and merged in, so the sort places both kinds relative
        // to each other.
        stepsAfterAdded.addAll(milestones.map { it.toWorkflowStep() })

        val byOrderNumber = Comparator<WorkflowStep> { step1: WorkflowStep, step2: WorkflowStep ->
            step1.orderNumber.compareTo(step2.orderNumber) // order by order number
        }
        // Ties on order number put the later-created step first; for example, two steps at 2.0
        // created at times 5 and 9 sort as the 9 one, then the 5 one.
        val orderByOrderNumberThenByCreatedTime = Comparator<WorkflowStep> { step1: WorkflowStep, step2: WorkflowStep ->
            var ret = byOrderNumber.compare(step1, step2)
            if (ret == 0) ret = step2.createdTime.compareTo(step1.createdTime) // createdTime DESC
            ret
        }
        val sortedStepsAfterAdded = stepsAfterAdded.sortedWith(orderByOrderNumberThenByCreatedTime)
        Log.d(TAG, "addFlowStep: stepsAfterAdded=$sortedStepsAfterAdded, nearestMilestone=${nearestMilestone.element}")

        val newStepPosition = viewModel.newStepPosition
        // The choice depends only on viewModel.newStepPosition: 200 reorders from the nearest
        // milestone, 300 sends nothing, and any other value reorders the steps after the newly
        // added one.
        when (newStepPosition) {
            200 -> {
                Log.d(TAG, "addFlowStep: add at head")
                if (sortedStepsAfterAdded.isNotEmpty()) {
                    var newSteps: List<WorkflowStep> = sortedStepsAfterAdded
                    nearestMilestone.element?.let { nm ->
                        val lower = nm.orderNumber
                        // Only steps strictly between the milestone and the first final step above
                        // it are kept, with Float.MAX_VALUE as the bound when there is none; for
                        // example, milestone 2.0 and final step 5.0 keep 3.0 and 4.0 but drop 2.0
                        // and 5.0.
                        val finalStep = sortedStepsAfterAdded.firstOrNull {
                            it.isFinalStep && it.orderNumber > lower
                        }
                        val upper = finalStep?.orderNumber ?: Float.MAX_VALUE
                        Log.d(TAG, "addFlowStep: lower=$lower, upper=$upper")

                        // update order numbers of all the steps after the new one
                        newSteps = sortedStepsAfterAdded.filter {
                            val orderNumber = it.orderNumber
                            orderNumber > lower && orderNumber < upper
                        }
                    }
                    // Without a milestone the whole sorted list is sent with a base of 0.0f.
                    workflowInteractor.updateStepOrderNumbers2(
                        newSteps, nearestMilestone.element?.orderNumber ?: 0.0f,
                        UpdateStepOrderSuccessAction, UpdateStepOrderErrorAction
                    )
                }
            }
            300 -> {} // no-op
            else -> {
                // Subtracting a set drops every element equal to one in the original list, so what
                // remains is what the add introduced.
                val stepsChanged = sortedStepsAfterAdded - originalSteps.toSet()
                Log.d(TAG, "addFlowStep: diff=$stepsChanged")
                if (stepsChanged.isNotEmpty()) {
                    // update order numbers of all the steps after the new one
                    val newIndex = sortedStepsAfterAdded.indexOf(stepsChanged[0])
                    // The index is always found because stepsChanged comes from the same list, and
                    // the sublist is empty when the new step sorts last.
                    var stepsToUpdate = sortedStepsAfterAdded.subList(newIndex + 1, sortedStepsAfterAdded.size)
                    nearestMilestone.element?.let { nm ->
                        val lower = nm.orderNumber
                        val finalStep = sortedStepsAfterAdded.firstOrNull { it.isFinalStep && it.orderNumber > lower }
                        val upper = finalStep?.orderNumber ?: Float.MAX_VALUE
                        Log.d(TAG, "addFlowStep: lower=$lower, upper=$upper")
                        stepsToUpdate = stepsToUpdate.filter {
                            val orderNumber = it.orderNumber
                            orderNumber > lower && orderNumber < upper
                        }
                    }
                    Log.d(TAG, "addFlowStep: stepsChanged=$stepsToUpdate")
                    updateSubsequentOrders(workflowInteractor, stepsToUpdate)
                }
            }
        }

        // The coroutine resumes with true directly only when the status is not 20 and the new step
        // names a workflow; otherwise the flow status is set to 10 first, and the result follows
        // that call.
        if (workflow.status != 20 && !TextUtils.isEmpty(newStep.workflow)) {
            viewModel.markFlowUpdated()
            continuation.resume(true)
        } else {
            Log.d(TAG, "addFlowStep: flow is completed/newly created, reopen it.")
            workflowInteractor.updateFlowStatus(10, {
                Log.d(TAG, "updateFlowStatus: success")
                viewModel.markFlowUpdated()
                continuation.resume(true)
            }, { errorCode, errorMessage ->
                Log.e(TAG, "updateFlowStatus: errorCode=$errorCode, message=$errorMessage")
                viewModel.markFlowUpdateFailed(errorCode, errorMessage)
                continuation.resume(false)
            })
        }
    }

    /**
     * A failed add records the error and resumes with false, and no order numbers are touched.
     */
    override fun onError3(errorCode: Int, message: String) {
        Log.e(TAG, "addFlowStep: errorCode=$errorCode, message=$message")
        viewModel.markFlowUpdateFailed(errorCode, message)
        continuation.resume(false)
    }
}
