package app.meet

import app.flow2.FlowStepTemplate
import app.model.BinderReference
import app.model.BinderResource
import app.model.Transaction
import org.json.JSONArray
import org.json.JSONObject

/**
 * The requests that change one transaction an action editor works on (set by init): its texts,
 * dates, steps and step groups, its references, reminder and flow step. Not the model class
 * app.model.BinderTransaction, which is a transaction as read from a board.
 */
interface BinderTransaction {

    /** The transaction the requests go to; a view token, when given, opens a board the user is not in. */
    fun init(transaction: Transaction?, viewToken: String?)

    /**
     * Sends the changed fields (a null text or a due date of -1 is unchanged) and the step and step
     * group patches that fillSteps appends; answers whether anything was changed. notify false keeps
     * the change out of the feed.
     */
    fun update(
        title: String?, description: String?, dueDate: Long, customData: String?,
        fillSteps: (Transaction, JSONArray, JSONArray) -> Boolean,
        notify: Boolean, asTemplate: Boolean, callback: ResultCallback<Boolean>?
    )

    /** update for the temp copy of a template or flow step; status 0 leaves the status as it is. */
    fun updateTemp(
        title: String?, description: String?, dueDate: Long, status: Int, customData: String?,
        fillSteps: (Transaction, JSONArray, JSONArray) -> Boolean,
        notify: Boolean, asTemplate: Boolean, callback: ResultCallback<Boolean>?
    )

    /** Clears what the assignees did, so the steps run again. */
    fun reset(callback: ResultCallback<Void>?)

    /** Opens a completed transaction again. */
    fun reopen(transaction: Transaction, callback: ResultCallback<Void>?)

    fun setReminder(reminderTime: Long, callback: ResultCallback<Void>?)

    fun deleteAttachments(references: List<BinderReference>, callback: ResultCallback<Void>?)

    fun setResource(resource: BinderResource, callback: ResultCallback<Void>?)

    /** Changes the flow step that runs the transaction: its texts, due date and settings. */
    fun updateFlowStep(
        title: String?, description: String?, dueDate: Long, changes: JSONObject?,
        template: FlowStepTemplate, callback: ResultCallback<Void>?
    )
}
