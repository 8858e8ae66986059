/*
 * Reads a workflow step's fields, such as type, status, order, assignees and workflow, from its
 * item properties. The type decides which kind of object getBaseObject builds around the
 * base_object id, and getTitle and getDescription take their text from that object. Assignee
 * entries in the placeholder form that WorkflowRole.getUserId produces become Attendees that also
 * carry a variable name. The step returned by WorkflowMilestone.toWorkflowStep overrides
 * orderNumber, isFinalStep and getCreatedTime.
 */
package app.model

import android.text.TextUtils
import app.util.CollectionUtils

open class WorkflowStep(objectId: String?, itemId: String?) : Item(objectId, itemId) {

    /**
     * Starts with empty object and item ids; setStepId can set the id later.
     */
    constructor() : this("", "")

    /** This step is the item of the given id. */
    fun setStepId(stepId: String?) {
        setId(stepId)
    }

    val type: Int
        get() = getPropertyInt("type")

    fun getStepType(): Int = type

    fun getProvider(): String = getProperty("provider")

    val clientUuid: String
        get() = getProperty("client_uuid")

    val stepName: String
        get() = getProperty("name")

    open fun getCreatedTime(): Long {
        return getPropertyLong("created_time")
    }

    /**
     * A missing order_number reads as Float.MAX_VALUE, which places the step after every numbered
     * step in an ascending sort.
     */
    open val orderNumber: Float
        get() = getPropertyFloat("order_number", Float.MAX_VALUE);

    fun isParallelWithPrev(): Boolean {
        return getPropertyBoolean("is_parallel_with_prev_step");
    }

    val assignees: List<Attendee> get() {
        val list = getPropertyStringArray("assignees")
        if (CollectionUtils.isEmpty(list)) {
            return emptyList<Attendee>()
        }
        val attendee: MutableList<Attendee> = ArrayList()
        for (userId in list) {
            // An entry such as ${Buyer} is a role placeholder. It is kept as the user id and is
            // also recorded as the variable name.
            if (userId.startsWith("\${") && userId.endsWith("}")) {
                val attendee1 = Attendee(objectId, userId)
                attendee1.setVarName(userId);
                attendee.add(attendee1)
            } else {
                attendee.add(Attendee(objectId, userId))
            }
        }
        return attendee
    }

    fun getAssigneesVarNames(): List<String> {
        return getPropertyStringArray("assignees_var_name");
    }

    fun getPendingAssignees(): List<Attendee> = assignees.filter { !it.isPlaceholderId }

    val sequence: Long
        get() = getPropertyLong("sequence")

    /** The step's id (its item id). */
    val stepId: String?
        get() = getId()

    val status: Int
        get() = getPropertyInt("status")

    open val isDeleted: Boolean
        get() = getPropertyBoolean("is_deleted")

    val tmpBoardId: String
        get() = getProperty("tmp_board_id")

    val tmpBoardViewToken: String
        get() = getProperty("tmp_board_view_token")

    fun getWorkflow(): String {
        return getProperty("workflow")
    }

    /** getWorkflow and getCreatedTime as properties, for Kotlin callers. */
    val workflow: String
        /**
         * A property named workflow would compile to a JVM getter getWorkflow(), which clashes
         * with the function above, so these getters get other JVM names. The same applies to
         * createdTime and baseObject.
         */
        @JvmName("workflowOf") get() = getWorkflow()
    val createdTime: Long
        @JvmName("createdTimeOf") get() = getCreatedTime()

    /** The action the step made (getBaseObject) as a property, for Kotlin callers. */
    val baseObject: Item?
        @JvmName("baseObjectOf") get() = getBaseObject()

    /** The action the step made (getBaseObject), as the feed texts name it. */
    val entity: Item? get() = getBaseObject()

    // The kind of base object depends on the step type
    fun getBaseObject(): Item? {
        // Each call builds a new object whose objectId is the base_object value and whose itemId
        // is this step's id. A blank base_object gives null for every type.
        val baseObjectType = getProperty("base_object");
        if (TextUtils.isEmpty(baseObjectType)) {
            return null;
        }

        // For example, type 50 with base_object set gives a Document2, while type 10 gives null.
        return when(type) {
            20, 30, 31, 40, 41, 70, 72, 73, 74 -> Transaction().apply {
                objectId = baseObjectType;
                itemId = this@WorkflowStep.id;
            }
            50 -> Document2().apply {
                objectId = baseObjectType;
                itemId = this@WorkflowStep.id;
            }
            60 -> Task().apply {
                objectId = baseObjectType;
                itemId = this@WorkflowStep.id;
            }
            else -> {
                null;
            }
        };
    }

    fun getDescription(): String {
        if (getBaseObject() == null) {
            return "";
        }

        // Types 72, 73 and 74 are not listed here but still build a Transaction, so the else
        // branch returns its subtitle.
        when (type) {
            60 -> {
                return (getBaseObject() as Task).note
            }
            20, 30, 31, 40, 41, 70 ->{
                return (getBaseObject() as Transaction).subtitle
            }
            50 -> {
                return (getBaseObject() as Document2).description
            }
            else -> {
                return if (getBaseObject() is Transaction) {
                    (getBaseObject() as Transaction).subtitle
                } else {
                    ""
                }
            }
        }
    }

    fun getTitle(): String {
        if (getBaseObject() == null) {
            return "";
        }

        when (type) {
            60 -> {
                return (getBaseObject() as Task).name
            }
            // Type 74 reaches the else branch, which still returns the Transaction title.
            20, 30, 31, 40, 41, 70, 72, 73 -> {
                return (getBaseObject() as Transaction).title
            }
            50 -> {
                return (getBaseObject() as Document2).name
            }
            else -> {
                return if (getBaseObject() is Transaction) {
                    (getBaseObject() as Transaction).title
                } else {
                    ""
                }
            }
        }
    }

    val transactionSubType: String
        get() = getProperty("transaction_sub_type")

    open val isFinalStep: Boolean
        get() = false;

    /** Whether the step runs alongside the one before it (null when unset). */
    val commitFlag: Boolean?
        get() = if (getValue("is_parallel_with_prev_step") == null) null else isParallelWithPrev()

    val position: Int
        get() = getPropertyInt("position")

    val workflowId: String
        get() = getWorkflow()

    /** Not started yet. */
    val isPending: Boolean
        get() = status == 0

    val isMilestone: Boolean
        get() = getPropertyBoolean("is_milestone")
}
