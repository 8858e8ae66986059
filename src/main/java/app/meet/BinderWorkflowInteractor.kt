/*
 * Wraps the API client for one workflow. It builds ApiRequest messages that add, delete, reorder
 * and update workflow steps, milestones, status and variables, and it keeps up to three live
 * subscriptions, for steps, milestones and variables. Each subscription stores a random request id
 * in a field, registers a SubscribeCallback under that id, then sends a subscribed RETRIEVE_LIST
 * request. The first reply fills stepsById or milestonesById; later pushes are diffed against
 * those maps and reported to the step or milestone listener, while variable pushes only notify the
 * completion listeners. Every request reads its binder id, and mostly its item id, from the
 * workflow field, so init, syncRoles or the workflow overload of fetchBinders must run first or
 * the ids go out as null.
 */
package app.meet

import android.text.TextUtils
import app.model.BinderTodo
import app.model.BinderTransaction
import app.model.Item
import app.model.SignatureFile
import app.model.Workflow
import app.model.WorkflowMilestone
import app.model.WorkflowStep
import com.belrazo.meetsdk.ApiCallback
import com.belrazo.util.Log
import app.core.ClientFactory
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.api.ApiClient
import app.protocol.ApiRequest
import app.protocol.ApiResponse

class BinderWorkflowInteractor : BinderWorkflowService {

    /**
     * The client is fetched from ClientFactory on the first access to binderSdk, not at
     * construction, and that same instance is reused afterwards.
     */
    private val sdkLazy: Lazy<ApiClient> = lazy { ClientFactory.getApiClient() }

    private val binderSdk get() = sdkLazy.value

    /**
     * Source of the binder id and item id on every request; it stays null until init, syncRoles or
     * the workflow overload of fetchBinders sets it.
     */
    private var workflow: Workflow? = null

    private var stepListener: BinderRoleCallback? = null

    private var milestoneListener: WorkflowItemsCallback? = null

    /**
     * Request id of the open steps subscription; null means none is open, and unsubscribeSteps
     * resets it.
     */
    private var stepsRequestId: String? = null

    private var milestonesRequestId: String? = null

    /**
     * Also serves addListener and removeListener as the flag that a variables subscription is
     * open.
     */
    private var roleRequestId: String? = null

    /**
     * Steps known from the subscription, keyed by id in the order first seen; only the steps
     * callbacks and the workflow overload of fetchBinders change it.
     */
    private val stepsById = LinkedHashMap<String, WorkflowStep>()

    /**
     * Milestones known from the subscription, kept the same way as stepsById by the milestone
     * callbacks.
     */
    private val milestonesById = LinkedHashMap<String, WorkflowMilestone>()

    /**
     * Being a set, adding the same listener twice keeps one entry; notification follows insertion
     * order.
     */
    private val listeners = LinkedHashSet<WorkflowCompletionListener>()

    /**
     * Only stores the three references; cached steps, milestones and open subscriptions are left
     * as they are, so switching workflows here does not clear the caches.
     */
    override fun init(
        workflow: Workflow?,
        stepListener: BinderRoleCallback?,
        milestoneListener: WorkflowItemsCallback?
    ) {
        this.workflow = workflow
        this.stepListener = stepListener
        this.milestoneListener = milestoneListener
    }

    /**
     * Any earlier steps subscription is closed first, so only one steps callback stays registered;
     * the first reply goes to onStepsLoaded and the callback, and later pushes go to
     * handleStepsUpdates.
     */
    override fun fetchBinders(callback: ResultCallback<List<WorkflowStep>>?) {
        Log.d(TAG, "subscribeSteps: ")

        unsubscribeSteps()

        val req = ApiRequest("RETRIEVE_LIST")
        val requestId = UUID.randomUUID().toString()
        stepsRequestId = requestId
        // The callback is registered under the request id before the request carrying that id is
        // sent.
        binderSdk.subscribe(requestId, object : ApiClient.SubscribeCallback {

            override fun onExecute(response: ApiResponse, requestId: String) {
                Log.d(TAG, "subscribeSteps onExecute: $response")
                onStepsLoaded(response, callback)
            }

            override fun onUpdate(response: ApiResponse, requestId: String) {
                handleStepsUpdates(response)
            }
        })
        req.setRequestId(requestId)
        req.binderId = workflow?.binderId
        req.itemId = workflow?.id
        req.setSubscribe(true)
        req.putParam("property", "steps")

        Log.i(TAG, "subscribeSteps(), req={}", req)
        binderSdk.send(req)
    }

