/*
 * Builds and edits workflow milestones for the shared action screen, writing results to the base
 * class's commitStatus and commitError. commit routes to editAction when an existing milestone is
 * loaded, otherwise to createActionAsFlowStep, which picks an order number for the new milestone,
 * creates it via createMilestone, then adjusts later steps and may update the flow status. Steps
 * and milestones are merged into one list sorted by order number, both before and after creation,
 * and the difference between the two snapshots locates the new entry.
 */
package milestone

import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.viewModelScope
import event.BusEvent
import app.meet.BinderWorkflowInteractor
import app.meet.NewMilestoneData
import app.meet.ResultCallback
import app.model.WorkflowMilestone
import app.model.WorkflowStep
import app.model.Workflow
import app.model.toWorkflowStep
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.action.CommitStatus
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

private const val TAG = "MilestoneViewModel"

class MilestoneViewModel : ActionViewModel<WorkflowMilestone>() {

    init {
        actionData.iconRes = 220
    }

    override fun commit() {
        commitStatus.value = CommitStatus.COMMITTING
        // Copied into a local val so the null check smart-casts; the property itself could change
        // between the check and use.
        val activeItem = activeItem
        if (activeItem != null) {
            editAction()
        } else {
            // With neither an active item nor a pending step nothing is started.
            pendingStep?.let { createActionAsFlowStep() }
        }
    }

