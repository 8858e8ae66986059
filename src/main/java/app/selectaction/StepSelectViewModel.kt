package app.selectaction

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import app.action.ActionObjectSubscriber
import app.model.Workflow
import app.model.WorkflowStep
import app.util.WorkflowUtil
import com.belrazo.util.Log

/**
 * ViewModel of the select action type flow. A single instance can be shared through the
 * companion's [getInstance] and [setInstance]; it is cleared in [onCleared].
 */
class StepSelectViewModel : ViewModel() {

    /**
     * Shared static slot. onCleared of any instance resets it to null, even if another instance
     * was set.
     */
    companion object {
        private var instance: StepSelectViewModel? = null

        fun getInstance(): StepSelectViewModel? = instance
        fun setInstance(viewModel: StepSelectViewModel?) {
            instance = viewModel
        }
    }

    var cachedKey: Workflow? = null
        private set
    var cachedStepIndex: Int = 0
        private set

    private var step: WorkflowStep? = null
    private var hasActionKey = false
    private val actionHelper = ActionObjectSubscriber()

    var progress: Float = 0f
        private set

    /**
     * A null workflow is ignored and leaves hasActionKey unchanged.
     */
    fun applyKey(w: Workflow?) {
        w?.let {
            actionHelper.subscribeToWorkflow(it)
            hasActionKey = true
        }
    }

    /**
     * Returns null until subscribe has cached both a step with a workflow and its key.
     */
    fun resolveStep(): WorkflowStep? {
        val k = cachedKey ?: return null
        val s = step ?: return null
        return WorkflowUtil.getNextStep(k, s)
    }

    /**
     * Caches the step; when it has a workflow, also caches the workflow and the step's index in it
     * and subscribes to the step's base object.
     */
    fun subscribe(step: WorkflowStep) {
        Log.d("SelectActionType", "subscribe: ")
        this.step = step
        // For example, orderNumber 3 gives progress 3.0.
        progress = step.orderNumber.toFloat()
        // A step with an empty workflow keeps the previous cachedKey and cachedStepIndex.
        if (!TextUtils.isEmpty(step.getWorkflow())) {
            val k = Workflow(step.binderId, step.getWorkflow())
            cachedKey = k
            cachedStepIndex = WorkflowUtil.getStepOrder(k, step)
            Log.d("SelectActionType", "subscribe: cachedStepIndex=$cachedStepIndex")
            step.baseObject?.let {
                actionHelper.subscribe(it)
                hasActionKey = true
            }
        }
    }

    /**
     * True only after a subscription and once the helper reports workflow children.
     */
    fun isActionReady(): Boolean = hasActionKey && actionHelper.hasWorkflowChildren()

    override fun onCleared() {
        Log.d("SelectActionType", "onCleared: ")
        // Unsubscribe only when applyKey or subscribe actually subscribed something.
        if (hasActionKey) {
            actionHelper.unsubscribe()
            hasActionKey = false
        }
        cachedKey = null
        instance = null
        super.onCleared()
    }
}
