package app.meet

import app.core.ClientFactory
import app.flow2.FlowStepTemplate
import app.model.BinderReference
import app.model.BinderResource
import app.model.Room
import app.model.Transaction
import app.protocol.ApiRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** BinderTransaction through the core client. */
class BinderTransactionImpl : BinderTransaction {
    private var transaction: Transaction? = null
    private var viewToken: String? = null

    override fun init(transaction: Transaction?, viewToken: String?) {
        this.transaction = transaction
        this.viewToken = viewToken
    }

    private fun request(type: String): ApiRequest {
        val t = transaction ?: throw IllegalStateException("init was not called")
        val req = ApiRequest(type)
        req.setRequestId(UUID.randomUUID().toString())
        req.setBinderId(t.binderId)
        req.setItemId(t.id)
        req.addParam("transaction_id", t.id)
        if (!viewToken.isNullOrEmpty()) req.addParam("view_token", viewToken)
        return req
    }

    private fun <T> send(req: ApiRequest, callback: ResultCallback<T>?, value: T?) {
        ClientFactory.getApiClient().sendRequest(req) { resp, _ ->
            if (callback == null) return@sendRequest
            if (resp.isSuccess) callback.onSuccess(value) else callback.onError(resp.errorCode, resp.errorMessage)
        }
    }

    /** The update request with the changed fields; null when nothing changed. */
    private fun changes(
        title: String?, description: String?, dueDate: Long, customData: String?,
        fillSteps: (Transaction, JSONArray, JSONArray) -> Boolean, notify: Boolean, asTemplate: Boolean
    ): ApiRequest? {
        val steps = JSONArray()
        val stepGroups = JSONArray()
        val stepsChanged = fillSteps(transaction!!, steps, stepGroups)
        val req = request("UPDATE_TRANSACTION")
        var changed = stepsChanged
        if (title != null) { req.addParam("title", title); changed = true }
        if (description != null) { req.addParam("sub_title", description); changed = true }
        if (dueDate != -1L) { req.addParam("due_date", dueDate); changed = true }
        if (customData != null) { req.addParam("custom_data", customData); changed = true }
        if (steps.length() > 0) req.addParam("steps", steps)
        if (stepGroups.length() > 0) req.addParam("step_groups", stepGroups)
        if (!notify) req.addParam("supress_user_activity", true)
        if (asTemplate) req.addParam("is_template", true)
        return if (changed) req else null
    }

    override fun update(
        title: String?, description: String?, dueDate: Long, customData: String?,
        fillSteps: (Transaction, JSONArray, JSONArray) -> Boolean,
        notify: Boolean, asTemplate: Boolean, callback: ResultCallback<Boolean>?
    ) {
        val req = changes(title, description, dueDate, customData, fillSteps, notify, asTemplate)
        if (req == null) callback?.onSuccess(false) else send(req, callback, true)
    }

    override fun updateTemp(
        title: String?, description: String?, dueDate: Long, status: Int, customData: String?,
        fillSteps: (Transaction, JSONArray, JSONArray) -> Boolean,
        notify: Boolean, asTemplate: Boolean, callback: ResultCallback<Boolean>?
    ) {
        val req = changes(title, description, dueDate, customData, fillSteps, notify, asTemplate)
        if (req == null && status == 0) {
            callback?.onSuccess(false)
            return
        }
        val r = req ?: request("UPDATE_TRANSACTION")
        if (status != 0) r.addParam("status", status)
        send(r, callback, true)
    }

    override fun reset(callback: ResultCallback<Void>?) = send(request("RESET_TRANSACTION"), callback, null)

    override fun reopen(transaction: Transaction, callback: ResultCallback<Void>?) {
        if (this.transaction == null) this.transaction = transaction
        send(request("REOPEN_TRANSACTION"), callback, null)
    }

    override fun setReminder(reminderTime: Long, callback: ResultCallback<Void>?) =
        send(request("UPDATE_TRANSACTION").addParam("reminder_time", reminderTime), callback, null)

    override fun deleteAttachments(references: List<BinderReference>, callback: ResultCallback<Void>?) {
        val interactor = TransactionListInteractor()
        interactor.setBinder(Room().apply { binderId = transaction!!.binderId })
        interactor.deleteAttachments(transaction, references, callback)
    }

    override fun setResource(resource: BinderResource, callback: ResultCallback<Void>?) =
        send(request("UPDATE_TRANSACTION").addParam("resource", resource.id), callback, null)

    override fun updateFlowStep(
        title: String?, description: String?, dueDate: Long, changes: JSONObject?,
        template: FlowStepTemplate, callback: ResultCallback<Void>?
    ) {
        val step = transaction!!.workflowStep
        if (step == null) {
            callback?.onError(404, "not a flow step")
            return
        }
        val req = ApiRequest("UPDATE_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.setBinderId(step.binderId)
        req.setItemId(step.id)
        req.addParam("step_id", step.id)
        if (title != null) req.addParam("title", title)
        if (description != null) req.addParam("description", description)
        if (dueDate > 0) req.addParam("due_date", dueDate)
        changes?.keys()?.forEach { req.addParam(it, changes.get(it)) }
        if (!template.customData.isNullOrEmpty()) req.addParam("custom_data", template.customData)
        if (!template.newBinderId.isNullOrEmpty()) req.addParam("new_board_id", template.newBinderId)
        if (!template.newViewToken.isNullOrEmpty()) req.addParam("new_view_token", template.newViewToken)
        template.newTransaction?.let { req.addParam("new_transaction_id", it.id) }
        ClientFactory.getApiClient().sendRequest(req) { resp, _ ->
            if (resp.isSuccess) callback?.onSuccess(null) else callback?.onError(resp.errorCode, resp.errorMessage)
        }
    }
}