    override fun createActionAsFlowStep() {
        Log.d(TAG, "createActionAsFlowStep: ")
        viewModelScope.launch {
            // Load the steps first when the pending step is not bound to a flow yet.
            if (pendingStep?.workflowId?.isEmpty() == true) {
                loadSteps()
            }
            val currentStep = pendingStep
            if (currentStep != null) {
                // A missing destination binder yields an empty binder id, and flowId falls back to
                // that binder's last workflow id, which may itself be null.
                val binderId = destBinder?.objectId ?: ""
                val flowId = currentStep.workflowId.ifEmpty { destBinder?.lastWorkflow?.id }
                val flow = Workflow(binderId, flowId)
                Log.d(TAG, "createActionAsFlowStep: flow=$flow")
                val interactor = BinderWorkflowInteractor()
                interactor.init(flow, null)
                // A deleted pending step no longer has a usable position of its own, so the cached
                // orderNumber stands in as the anchor.
                val currentOrderNum = if (currentStep.isDeleted) {
                    // Use cached order number for deleted step!
                    Log.d(TAG, "createActionAsFlowStep: using cached order number -> $orderNumber")
                    orderNumber
                } else {
                    // If the current pending step is not the deleted step, add after the current step.
                    Log.d(TAG, "createActionAsFlowStep: add after the current step.")
                    currentStep.orderNumber
                }
                // Snapshot taken before creation, ascending by order number; it both picks the new
                // order and is subtracted later to find what was added.
                val stepsBeforeAdded = ArrayList<WorkflowStep>().apply {
                    addAll(interactor.getSteps())
                    addAll(interactor.getMilestones().map { it.toWorkflowStep() })
                }.sortedWith { step1, step2 -> (step1.orderNumber).compareTo(step2.orderNumber) }
                Log.d(TAG, "createActionAsFlowStep: stepsBeforeAdded=$stepsBeforeAdded, currentOrderNum=$currentOrderNum, newStepPosition=$newStepPosition")
                // With no existing steps the first milestone gets 100 regardless of position.
                val newAddedStepOrder = if (stepsBeforeAdded.isEmpty()) {
                    100f
                } else {
                    when (newStepPosition) {
                        200 -> {
                            stepsBeforeAdded.first().orderNumber
                        }
                        300 -> {
                            // Example: last order 300 gives 400, placing the milestone after
                            // everything.
                            stepsBeforeAdded.last().orderNumber + 100
                        }
                        else -> {
                            // Case 2 applies only when both the pending step and the cached step
                            // are deleted; it positions by index instead of by order number.
                            if (currentStep.isDeleted && this@MilestoneViewModel.cachedStep?.isDeleted == true) {
                                // run into case 2.
                                Log.d(TAG, "createActionAsFlowStep: run into case 2, cachedStepIndex=$cachedStepIndex")
                                if (cachedStepIndex != null && stepsBeforeAdded.isNotEmpty()) {
                                    // Example: three steps and cachedStepIndex 3 gives the last
                                    // order plus 100; index 1 reuses the second step's order, so
                                    // the two then share a value.
                                    if (cachedStepIndex!! >= stepsBeforeAdded.size) {
                                        // The deleted step is the last one, set the new step behind it.
                                        stepsBeforeAdded.last().orderNumber + 100
                                    } else {
                                        // Take the order number of the step at the cached index.
                                        stepsBeforeAdded[cachedStepIndex!!].orderNumber
                                    }
                                } else {
                                    currentOrderNum
                                }
                            } else if (currentStep.isDeleted && this@MilestoneViewModel.cachedStep != null) {
                                // run into case 1.
                                Log.d(TAG, "createActionAsFlowStep: run into case 1")
                                // Case 1 reuses the cached step's order number directly.
                                this@MilestoneViewModel.cachedStep!!.orderNumber
                            } else {
                                // Example: current order 200 gives 300; if a step already holds
                                // 300 the tie is settled by created time in the second sort.
                                currentOrderNum + 100
                            }
                        }
                    }
                }
                Log.d(TAG, "createActionAsFlowStep: newAddedStepOrder=$newAddedStepOrder")
                // Suspends until the create callback resumes the coroutine with success or
                // failure.
                val result = createMilestone(newAddedStepOrder)
                Log.d(TAG, "createActionAsFlowStep: result=$result")
                if (result) {
                    val stepComparator = Comparator<WorkflowStep> { o1, o2 ->
                        o1.orderNumber.compareTo(o2.orderNumber)
                    }
                    val stepsAfterAdded = ArrayList<WorkflowStep>().apply {
                        addAll(interactor.getSteps())
                        // Also add milestones to the list!
                        addAll(interactor.getMilestones().map { it.toWorkflowStep() })
                    }.sortedWith { step1, step2 -> stepComparator.compare(step1, step2).let {
                        if (it == 0) {
                            // Sort by the created time if they have the same order number!
                            step2.getCreatedTime().compareTo(step1.getCreatedTime())
                        } else {
                            it
                        }
                    }
                    }
                    Log.d(TAG, "createActionAsFlowStep: stepsAfterAdded=$stepsAfterAdded")
                    when (newStepPosition) {
                        200 -> {
                            // Add at head! Need to update all existing steps.
                            Log.d(TAG, "createActionAsFlowStep: add at head")
                            if (stepsAfterAdded.isNotEmpty()) {
                                // Every step is passed with starting value 0; a failure here is
                                // only logged, and the commit still reports success below.
                                interactor.updateStepOrderNumbers(stepsAfterAdded, 0f, {
                                    Log.d(TAG, "updateStepOrderNumbers: success")
                                }, { errorCode, message ->
                                    Log.e(TAG, "updateStepOrderNumbers: errorCode=$errorCode, message=$message")
                                })
                            }
                        }
                        300 -> {
                            // Add at tail, no need to update others.
                        }
                        else -> {
                            // Removes every entry present before creation, leaving the newly
                            // created milestone as the first remaining element.
                            val differenceSteps = stepsAfterAdded - stepsBeforeAdded.toSet()
                            Log.d(TAG, "createActionAsFlowStep: diff=$differenceSteps")
                            if (differenceSteps.isNotEmpty()) {
                                val index = stepsAfterAdded.indexOf(differenceSteps[0])
                                // Only entries after the new milestone are passed on; if it is
                                // last, the sublist is empty and updateSubsequentOrders does
                                // nothing.
                                val stepsChanged = stepsAfterAdded.subList(index + 1, stepsAfterAdded.size)
                                Log.d(TAG, "createActionAsFlowStep: stepsChanged=$stepsChanged")
                                updateSubsequentOrders(interactor, stepsChanged)
                            }
                        }
                    }
                    // An empty workflowId on the pending step also triggers the status update,
                    // since that flow was only resolved through the fallback id.
                    if (flow.status == 20 || TextUtils.isEmpty(currentStep.workflowId)) {
                        // Flow status is completed or newly created, reopen it!
                        Log.d(TAG, "addFlowStep: flow is completed/newly created, reopen it.")
                        interactor.updateFlowStatus(10, {
                            Log.d(TAG, "updateFlowStatus: success")
                            // Success is reported only after the status update returns, so the
                            // event is posted once per create.
                            notifyCommitted()
                        }, { errorCode, message ->
                            Log.e(TAG, "updateFlowStatus: errorCode=$errorCode, message=$message")
                            notifyFailure(errorCode, message ?: "")
                        })
                    } else {
                        notifyCommitted()
                    }
                } else {
                    Log.w(TAG, "createActionAsFlowStep: create milestone failure!")
                    notifyFailure(500, "failed to create milestone")
                }
            }
        }
    }

