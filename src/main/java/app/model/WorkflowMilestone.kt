/*
 * Models a workflow milestone item whose status comes from a step list the caller supplies through
 * setSteps, not from its properties. Until setSteps is called, status and the step counts are 0.
 * toWorkflowStep returns a WorkflowStep marked final that reports the milestone's order number and
 * created time.
 */
package app.model

import core.BinderUtils

class WorkflowMilestone : Item {
    constructor() : super()

    constructor(objectId: String?, itemId: String?) : super(objectId, itemId)

    private var steps : List<WorkflowStep>? = null
    /**
     * Built once, on first access, from the id and workflow property at that moment. Later changes
     * to either are not reflected.
     */
    val info: BinderUtils by lazy { BinderUtils(id, workflow) }
    private var expanded = true

    private val workflow : String
        get() = getProperty("workflow")

    // Milestone status derived from the statuses of its steps and of the workflow
    val status: Int
        get() {
            steps ?: return 0
            if (steps!!.isEmpty()) {
                return 0;
            }
            // Steps with status 20, 30 or 50 count as complete. For statuses [30, 50] every step
            // is complete and the milestone is 20. For [20, 0] the checks fall through and return
            // 10, because one step is complete.
            val completeSteps = steps!!.filter {
                it.status == 20 || it.status == 30 || it.status == 50
            }
            if (completeSteps.size == steps!!.size) {
                return 20;
            }

            // A step at 10 counts as in progress only while info.status is also 10.
            val inProgressStep = steps!!.firstOrNull {
                it.status == 10 && this.info.status == 10
            }
            if (inProgressStep != null) {
                return 10;
            }

            if (completeSteps.isNotEmpty()) {
                return 10;
            }

            val filterSize = steps!!.filter {
                it.status == 0 && this.info.status != 30 || it.status == 10 && this.info.status != 10 && this.info.status != 30
            }.size
            if (filterSize == steps!!.size) {
                return 0;
            }
            return 0;
        }

    fun countActiveSteps() = this.steps?.count { it.status == 20 } ?: 0

    fun setSteps(steps: List<WorkflowStep>?) {
        this.steps = steps
    }

    val description: String
        get() = getProperty("description")

    val name: String
        get() = getProperty("name")

    /**
     * A missing order_number reads as Float.MAX_VALUE, which places the milestone after numbered
     * ones in an ascending sort.
     */
    val orderNumber: Float
        get() = getPropertyFloat("order_number", Float.MAX_VALUE);

    fun getSteps(): List<WorkflowStep>? {
        return steps;
    }

    fun getStepCount(): Int {
        return this.steps?.size ?: 0
    }

    fun isExpanded(): Boolean {
        return expanded;
    }

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded;
    }

    fun getCreatedTime(): Long {
        return getPropertyLong("created_time");
    }

    override fun toString(): String {
        return "WorkflowMilestone(id=$id, objectId=$objectId, status=$status, name='$name', description='$description', orderNumber=$orderNumber, isExpanded=$expanded, createdTime=${getCreatedTime()})"
    }
}

fun WorkflowMilestone.toWorkflowStep(): WorkflowStep {
    val milestone = this;

    return object : WorkflowStep(objectId, id) {
        override val orderNumber: Float
            get() = milestone.orderNumber

        override val isFinalStep: Boolean
            get() = true

        override fun getCreatedTime(): Long = milestone.getCreatedTime()
    }
}
