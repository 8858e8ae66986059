/*
 * Prepares and commits a signing action backed by a DocuSign envelope, taking document and
 * credential data either from the active transaction's extra data or from DocuSignManager. Signer
 * roles in signers are paired with chosen users through membersByEmail, whose keys are matched
 * against each signer's recipientId. prepareAction turns those pairs into approval steps, and
 * getDefaultStepTitle builds the docusign JSON that refreshCustomData stores as custom data. Each
 * commit path first updates or sends the envelope through DocuSignManager and calls the base
 * commit only when that succeeds. If the view model is cleared before any commit state is posted,
 * the envelope is deleted.
 */
package app.docusign

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.action.Assignee
import app.config.FeatureFlags
import model.DSRecipientList
import model.DocumentList
import we.Credentials
import app.flow2.ApprovalStepData
import app.meet.SessionManager
import app.model.Room
import app.model.Transaction
import app.model.User
import com.google.gson.Gson
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.BaseActionViewModel
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class NewEnvelopeViewModel : BaseActionViewModel() {

    init {
        // Set in init, so every instance carries this action type before any step is built or
        // committed.
        actionData.actionType = 75
    }

    var envelopeId: String? = null
    var draftId: String? = null
    var ownerId: String? = null

    private var ready = false

    val isReady get() = ready

    /**
     * The keys are compared with DSRecipientList.Item.recipientId everywhere they are read.
     * Because mutableMapOf keeps insertion order, the order of entries here sets the order of
     * generated steps and recipients.
     */
    val membersByEmail = mutableMapOf<String, User>()

    val errorLiveData = MutableLiveData<ActionCommitError>()

    /**
     * Evaluated once on first access, so signers added or changed afterwards do not change the
     * result. Routing orders 1,1,2 give true, 1,1 give false, and zero or one signer gives false.
     */
    private val multiRouteLazy = lazy {
        if (signers.size <= 1) {
            return@lazy false // NO multi-routes
        }

        val firstOrder = signers.first().routingOrder
        signers.find { it.routingOrder != firstOrder } != null
    }

    // the docusign document list info
    var documents: DocumentList? = null
    // the signer roles that need to assign step
    val signers = mutableListOf<DSRecipientList.Item>()

    /**
     * With an active transaction, the extra data's documents array is wrapped as {"data": [...]}
     * so Gson can map it onto DocumentList. Otherwise the documents are fetched in a coroutine, so
     * documents stays null until that fetch returns.
     */
    fun preloadDocuments() {
        Log.d(TAG, "preloadDocuments: ")

        if (activeItem != null) {
            // use the pre-loaded documents from the extra data
            val item = activeItem as Transaction?

            // docusign related info
            val data = item?.extraData
            // no detailed docusign tx data!
            if (data != null) {
                val documentArray = data.optJSONArray("documents")
                val json = JSONObject().put("data", documentArray)
                documents = Gson().fromJson(json.toString(), DocumentList::class.java)
            }
        } else {
            // start loading the docusign documents
            viewModelScope.launch {
                val token = DocuSignManager.instance.getAccessToken()
                // A null envelope id is passed on as an empty string rather than skipping the
                // request.
                val envelope = envelopeId ?: ""
                val credentials = getUserCredentials()
                documents =
                    DocuSignManager.instance.getDocuments(
                        token,
                        envelope,
                        credentials
                    )
            }
        }
    }

    // attach the docusign board of the committed transaction
    private fun emitStartEvent(transaction: Transaction) {
        // The attach result is only logged, so a failure here does not change the commit outcome.
        val credentials = getUserCredentials()
        DocuSignManager.instance.attachToBoard(
            viewModelScope,
            credentials,
            transaction.binderId,
            transaction.sequence,
            {
                Log.d(TAG, "emitStartEvent onSuccess")
            },
            { errorCode, errorMessage ->
                Log.d(TAG, "emitStartEvent onFailure $errorCode - $errorMessage")
            })
    }

    /**
     * The board is attached before the base class handles the committed transaction, and this is
     * skipped when no transaction is given.
     */
    override fun onCommitted(transaction: Transaction?) {

        if (transaction != null) {
            emitStartEvent(transaction)
        }

        super.onCommitted(transaction)
    }

    /** The board the envelope's transaction is made in before it is sent (the template's). */
    fun setBinderId(binderId: String?) {
        targetBinderId = binderId
    }

    fun setViewToken(viewToken: String?) {
        binderViewToken = viewToken
    }

    /**
     * Returns true when signers is empty, because no incomplete signer is found.
     */
    fun allSignersCompleted(): Boolean {
        return signers.find { it.isCompleted.not() } == null
    }

    /**
     * Relies on User equality: if two keys map to equal users, values has size 2 but distinct
     * gives 1, so this returns true.
     */
    fun hasDuplicateMembers(): Boolean {
        val members = membersByEmail.values
        return members.distinct().size < members.size
    }

    /**
     * Matches by userId across all entries rather than by key, so the same user counts regardless
     * of the role it fills.
     */
    fun containsMember(member: User): Boolean {
        for (item in membersByEmail) {
            if (item.component2().userId == member.userId) {
                return true
            }
        }
        return false
    }

    fun hasMultipleRoutes(): Boolean {
        return multiRouteLazy.value
    }

    fun getMember(signer: DSRecipientList.Item): User? {
        return membersByEmail[signer.recipientId]
    }

    /**
     * Completed signers need no member. Only an incomplete signer with no entry under its
     * recipientId makes this false, and an empty signers list gives true.
     */
    fun hasAllRecipients(): Boolean {
        for (signer in signers) {
            if (signer.isCompleted) {
                continue
            }

            if (membersByEmail[signer.recipientId] == null) {
                return false
            }
        }

        return true
    }

    /**
     * Rebuilds actionData.steps from scratch each time, so repeated calls do not pile up steps.
     */
    override fun prepareAction() {
        Log.d(TAG, "generateSteps: ")

        actionData.steps.clear()

        when {
            hasActiveItem() -> {
                // An existing transaction's steps are copied as they are, and type is forced to 0
                // only for "button" steps; other steps keep ApprovalStepData's default type.
                val item = activeItem!! as Transaction
                item.steps.forEach {
                    val step = ApprovalStepData().apply {
                        assignee = it.assignee
                        order = it.order

                        if (it.stepType == "button") {
                            type = 0
                        }
                        actions.addAll(it.actions)
                        flag = it.flag
                        extra = it.extra
                    }

                    actionData.steps.add(step)
                }
            }
            else -> {
                // assignees is cleared together with the steps, because addStep appends to both
                // lists in step.
                assignees.clear()
                var order = 1

                // The counter advances only for entries that match a signer. Keys A (no signer), B
                // and C give B order 1 and C order 2.
                membersByEmail.forEach { (email, member) ->

                    signers.find { it.recipientId == email }?.let {
                        addStep(order, it, member)
                        // only the signers with a step take an order
                        ++order
                    }
                }
            }
        }

    }

    /**
     * Despite the name, this returns the custom data JSON, {"docusign": {...}} holding
     * credentials, creator, envelope id and documents. org.json drops a key whose value is null,
     * so a missing credential field is simply absent.
     */
    override fun getDefaultStepTitle(): String {
        Log.d(TAG, "generateCustomData: ")

        val credentials = getUserCredentials()

        val dct = JSONObject()
        val docArray = JSONArray()
        documents?.documents?.forEach {
            docArray.put(it.json)
        }

        dct.put("base_uri", credentials?.baseUri)
        dct.put("account_id", credentials?.accountId)
        dct.put("auth_id", credentials?.authId)
        // Requires a logged-in current user, since userId is read directly from it.
        dct.put("creator_user_id", SessionManager.getInstance().currentUser.userId)
        dct.put("creator_docusign_email", credentials?.email)

        dct.put("envelope_id", envelopeId)
        dct.put("documents", docArray)
        dct.put("type", "docusign")
        dct.put("draft", true)

        val json = JSONObject()
        json.put("docusign", dct)
        return json.toString()
    }

    private fun addStep(order: Int, signer: DSRecipientList.Item, user: User) {
        val step = ApprovalStepData()
        val actionPayload = JSONObject().apply {
            put("recipient_id", signer.recipientId)
        }
        Log.d(TAG, "addStep: new step -> $order")

        step.assignee = user
        // A signer's routingOrder wins over the counter, and either is scaled by 100. Routing
        // order 2 gives 200; a null routing order with counter 3 gives 300.
        step.order = (signer.routingOrder ?: order) * 100
        step.type = 0
        step.actions.add(
            Transaction.ApprovalAction(
                "Button1",
                "branding",
                "Sign",
                actionPayload.toString(),
                "",
                false,
                false,
                false,
                "ACTION_TYPE_SIGN"
            )
        )
        // In-person signers are marked with flag 100, and all other signers get 0.
        step.flag = if (signer.isInPerson) {
            100
        } else {
            0
        }

        actionData.steps.add(step)
        // One assignee is added for each step, which keeps assignees aligned with
        // actionData.steps.
        assignees.add(Assignee(null, convertToWorkflowRole(user)))
    }

    /**
     * Without an envelope id, page 1 comes from the template named by template_id in the extra
     * data; otherwise it comes from the envelope's recipient view. doc.id and doc.name must be
     * non-null or this throws.
     */
    fun fetchPageThumbnail(doc: DocumentList.Document, onSuccess: (String) -> Unit) {
        Log.d(TAG, "loadPageThumbnail: doc=$doc")

        if (TextUtils.isEmpty(envelopeId)) {

            // docusign related data
            val item = activeItem as Transaction?
            val data = item?.extraData
            // no valid docusign template data!
            if (data != null) {
                // optString returns an empty string when template_id is missing, and that value is
                // still sent.
                val templateId = data.optString("template_id")
                val credentials = getUserCredentials()

                DocuSignManager.instance.getPageThumbnailFromTemplate(
                    viewModelScope,
                    templateId,
                    credentials,
                    doc.id!!,
                    doc.name!!,
                    1,
                    onSuccess, { errorCode, errorMessage ->

                    })
            }
        } else {

            val credentials = getUserCredentials()

            DocuSignManager.instance
                .getPageThumbnailForRecipientView(
                    viewModelScope,
                    envelopeId!!,
                    credentials,
                    doc.id!!, doc.name!!,
                    1,
                    { path ->
                        onSuccess.invoke(path)
                    },
                    { errorCode, errorMessage ->

                    })
        }
    }

    /**
     * Uses the same template or envelope branching as fetchPageThumbnail. With no envelope id and
     * no extra data, no request is made and neither callback runs.
     */
    fun downloadDocument(
        doc: DocumentList.Document, onSuccess: (File) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d(TAG, "downloadDSDocument: ")

        if (TextUtils.isEmpty(envelopeId)) {
            val item = activeItem as Transaction?
            val data = item?.extraData
            if (data != null) {
                val templateId = data.optString("template_id")
                val credentials = getUserCredentials()

                DocuSignManager.instance.getDocumentFromTemplateAsync(
                    viewModelScope,
                    templateId,
                    credentials,
                    doc.id!!, doc.name!!, onSuccess,
                    onFailure
                )
            }
        } else {

            val credentials = getUserCredentials()

            DocuSignManager.instance.getDocumentForRecipientView(
                viewModelScope,
                envelopeId!!,
                credentials,
                doc.id!!,
                doc.name!!,
                onSuccess,
                onFailure
            )
        }
    }

    /**
     * optString yields "" when envelope_id is absent. TextUtils.isEmpty treats that like null, so
     * other methods still see no envelope.
     */
    fun restoreEnvelopeId() {
        val item = activeItem
        if (item != null) {
            val data = (item as Transaction).extraData
            if (data != null) {
                envelopeId = data.optString("envelope_id")
            }
        }
    }

    /**
     * Must run after documents and envelopeId are set, since the JSON is built from their current
     * values.
     */
    fun refreshCustomData() {
        actionData.customData = getDefaultStepTitle()
    }

    /**
     * Callbacks run from viewModelScope. A null path from getPageThumbnail is reported as 400,
     * "load page failed", and is dropped if onFailure is null.
     */
    fun loadPageThumbnail(
        docId: String,
        onSuccess: (String, File) -> Unit,
        onFailure: ((Int, String) -> Unit)? = null
    ) {

        viewModelScope.launch {

            val token = DocuSignManager.instance.getAccessToken()
            val credentials = getUserCredentials()

            val signedPath = DocuSignManager.instance.getPageThumbnail(
                token,
                credentials,
                envelopeId ?: "",
                docId,
                1
            )
            if (signedPath != null) {
                onSuccess(
                    docId,
                    signedPath
                )
            } else {
                onFailure?.invoke(
                    400,
                    "load page failed"
                )
            }
        }
    }

    /**
     * An active transaction always decides the result. If it has no extra data, this returns null
     * even when stored credentials exist, because the stored JSON is only used when there is no
     * active item.
     */
    private fun getUserCredentials(): Credentials? {
        Log.d(TAG, "userCredentials: ")

        val json = DocuSignManager.instance.getUserCredentials()
        if (activeItem != null) {
            (activeItem as Transaction).extraData?.let {
                return Credentials(it)
            }
        } else if (!TextUtils.isEmpty(json)) {
            return Credentials(JSONObject(json!!))
        }
        return null
    }

    /**
     * A null file from getDocument is reported as 400, "load document failed".
     */
    fun loadDocument(
        docId: String,
        docName: String,
        onSuccess: (String, File) -> Unit,
        onFailure: ((Int, String) -> Unit)?
    ) {

        viewModelScope.launch {
            val token = DocuSignManager.instance.getAccessToken()

            val pdfFile = DocuSignManager.instance
                .getDocument(
                    token,
                    envelopeId ?: "",
                    docId,
                    docName,
                    getUserCredentials()
                )

            if (pdfFile != null) {
                onSuccess(docId, pdfFile)
            } else {
                onFailure?.invoke(400, "load document failed")
            }
        }
    }

    /**
     * Only validates authentication with the current credentials; the callbacks are passed
     * straight to validateAuth.
     */
    fun createEnvelope(onSuccess: () -> Unit, onFailure: (Int, String) -> Unit) {

        DocuSignManager.instance.validateAuth(
            viewModelScope,
            getUserCredentials(),
            onSuccess, onFailure
        )
    }

    /**
     * The envelope must be sent before the base commit runs. If sending fails, the commit state
     * becomes FAILED and the error is posted instead.
     */
    override fun commitNewWorkflow() {
        sendEnvelope(
            {
                super.commitNewWorkflow()
            },
            { errorCode, errorMessage ->
                commitStateEvents.value = CommitStatus.FAILED
                errorEvents.value = ActionCommitError(errorCode, errorMessage)
            })
    }

    /**
     * Same order as commitNewWorkflow: the envelope is sent first, and the base pending-step
     * commit runs only after it succeeds.
     */
    override fun commitPendingStep() {
        sendEnvelope({
            super.commitPendingStep()
        }, { errorCode, errorMessage ->
            commitStateEvents.value = CommitStatus.FAILED
            errorEvents.value = ActionCommitError(errorCode, errorMessage)
        })
    }

    /**
     * An empty envelope id fails at once with 400. Otherwise the steps run in order: update
     * recipients, delete completed recipients, then send with the action's title and description.
     * The first step whose status is not "RESPONSE_OK", including a null response, stops the chain
     * and reports 400.
     */
    private fun sendEnvelope(successCallback: () -> Unit, failureCallback: (Int, String) -> Unit) {
        Log.d(TAG, "sendEnvelope: ")

        if (TextUtils.isEmpty(envelopeId)) {
            Log.w(TAG, "sendEnvelope: invalid envelope!")
            failureCallback(400, "invalid envelope")
            return
        }

        viewModelScope.launch {
            val token = DocuSignManager.instance.getAccessToken()
            val credentials = getUserCredentials()

            // update users
            val recipientList = mutableListOf<DSRecipientList.Item>()
            membersByEmail.forEach { (email, member) ->
                // add only the valid recipient
                signers.find { it.recipientId == email }?.let {

                    // The matched signer items are changed in place, so signers holds the chosen
                    // user's email, name and id from here on.
                    it.email = member.email
                    it.displayName = member.displayName
                    it.userId = member.userId

                    recipientList.add(it)
                }
            }

            // update the recipient roles
            if (recipientList.isNotEmpty()) {
                val response = DocuSignManager.instance
                    .updateRecipients(token, credentials, envelopeId!!, recipientList)
                // update failed
                if (response?.status != "RESPONSE_OK") {
                    failureCallback(400, "update recipients failed")
                    return@launch
                }
            }

            // collect the completed recipients with a recipient id
            val removedList = signers.filter {
                it.isCompleted && !TextUtils.isEmpty(it.recipientId)
            }

            if (removedList.isNotEmpty()) {

                // remove the completed recipient roles
                val response = DocuSignManager.instance
                    .deleteRecipients(token, credentials, envelopeId!!, removedList)
                // deletion failed
                if (response?.status != "RESPONSE_OK") {
                    failureCallback(400, "delete recipients failed")
                    return@launch
                }
            }

            // send the updated envelope
            val envelope = DocuSignManager.instance.sendEnvelope(
                token,
                credentials,
                envelopeId!!,
                actionData.title,
                actionData.description
            )
            if (envelope?.status == "RESPONSE_OK") {
                successCallback()
            } else {
                failureCallback(400, "send envelope failed")
            }
        }
    }

    /**
     * Fails at once for an empty envelope id. The OAuth status is mapped to 2083,
     * "USER_NOT_AUTHORIZED", so commitEnvelope can route it apart from other failures.
     */
    private fun updateEnvelope(successCallback: () -> Unit, failureCallback: (Int, String) -> Unit) {
        Log.d(TAG, "sendEnvelope: ")

        if (TextUtils.isEmpty(envelopeId)) {
            Log.w(TAG, "sendEnvelope: invalid envelope!")
            failureCallback(400, "invalid envelope")
            return
        }

        viewModelScope.launch {
            val token = DocuSignManager.instance.getAccessToken()
            val credentials = getUserCredentials()

            val envelope = DocuSignManager.instance.updateEnvelope(
                token,
                credentials,
                envelopeId!!,
                actionData.title,
                actionData.description
            )
            when (envelope?.status) {
                "RESPONSE_OK" -> {
                    successCallback()
                }
                "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                    failureCallback(2083, "USER_NOT_AUTHORIZED")
                }
                else -> {
                    failureCallback(400, "send envelope failed")
                }
            }
        }
    }

    /**
     * Without an envelope id the base commit runs directly. Otherwise the envelope is updated
     * first; error 2083 goes to errorLiveData and every other error goes to errorEvents.
     */
    override fun commitEnvelope() {
        if (TextUtils.isEmpty(envelopeId)) {
            super.commitEnvelope()
        } else {
            updateEnvelope({
                super.commitEnvelope()
            }, { errorCode, errorMessage ->
                commitStateEvents.value = CommitStatus.FAILED
                when (errorCode) {
                    2083 -> {
                        errorLiveData.setValue(ActionCommitError(errorCode, errorMessage))
                    }
                    else -> {
                        errorEvents.value = ActionCommitError(errorCode, errorMessage)
                    }
                }
            })
        }
    }

    override fun onCleared() {
        // A null commit state means no commit was started, so the envelope is treated as temporary
        // and deleted.
        if (commitStateEvents.value == null && !TextUtils.isEmpty(envelopeId)) {
            // need to clear the resources
            Log.d(TAG, "onCleared: deleting temp envelope...")

            // viewModelScope is being cancelled as the view model clears, so the delete runs in
            // its own scope.
            DocuSignManager.instance.deleteEnvelope(
                CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
                envelopeId!!,
                getUserCredentials(),
                null,
                null
            )
        }
        super.onCleared()
    }

    override fun canCommitDirectly(): Boolean {
        // The result depends only on the Room built from draftId, not on this view model's other
        // state.
        return Room().also {
            it.boardId =draftId
        }.isUserType
    }

    /**
     * builds the commit extension that creates the feed transaction
     */
    override fun buildExtraJson(): JSONObject {
        val extra = JSONObject()
        extra.put("type", "FEED_TRANSACTION_CREATE")

        val extJson = JSONObject()
        extJson.put("site_url", FeatureFlags.getSiteUrl())

        // This object, not extra, is what gets returned; the site URL travels inside it as a JSON
        // string under integrations_ext.
        val commitExt = JSONObject()
        commitExt.put("name", "FEED_TRANSACTION_CREATE")
        commitExt.put("queue_type", 10)
        commitExt.put("feed_type", 1220)
        commitExt.put("integrations_ext", extJson.toString())
        return commitExt
    }

    companion object {
        private const val TAG = "NewEnvelopeViewModel"
    }
}