    override fun close() {
        unsubscribeSteps();
        unsubscribeMilestones();
        unsubscribeRoles();
    }

    /**
     * Common fields are set first, then a JSON payload chosen by data.type and built from
     * data.actionObj, which must be of the class that branch casts to, or the cast throws before
     * anything is sent.
     */
    override fun createStep(
        step: WorkflowStep,
        data: NewWorkflowStepData,
        callback: ResultCallback<Void?>?
    ) {
        val req = ApiRequest("ADD_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.binderId = workflow?.binderId
        req.itemId = workflow?.id
        req.putParam("type", data.type)
        req.putParam("tmp_board_id", data.tempBinderId)
        req.putParam("tmp_board_view_token", data.viewToken)
        req.putParam("order_number", data.orderNum.toString())
        // A null parallel flag is sent as false.
        req.putParam("is_parallel_with_prev_step", data.parallelWithPrevStep ?: false)
        // The outgoing param is added only when non-null.
        data.outgoings?.let {
            req.putParam("outgoing", it)
        }

        when (data.type) {

            // signature file step
            50 -> {
                val doc = data.actionObj as SignatureFile
                req.putParam("name", doc.name)

                val esignObj = JSONObject();
                try {
                    esignObj.put("name", doc.name)
                    esignObj.put("description", doc.description)
                    esignObj.put("due_date", doc.dueDate)
                    esignObj.put("sequence", doc.sequence)

                    val signeesArray = JSONArray()

                    // Each signee becomes an object with its sequence and its actor's user id, in
                    // list order.
                    for (signee in doc.signees) {
                        val obj = JSONObject()
                        obj.put("sequence", signee.sequence)
                        obj.put("assignee_user_id", signee.actor.userId)
                        signeesArray.put(obj)
                    }
                    esignObj.putOpt("signees", signeesArray)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // If building the JSON fails, the object as built so far is still serialized and
                // sent.
                req.putParam("esign", esignObj.toString())
            }

            // to-do step
            60 -> {
                val todo = data.actionObj as BinderTodo
                req.putParam("name", todo.name)

                val todoObj = JSONObject()
                try {
                    // An empty name, a null note or a due date of 0 leave that key out, while the
                    // editor types and sequence are always written.
                    if (!TextUtils.isEmpty(todo.name)) {
                        todoObj.put("name", todo.name)
                    }

                    if (todo.note != null) {
                        todoObj.put("note", todo.note)
                    }

                    if (todo.dueDate != 0L) {
                        todoObj.put("due_date", todo.dueDate)
                    }
                    todoObj.put("editable_editor_type", todo.editableEditorType)
                    todoObj.put("completable_editor_type", todo.completableEditorType)
                    // Only the first assignee is used; with no assignees the key is sent with an
                    // empty string.
                    todoObj.put(
                        "assignee_user_id",
                        if (data.assignees.isNotEmpty()) data.assignees[0].userId else "")
                    todoObj.put("sequence", todo.sequence)

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                req.putParam("todo", todoObj.toString())
            }

            // transaction based steps
            20, 70, 30, 31, 40, 41, 73, 74 -> {
                val txn = data.actionObj as BinderTransaction
                req.putParam("name", txn.name)

                val txnObj = JSONObject()
                try {
                    if (!TextUtils.isEmpty(txn.name)) {
                        txnObj.put("title", txn.name)
                    }
                    if (txn.subTitle != null) {
                        txnObj.put("sub_title", txn.subTitle)
                    }
                    if (txn.expirationDate != 0L) {
                        txnObj.put("expiration_date", txn.expirationDate)
                    }
                    if (!TextUtils.isEmpty(data.subType)) {
                        txnObj.put("sub_type", txn.subType)
                    }

                    val stepsArray = JSONArray()
                    txnObj.put("sequence", txn.sequence)
                    val steps = txn.steps
                    // Step i of the transaction is paired with data.assignees[i], and surplus
                    // steps get an empty assignee: three steps and two assignees give the third
                    // step "". The type key is written only when a step's type equals 100.
                    for ((i, txnStep) in steps.withIndex()) {
                        val obj = JSONObject()
                        obj.put("sequence", txnStep.sequence)
                        obj.put("order_number", txnStep.orderNumber.toString())
                        obj.put(
                            "assignee_user_id",
                            if (data.assignees.size > i) data.assignees[i].userId else "")
                        obj.put("actions", txnStep.actions)
                        if (txnStep.type == 100) {
                            obj.put("type", txnStep.type)
                        }
                        stepsArray.put(obj)
                    }
                    txnObj.put("steps", stepsArray)
                    // custom_data is added only when non-empty.
                    if (!TextUtils.isEmpty(data.customData)) {
                        txnObj.put("custom_data", data.customData)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                req.putParam("transaction", txnObj.toString())
            }
            else -> {
                // Unsupported types are only logged; the request is still sent with the common
                // fields and no type payload.
                Log.w(TAG, "addFlowStepAfter: step type not supported!")
            }
        }

        Log.d(TAG, "addFlowStepAfter: req={}", req)
        binderSdk.send(req) { response, requestId ->
            onFlowStepAdded(callback, response, requestId)
        }
    }

    /**
     * Sends the title as name, the description only when non-empty, and the order number as a
     * string; the reply reaches the callback through onMilestoneCreated.
     */
    fun createMilestone(data: NewMilestoneData, callback: ResultCallback<Void?>?) {
        Log.d(TAG, "createMilestone: ")
        val req = ApiRequest("ADD_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.binderId = workflow?.binderId
        req.itemId = workflow?.id
        req.putParam("name", data.title)
        if (!TextUtils.isEmpty(data.description)) {
            req.putParam("description", data.description)
        }
        req.putParam("order_number", data.orderNum.toString())

        Log.d(TAG, "createMilestone: req={}", req)
        binderSdk.send(req) { resp, requestId ->
            onMilestoneCreated(callback, resp, requestId)
        }
    }

    /**
     * Builds an UPDATE array with one name and string_value object per map entry, in the map's
     * iteration order, and sends it through sendVariableUpdate.
     */
    override fun assignRoles(roleName2StringValues: Map<String, String>, callback: ResultCallback<Void?>?) {
        sendVariableUpdate(callback) { req ->
            val array = JSONArray()
            roleName2StringValues.entries.forEach {
                array.put(JSONObject().put("name", it.key).put("string_value", it.value))
            }
            req.putParam("UPDATE", array);
        }
    }

    /**
     * Adds one variable per label, each named by a fresh lower-case random UUID, so calling twice
     * with the same labels creates separate variables.
     */
    override fun fetchUsers(roleLabels: List<String>, callback: ResultCallback<Void?>?) {
        sendVariableUpdate(callback) { req ->
            val array = JSONArray()
            roleLabels.forEach {
                val name = UUID.randomUUID().toString().lowercase(Locale.ROOT)
                array.put(JSONObject().put("name", name).put("label", it));
            }
            req.putParam("ADD", array);
        }
    }

    /**
     * Sends DELETE_WORKFLOW_STEP for step.id in the current workflow; onFlowStepRemoved passes the
     * outcome to the callback.
     */
    override fun loadBinderInfo(step: WorkflowStep, callback: ResultCallback<Void?>?) {
        val req = ApiRequest("DELETE_WORKFLOW_STEP")
        req.setRequestId(UUID.randomUUID().toString())
        req.binderId = workflow?.binderId
        req.itemId = workflow?.id
        req.putParam("step_id", step.id)

        Log.i(TAG, "removeFlowStep(), req={}", req)
        binderSdk.send(req) { resp, requestId ->
            onFlowStepRemoved(callback, resp, requestId)
        }
    }

    /**
     * The first listener opens the variables subscription; later ones only join the set, since
     * roleRequestId is then non-null.
     */
    override fun addListener(listener: WorkflowCompletionListener) {
        listeners.add(listener)
        if (roleRequestId == null) {
            subscribeRoles()
        }
    }

    /**
     * The subscription is closed once the set is empty, even when the listener removed was never
     * in it.
     */
    override fun removeListener(listener: WorkflowCompletionListener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && roleRequestId != null) {
            unsubscribeRoles()
        }
    }

    /**
     * Each listed id gets a new WorkflowMilestone that replaces any cached entry with the same id;
     * the callback then receives a copy of the whole cache, including entries from earlier loads
     * that are absent from this reply. A null response returns without calling the callback.
     */
    private fun onMilestonesLoaded(response: ApiResponse?, callback: ResultCallback<List<WorkflowMilestone>>?) {
        if (response == null) {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }
        if (response.status == ApiResponse.ResponseStatus.SUCCESS) {
            // first query, to subscribe, add all item into the list
            val listNode = response.data.getList("milestones")
            listNode?.forEach { node ->
                val itemId = node.getString("id")
                val itemTmp = WorkflowMilestone(workflow?.binderId, itemId)
                milestonesById[itemId] = itemTmp
            }
            callback?.onSuccess(ArrayList(milestonesById.values))
        } else {
            callback?.onError(response.errorCode, response.errorMessage)
        }
    }

    /**
     * Same flow as onMilestonesLoaded, applied to the steps list and stepsById.
     */
    private fun onStepsLoaded(response: ApiResponse?, callback: ResultCallback<List<WorkflowStep>>?) {
        if (response == null) {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }
        if (response.status == ApiResponse.ResponseStatus.SUCCESS) {
            // first query, to subscribe, add all item into the list
            val listNode = response.data.getList("steps")
            listNode?.forEach { node ->
                val itemId = node.getString("id")
                val itemTmp = WorkflowStep(workflow?.binderId, itemId)
                stepsById[itemId] = itemTmp
            }
            callback?.onSuccess(ArrayList(stepsById.values))
        } else {
            callback?.onError(response.errorCode, response.errorMessage)
        }
    }

    /**
     * UPDATE reports only ids already cached; ADD reuses a cached step or caches a new one; DELETE
     * removes the id and reports it only if it was cached; any other operation value is skipped. A
     * non-success status reports nothing.
     */
    private fun handleStepsUpdates(response: ApiResponse?) {
        if (response == null) {
            Log.w(TAG, "handleStepsUpdates(), no response")
            return
        }
        Log.d(TAG, "handleStepsUpdates: $response")
        if (response.status == ApiResponse.ResponseStatus.SUCCESS) {
            val added = ArrayList<WorkflowStep>()
            val updated = ArrayList<WorkflowStep>()
            val deleted = ArrayList<WorkflowStep>()
            response.data.getList("steps")?.forEach { node ->
                val itemId = node.getString("id")
                val op = node.getString("operation")
                when (op) {
                    "UPDATE" -> {
                        val itemTmp = stepsById[itemId]
                        itemTmp?.let {
                            updated.add(it)
                        };
                    }
                    "ADD" -> {
                        val itemTmp = stepsById[itemId] ?: WorkflowStep(workflow?.binderId, itemId).also {
                            stepsById[itemId] = it
                        }
                        added.add(itemTmp);
                    }
                    "DELETE" -> {
                        val itemTmp = stepsById.remove(itemId)
                        itemTmp?.let {
                            deleted.add(it)
                        }
                    }
                }
            }
            // Each non-empty group goes out in one call, in this order: added to onEditorsAdded,
            // updated to onViewersAdded, deleted to onOwnersAdded.
            if (added.isNotEmpty()) {
                stepListener?.onEditorsAdded(added)
            }

            if (updated.isNotEmpty()) {
                stepListener?.onViewersAdded(updated)
            }

            if (deleted.isNotEmpty()) {
                stepListener?.onOwnersAdded(deleted)
            }
        }
    }

    /**
     * A SUCCESS status becomes onSuccess(null); anything else passes the server's code and message
     * to onError.
     */
    private fun onFlowStepRemoved(callback: ResultCallback<Void?>?, response: ApiResponse, requestId: String?) {
        if (response.status == ApiResponse.ResponseStatus.SUCCESS) {
            callback?.onSuccess(null)
        } else {
            callback?.onError(response.errorCode, response.errorMessage)
        }
    }

    /**
     * The first reply is ignored; each later push calls onComplete on every listener without
     * reading the response.
     */
    private fun subscribeRoles() {
        val requestId = UUID.randomUUID().toString()
        roleRequestId = requestId;
        val req = ApiRequest("RETRIEVE_LIST")
        req.setRequestId(requestId)
        req.binderId = workflow?.binderId
        req.itemId = workflow?.id
        req.putParam("property", "variables")
        req.setSubscribe(true)
        binderSdk.subscribe(requestId, object : ApiClient.SubscribeCallback {
            override fun onExecute(response: ApiResponse, requestId: String) {
            }

            override fun onUpdate(response: ApiResponse, requestId: String) {
                Log.d(TAG, "subscribeRoles(), resp={}", response)
                // Iterating over a copy lets a listener remove itself inside onComplete without a
                // ConcurrentModificationException on the set.
                listeners.toList().forEach {
                    it.onComplete()
                }
            }
        })

        Log.d(TAG, "subscribeRoles(), req={}", req)
        binderSdk.send(req)
    }

    /**
     * TextUtils.isEmpty treats both a null and an empty id as no subscription, so a second call
     * does nothing.
     */
    private fun unsubscribeMilestones() {
        if (!TextUtils.isEmpty(milestonesRequestId)) {
            binderSdk.unsubscribe(milestonesRequestId)
            milestonesRequestId = null;
        }
    }

    /**
     * Unlike the other two helpers, this runs without checking the id and also empties the
     * listener set, so earlier listeners get no more onComplete calls after close or syncRoles.
     */
    private fun unsubscribeRoles() {
        binderSdk.unsubscribe(roleRequestId)
        roleRequestId = null
        listeners.clear()
    }

    private fun unsubscribeSteps() {
        if (!TextUtils.isEmpty(stepsRequestId)) {
            binderSdk.unsubscribe(stepsRequestId)
            stepsRequestId = null
        }
    }

    /**
     * Maps SUCCESS to onSuccess and any other status to onError with the server's code and
     * message; either lambda may be null.
     */
    private fun onFlowStatusUpdated(
        onSuccess: (()-> Unit)?,
        onError: ((Int, String?)-> Unit)?,
        response: ApiResponse,
        requestId: String?
    ) {
        if (response.status == ApiResponse.ResponseStatus.SUCCESS) {
            onSuccess?.invoke()
        } else {
            onError?.invoke(response.errorCode, response.errorMessage)
        }
    }

    /**
     * Decides by response.isSuccess rather than by comparing the status.
     */
    private fun onMilestoneUpdated(callback: ResultCallback<Void?>?, response: ApiResponse, requestId: String?) {
        Log.d(TAG, "updateMilestone: resp={}", response)
        if (response.isSuccess) {
            callback?.onSuccess(null)
        } else {
            callback?.onError(response.errorCode, response.errorMessage)
        }
    }

    /**
     * Adds 100 to the running value, records it as the step's order number and returns it for the
     * next step: from 0f, three steps get "100.0", "200.0" and "300.0", and 300f comes back.
     */
    private fun putStepOrder(console: Float, array: JSONArray, step: Item) : Float{
        val newConsole = console + 100f
        array.put(JSONObject().put("step_id", step.id).put("order_number", newConsole.toString()))
        return newConsole
    }

    /**
     * Same success and error mapping as onFlowStatusUpdated.
     */
    private fun onStepOrdersUpdated(
        onSuccess: (()-> Unit)?,
        onError: ((Int, String?)-> Unit)?,
        response: ApiResponse,
        requestId: String?
    ) {
        if (response.status == ApiResponse.ResponseStatus.SUCCESS) {
            onSuccess?.invoke()
        } else {
            onError?.invoke(response.errorCode, response.errorMessage)
        }
    }

    /**
     * Shared path for every UPDATE_WORKFLOW_VARIABLE call: the caller's lambda adds its ADD,
     * UPDATE or DELETE array after the ids are set, and the reply goes to onVariableUpdated.
     */
    private fun sendVariableUpdate(
        callback: ResultCallback<Void?>?,
        fillInRequest: (req: ApiRequest) -> Unit
    ) {
        val req = ApiRequest("UPDATE_WORKFLOW_VARIABLE")
        req.requestId = UUID.randomUUID().toString()
        req.binderId = workflow?.binderId
        req.itemId = workflow?.id
        fillInRequest.invoke(req)
        Log.d(TAG, "updateVariable, req=" + req)
        binderSdk.send(req) { response, requestId ->
            onVariableUpdated(callback, response, requestId)
        }
    }

    /**
     * The reply is logged even with no callback; a null callback ends handling there.
     */
    private fun onVariableUpdated(callback: ResultCallback<Void?>?, response: ApiResponse, requestId: String?) {
        Log.d(TAG, "updateVariable, resp=" + response)
        if (callback == null) {
            return
        }
        if (response.isSuccess) {
            callback.onSuccess(null)
        } else {
            callback.onError(response.errorCode, response.errorMessage)
        }
    }

    /**
     * Maps the reply of ADD_WORKFLOW_STEP onto the callback by response.isSuccess.
     */
    private fun onFlowStepAdded(callback: ResultCallback<Void?>?, response: ApiResponse, requestId: String?) {
        Log.d(TAG, "addFlowStepAfter: resp={}", response)
        if (response.isSuccess) {
            callback?.onSuccess(null)
        } else {
            callback?.onError(response.errorCode, response.errorMessage)
        }
    }

    /**
     * Maps the reply of ADD_WORKFLOW_MILESTONE onto the callback by resp.isSuccess.
     */
    private fun onMilestoneCreated(callback: ResultCallback<Void?>?, resp: ApiResponse, requestId: String?) {
        Log.d(TAG, "createMilestone: resp={}", resp)
        if (resp.isSuccess) {
            callback?.onSuccess(null)
        } else {
            callback?.onError(resp.errorCode, resp.errorMessage)
        }
    }

    /** getSteps and getMilestones as properties, for Kotlin callers. */
    val steps: List<WorkflowStep>
        /**
         * The JvmName is needed because the property's default getter would compile to getSteps()
         * and clash with the getSteps() function below; the same holds for milestones.
         */
        @JvmName("stepsOf") get() = getSteps()
    val milestones: List<WorkflowMilestone>
        @JvmName("milestonesOf") get() = getMilestones()

    /** updateStepOrderNumbers for an error handler that takes a non-null message. */
    fun updateStepOrderNumbers2(
        steps: List<WorkflowStep>,
        startOrder: Float,
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit
    ) = updateStepOrderNumbers(steps, startOrder, onSuccess) { code, message -> onError(code, message ?: "") }

    /**
     * Reads from the Workflow object, not from milestonesById, so subscription updates are not
     * reflected here; with no workflow it logs and returns an empty list.
     */
    fun getMilestones(): List<WorkflowMilestone> {
        val workflow = workflow
        return if (workflow == null) {
            Log.w(TAG, "getMilestones: invalid workflow!");
            emptyList()
        } else {
            workflow.milestones
        }
    }

    /**
     * Reads from the Workflow object, not stepsById, with the same empty-list fallback.
     */
    fun getSteps(): List<WorkflowStep> {
        val workflow = workflow
        return if (workflow == null) {
            Log.w(TAG, "getSteps: invalid workflow!");
            emptyList()
        } else {
            workflow.steps
        }
    }

    /**
     * Sends DELETE_WORKFLOW_MILESTONE for m.id; onMilestoneRemoved passes the outcome to the
     * callback.
     */
    fun removeMilestone(m: WorkflowMilestone, callback: ResultCallback<Void?>?) {
        Log.d(TAG, "removeMilestone: ")
        val req = ApiRequest("DELETE_WORKFLOW_MILESTONE")
        req.setRequestId(UUID.randomUUID().toString())
        req.binderId = workflow?.binderId
        req.itemId = workflow?.id
        req.putParam("milestone_id", m.id);

        Log.i(TAG, "removeMilestone(), req={}", req)
        binderSdk.send(req) { resp, requestId ->
            onMilestoneRemoved(callback, resp, requestId)
        }
    }

    /**
     * Mirrors fetchBinders for milestones: the old subscription is closed, the callback is
     * registered under a new id, then a subscribed RETRIEVE_LIST goes out for the milestones
     * property.
     */
    fun subscribeMilestones(callback: ResultCallback<List<WorkflowMilestone>>?) {
        Log.d(TAG, "subscribeMilestones: ")

        unsubscribeMilestones();

        val req = ApiRequest("RETRIEVE_LIST")
        val requestId = UUID.randomUUID().toString()
        milestonesRequestId = requestId;
        binderSdk.subscribe(requestId, object : ApiClient.SubscribeCallback {
            override fun onExecute(response: ApiResponse, requestId: String) {
                Log.d(TAG, "subscribeSteps onExecute: $response")
                onMilestonesLoaded(response, callback)
            }

            override fun onUpdate(response: ApiResponse, requestId: String) {
                handleMilestonesUpdates(response);
            }
        })
        req.setRequestId(requestId)
        req.binderId = workflow?.binderId
        req.itemId = workflow?.id
        req.setSubscribe(true)
        req.putParam("property", "milestones")

        Log.i(TAG, "subscribeMilestones(), req={}", req)
        binderSdk.send(req)
    }

    private fun onMilestoneRemoved(callback: ResultCallback<Void?>?, resp: ApiResponse, requestId: String?) {
        if (resp.status == ApiResponse.ResponseStatus.SUCCESS) {
            callback?.onSuccess(null)
        } else {
            callback?.onError(resp.errorCode, resp.errorMessage)
        }
    }

    /**
     * Same diff rules as handleStepsUpdates, reported through onItemsSaved, onItemsUpdated and
     * onItemsDeleted in that order.
     */
    private fun handleMilestonesUpdates(response: ApiResponse?) {
        if (response == null) {
            Log.w(TAG, "handleMilestonesUpdates(), no response")
            return
        }

        Log.d(TAG, "handleMilestonesUpdates: $response")

        if (response.status == ApiResponse.ResponseStatus.SUCCESS) {

            val added = ArrayList<WorkflowMilestone>()
            val updated = ArrayList<WorkflowMilestone>()
            val deleted = ArrayList<WorkflowMilestone>()

            response.data.getList("milestones")?.forEach { node ->
                val itemId = node.getString("id")
                val op = node.getString("operation")
                when (op) {
                    "UPDATE" -> {
                        val itemTmp = milestonesById[itemId]
                        itemTmp?.let {
                            updated.add(it)
                        }
                    }
                    "ADD" -> {
                        val itemTmp = milestonesById[itemId] ?: WorkflowMilestone(workflow?.binderId, itemId).also {
                            milestonesById[itemId] = it;
                        }
                        added.add(itemTmp)
                    }
                    "DELETE" -> {
                        val itemTmp = milestonesById.remove(itemId)
                        itemTmp?.let {
                            deleted.add(it)
                        }
                    }
                }
            }

            if (added.isNotEmpty()) {
                milestoneListener?.onItemsSaved(added);
            }

            if (updated.isNotEmpty()) {
                milestoneListener?.onItemsUpdated(updated);
            }

            if (deleted.isNotEmpty()) {
                milestoneListener?.onItemsDeleted(deleted);
            }
        }
    }

    /**
     * Unlike the other requests, the workflow id travels as the workflow_id param, not as itemId,
     * and the supress_feed attribute is set; the reply reaches the lambdas through
     * onFlowStatusUpdated.
     */
    fun updateFlowStatus(
        newStatus: Int,
        onSuccess: (()-> Unit)?,
        onError: ((Int, String?)-> Unit)?
    ) {
        Log.d(TAG, "updateFlowStatus: newStatus=$newStatus")

        val req = ApiRequest("UPDATE_WORKFLOW_STATUS")
        req.requestId = UUID.randomUUID().toString()
        req.binderId = workflow?.binderId
        req.putParam("workflow_id", workflow?.id)
        req.putParam("workflow_status", newStatus)
        req.putAttribute("supress_feed", true)

        Log.i(TAG, "updateStepOrderNumbers(), req={}", req)
        binderSdk.send(req) { response, requestId ->
            onFlowStatusUpdated(onSuccess, onError, response, requestId)
        }
    }

    /**
     * Only fields that differ from the milestone's current values, compared with null-aware
     * equality, are put; if neither changed, the request carries just milestone_id. A null new
     * value for a field that had one is sent as null.
     */
    fun updateMilestone(m: WorkflowMilestone, newTitle: String?, newDescription: String?, callback: ResultCallback<Void?>?) {
        Log.d(TAG, "updateMilestone: newTitle=$newTitle, newDescription=$newDescription")

        val req = ApiRequest("UPDATE_WORKFLOW_MILESTONE")
        req.requestId = UUID.randomUUID().toString()
        req.binderId = workflow?.binderId
        req.itemId = workflow?.id
        // update name
        if (m.name != newTitle) {
            Log.d(TAG, "updateMilestone: name changed")
            req.putParam("name", newTitle)
        }
        // update description
        if (m.description != newDescription) {
            Log.d(TAG, "updateMilestone: description changed")
            req.putParam("description", newDescription)
        }
        req.putParam("milestone_id", m.id)
        Log.d(TAG, "updateMilestone: req={}", req)
        binderSdk.send(req) { response, requestId ->
            onMilestoneUpdated(callback, response, requestId)
        }
    }

    /**
     * Gives every step a new order number in list order, spaced by 100 above startOrder, in one
     * batch request. An empty list calls onSuccess at once and sends nothing.
     */
    fun updateStepOrderNumbers(
        steps: List<WorkflowStep>,
        startOrder: Float,
        onSuccess: (()-> Unit)?,
        onError: ((Int, String?)-> Unit)?
    ) {
        if (steps.isEmpty()) {
            Log.w(TAG, "updateStepOrderNumbers: empty step list, do nothing.")
            onSuccess?.invoke()
            return
        }

        val req = ApiRequest("BATCH_UPDATE_WORKFLOW_STEP")
        req.requestId = UUID.randomUUID().toString()
        req.binderId = workflow?.binderId
        req.itemId = workflow?.id

        val orderArray = JSONArray()
        var console = startOrder
        steps.forEach {
            console = putStepOrder(console, orderArray, it)
        }
        req.putParam("steps", orderArray)
        req.putAttribute("supress_feed", true)
        Log.i(TAG, "updateStepOrderNumbers(), req={}", req)
        binderSdk.send(req) { response, requestId ->
            onStepOrdersUpdated(onSuccess, onError, response, requestId)
        }
    }

    /**
     * Deletes the variable with this name through a single-entry DELETE array.
     */
    fun removeRole(roleName: String, callback: ResultCallback<Void?>?) {
        sendVariableUpdate(callback) { req ->
            req.putParam("DELETE", JSONArray().put(JSONObject().put("name", roleName)));
        }
    }

    /**
     * Changes the label of the named variable through a single-entry UPDATE array.
     */
    fun updateRole(roleName: String, roleLabel: String, callback: ResultCallback<Void?>?) {
        sendVariableUpdate(callback) { req ->
            req.putParam("UPDATE", JSONArray().put(JSONObject().put("name", roleName).put("label", roleLabel)));
        }
    }

    /** Follows the roles (the flow's variables) of the board's workflow. */
    fun syncRoles(workflow: Workflow) {
        // The workflow is replaced before resubscribing so the new subscription uses its ids.
        // Since unsubscribeRoles also drops every listener and roleRequestId is set again, later
        // addListener calls join the set without opening another subscription.
        this.workflow = workflow
        unsubscribeRoles()
        subscribeRoles()
    }

    /**
     * With no callback, onVariableUpdated only logs the reply.
     */
    fun assignRoles(roleName2UserIds: Map<String, String>) = assignRoles(roleName2UserIds, null)

    /**
     * These wrappers turn an ApiCallback into a ResultCallback through asResult before delegating.
     */
    fun assignRolesByName(roleName2UserIds: Map<String, String>, callback: ApiCallback<Void>) =
        assignRoles(roleName2UserIds, asResult(callback))

    fun renameRole(roleName: String, newLabel: String, callback: ApiCallback<Void>) =
        updateRole(roleName, newLabel, asResult(callback))

    fun deleteRole(roleName: String, callback: ApiCallback<Void>) = removeRole(roleName, asResult(callback))

    /**
     * Same as close, so the listener set is emptied too.
     */
    fun cleanup() = close()

    /**
     * Success becomes onCompleted(null), and onError3 forwards the code and message unchanged.
     */
    private fun asResult(callback: ApiCallback<Void>) = object : ResultCallback<Void?> {
        override fun onSuccess(t: Void?) {
            callback.onCompleted(null)
        }

        override fun onError3(errorCode: Int, message: String?) {
            callback.onError(errorCode, message)
        }
    }

    companion object {
        private const val TAG = "BinderWorkflowInteractor"
    }

    /** Subscribes to the steps of that flow. */
    fun fetchBinders(workflow: Workflow?, callback: ResultCallback<List<WorkflowStep>>?) {
        // Both caches are cleared when the id or binder id differs from the current workflow,
        // including a change to or from null; with the same workflow they are kept, and the
        // reloaded list merges into them.
        if (this.workflow?.id != workflow?.id || this.workflow?.binderId != workflow?.binderId) {
            stepsById.clear()
            milestonesById.clear()
        }
        this.workflow = workflow
        // Delegates to the single-argument fetchBinders, which reads the workflow just stored.
        fetchBinders(callback)
    }

    /**
     * The milestone listener stays null, so milestone pushes are still cached but not reported.
     */
    fun initialize(workflow: Workflow?, stepListener: BinderRoleCallback?) = init(workflow, stepListener, null)

    /** Adds a step to the workflow; the callback gets the step once added. */
    fun addStep(step: WorkflowStep, data: NewWorkflowStepData, callback: ResultCallback<WorkflowStep?>?) {
        // On success the callback receives the step passed in, not one built from the reply;
        // errors pass through onError3 unchanged.
        createStep(step, data, object : ResultCallback<Void?> {
            override fun onSuccess(result: Void?) { callback?.onSuccess(step) }
            override fun onError3(errorCode: Int, message: String?) { callback?.onError3(errorCode, message) }
        })
    }
}
