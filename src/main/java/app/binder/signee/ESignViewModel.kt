package app.binder.signee

import androidx.lifecycle.MutableLiveData
import app.meet.DocumentListLoader
import app.meet.ResultCallback
import app.model.Document2
import app.protocol.ApiRequest
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.action.CommitStatus
import app.core.ClientFactory
import java.util.UUID

/**
 * A new signing request made from a content-library document: the signers are picked first
 * (SignerSelectFragment, which copies the document into the destination binder and hands each
 * signee to its user), then its details (name, description, due date) are typed in
 * (NewESignFragment), reviewed (ESignPreviewFragment) and sent: the copy is renamed, given the
 * details and its signing starts.
 */
class ESignViewModel : ActionViewModel<Document2>() {

    enum class ESignState { NONE, COMMITTED }

    /** COMMITTED once the details are ready for review. */
    val stateLiveData = MutableLiveData<ESignState>()
    val actionStateLiveData: MutableLiveData<CommitStatus?> get() = commitStateEvents
    val actionResultLiveData: MutableLiveData<ActionCommitError?> get() = errorEvents

    /** A due date picked on another screen of the request. */
    val dueDateLiveData = MutableLiveData<Long>()

    /** The copy being sent, in the destination binder. */
    var document: Document2? = null
        private set
    var binderId: String = ""
        private set
    private var orgBinderId: String = ""
    private var signatureFileId: String = ""
    private var firstLoad = true

    /** The request being edited; none for a new one. */
    val item: Document2? get() = activeItem

    /** The content-library document the request is made from. */
    val selectedDocument: Document2?
        get() = if (signatureFileId.isEmpty()) null else Document2().apply {
            setBinderId(orgBinderId)
            setItemId(signatureFileId)
        }

    var isReviewRequested = false
        private set
    var isReviewCompleted = false

    fun setSignatureFile(file: Document2) {
        document = file
    }

    fun setSignatureFileId(id: String) {
        signatureFileId = id
    }

    fun setOrgBinderId(id: String) {
        orgBinderId = id
    }

    fun setDstBinderId(id: String) {
        binderId = id
    }

    fun isFirstLoad() = firstLoad

    fun setFirstLoad(first: Boolean) {
        firstLoad = first
    }

    fun actionData() = actionData

    /**
     * No destination binder was given (the library was opened by itself): the copy goes to the
     * user's own binder and its due date is kept as the template gives it.
     */
    fun isDueDateFixed(): Boolean = binderId.isEmpty()

    /** The document's due date is a point in time (after 2000) rather than a duration from now. */
    fun isDueTimeEnabled(): Boolean = (document?.dueDate ?: 0L) >= YEAR_2000

    /** The details are typed in: the first time they go to review, once reviewed they are sent. */
    fun submit() {
        if (!isReviewCompleted) {
            isReviewRequested = true
            stateLiveData.value = ESignState.COMMITTED
            return
        }
        commitStateEvents.value = CommitStatus.COMMITTING
        commitAll()
    }

    override fun commitAll() {
        val doc = document
        if (doc == null) {
            failed(404, "no document")
            return
        }
        val req = ApiRequest("UPDATE_BOARD_SIGNATURE")
        req.setRequestId(UUID.randomUUID().toString())
        req.setBinderId(doc.binderId)
        req.setItemId(doc.id)
        req.addParam("name", actionData.title)
        req.addParam("description", actionData.description)
        req.addParam("due_date", actionData.dueDate)
        ClientFactory.getApiClient().send(req) { resp, _ ->
            if (!resp.isSuccess) {
                failed(resp.errorCode, resp.errorMessage)
                return@send
            }
            DocumentListLoader().finalizeDocument(doc, object : ResultCallback<Void> {
                override fun onSuccess(result: Void?) {
                    commitStateEvents.postValue(CommitStatus.COMMITTED)
                }

                override fun onError3(errorCode: Int, message: String?) {
                    failed(errorCode, message)
                }
            })
        }
    }

    private fun failed(errorCode: Int, message: String?) {
        commitStateEvents.postValue(CommitStatus.FAILED)
        errorEvents.postValue(ActionCommitError(errorCode, message))
    }

    override fun commitNewWorkflow() = commitAll()

    override fun commitPendingStep() = commitAll()

    override fun createSourceItem() {
        sourceItem = selectedDocument
    }

    companion object {
        private const val YEAR_2000 = 946_684_800_000L
    }
}