    /**
     * Retrying a pending step goes through the same creation path as commit.
     */
    override fun commitPendingStep() = createActionAsFlowStep()

    override fun createSourceItem() {
        // The milestone being edited comes with the screen's arguments: there is no template.
        Log.d(TAG, "createSourceItem: activeItem=$activeItem")
    }

    override fun commitNewWorkflow() {
        Log.w(TAG, "createAction: not yet implemented")
    }

    override fun commitAll() {
        Log.w(TAG, "createFromActionTemplate: not yet implemented")
    }

    /**
     * Edits in place using the active milestone's own info as the flow, sending the current title
     * and description.
     */
    override fun editAction() {
        Log.d(TAG, "editAction: ")
        val activeItem = activeItem
        if (activeItem != null) {
            Log.d(TAG, "editAction: flow=${activeItem.info}")
            val interactor = BinderWorkflowInteractor()
            interactor.init(activeItem.info, null)
            interactor.updateMilestone(activeItem, actionData.title, actionData.description, object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {
                    // Unlike notifyCommitted, the edit path sets status directly and posts no bus
                    // event.
                    commitStatus.value = CommitStatus.COMMITTED
                }

                override fun onError3(errorCode: Int, status: String) {
                    commitStatus.value = CommitStatus.FAILED
                    commitError.value = ActionCommitError(errorCode, status)
                }
            })
        }
    }

    /**
     * Wraps the callback-based create in a suspend function that resolves to true on success and
     * false on error, with the error details discarded.
     */
    private suspend fun createMilestone(orderNum: Float): Boolean {
        return suspendCoroutine { continuation ->
            Log.d(TAG, "createMilestone: orderNum=$orderNum")
            val currentStep = pendingStep
            if (currentStep != null) {
                // Derives binder and flow ids the same way as the caller and uses its own
                // interactor instance.
                val binderId = destBinder?.objectId ?: ""
                val flowId = currentStep.workflowId.ifEmpty { destBinder?.lastWorkflow?.id }
                val interactor = BinderWorkflowInteractor()
                interactor.init(Workflow(binderId, flowId), null)
                interactor.createMilestone(
                    NewMilestoneData(actionData.title, actionData.description, orderNum = orderNum),
                    object : ResultCallback<Void?> {
                        override fun onSuccess(result: Void?) {
                            continuation.resume(true)
                        }

                        override fun onError3(errorCode: Int, status: String?) {
                            continuation.resume(false)
                        }
                    })
            }
            // Covers a null pendingStep so the suspended caller is resumed with false instead of
            // waiting.
            if (pendingStep == null) {
                Log.w(TAG, "createMilestone: current step is invalid!")
                continuation.resume(false)
            }
        }
    }

    /**
     * Caller-supplied code and message end up in commitError alongside the FAILED status.
     */
    private fun notifyFailure(code: Int, message: String) {
        commitStatus.value = CommitStatus.FAILED
        commitError.value = ActionCommitError(code, message)
    }

    /**
     * Sets COMMITTED and posts a bus event for other listeners.
     */
    private fun notifyCommitted() {
        commitStatus.value = CommitStatus.COMMITTED
        EventBus.getDefault().post(BusEvent(228))
    }

    /**
     * Passes the given steps with the first one's current order number as the starting value;
     * failures are only logged and do not change commitStatus.
     */
    private fun updateSubsequentOrders(interactor: BinderWorkflowInteractor, steps: List<WorkflowStep>) {
        if (steps.isNotEmpty()) {
            interactor.updateStepOrderNumbers(steps, steps[0].orderNumber, {
                Log.d(TAG, "updateSubsequentOrders: success")
            }, { errorCode, message ->
                com.belrazo.util.Log.e(TAG, "updateSubsequentOrders: errorCode=$errorCode, message=$message")
            })
        }
    }
}
