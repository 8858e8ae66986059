package app.integration.api

import api.EnvelopeDefinition
import api.EnvelopeRequest
import api.EnvelopeResponse
import api.EnvelopeResult
import app.docusign.DocuSignClient
import app.docusign.DocuSignManager
import com.talmelor.central.auth.AuthResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.DSRecipientList
import we.Credentials
import java.io.File

/** The DocuSign calls the action screens make, over DocuSignManager. */
object DocuSignService {

    /** Keeps the link an OAuth sign-in made. */
    fun authenticate(
        scope: CoroutineScope, result: AuthResult,
        onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit
    ) = DocuSignManager.save(scope, result, onSuccess) { code, msg -> onFailure(code, msg) }

    fun loadEnvelopePageThumbnail(
        scope: CoroutineScope, envelopeId: String, credentials: Credentials?, docId: String,
        docName: String, pageNumber: Int, onSuccess: (String?) -> Unit, onFailure: (Int, String?) -> Unit
    ) = DocuSignManager.getPageThumbnailForRecipientView(
        scope, envelopeId, credentials, docId, docName, pageNumber, onSuccess, onFailure
    )

    fun loadTemplatePageThumbnail(
        scope: CoroutineScope, templateId: String, credentials: Credentials?, docId: String,
        docName: String, pageNumber: Int, onSuccess: (String?) -> Unit, onFailure: (Int, String?) -> Unit
    ) = DocuSignManager.getPageThumbnailFromTemplate(
        scope, templateId, credentials, docId, docName, pageNumber, onSuccess, onFailure
    )

    fun validateAuth(
        scope: CoroutineScope, credentials: Credentials?,
        onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit
    ) = DocuSignManager.validateAuth(scope, credentials, onSuccess, onFailure)

    /** Tells the integration server that the envelope's transaction starts; no credentials, no call. */
    fun emitStartEvent(
        scope: CoroutineScope, credentials: Credentials?, binderId: String?, sequence: Long,
        onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit
    ) {
        scope.launch { DocuSignClient().emitStartEventRequest(credentials, binderId, sequence, onFailure, onSuccess) }
    }

    /** The signed-in user's token the integration server reads the link with. */
    suspend fun getServiceUrl(): String = DocuSignManager.getAccessToken()

    fun getClientId(): String = DocuSignManager.getAuthId()

    /** Downloads one document of a sent envelope to a file. */
    fun downloadEnvelopeDocument(
        scope: CoroutineScope, envelopeId: String, credentials: Credentials?, docId: String,
        docName: String, onSuccess: (File) -> Unit, onFailure: (Int, String?) -> Unit
    ) = DocuSignManager.getDocumentForRecipientView(scope, envelopeId, credentials, docId, docName, onSuccess, onFailure)

    /** Downloads one document of a template (no envelope made yet) to a file. */
    fun downloadTemplateDocument(
        scope: CoroutineScope, templateId: String, credentials: Credentials?, docId: String,
        docName: String, onSuccess: (File) -> Unit, onFailure: (Int, String?) -> Unit
    ) = DocuSignManager.getDocumentFromTemplateAsync(scope, templateId, credentials, docId, docName, onSuccess, onFailure)

    /**
     * Makes an envelope from a template for the transaction of a binder, signed by the given
     * signers; the result carries the new envelope's id and its sender view, if any.
     */
    fun createEnvelope(
        accessToken: String, templateId: String, boardId: String, transactionSequence: Long,
        signers: List<EnvelopeDefinition.Signer>, title: String, description: String,
        credentials: Credentials?, onSuccess: (EnvelopeResult) -> Unit, onFailure: (Int, String?) -> Unit
    ) = DocuSignManager.createEnvelope(
        accessToken, templateId, boardId, transactionSequence,
        signers.map { DSRecipientList.Item(it.recipientId, it.name, it.email, it.clientUserId) },
        title, description, credentials,
        { response -> onSuccess(EnvelopeResult(response?.envelopeId ?: response?.data?.id, response?.senderView?.url)) },
        onFailure
    )

    /** The envelope's data (recipients, documents ...) the request asks to include. */
    fun fetchEnvelopeData(
        scope: CoroutineScope, credentials: Credentials?, envelopeId: String, body: EnvelopeRequest,
        onSuccess: (EnvelopeResponse) -> Unit, onFailure: (Int, String?) -> Unit
    ) {
        scope.launch {
            DocuSignClient().getEnvelopeRequest(credentials, envelopeId, body, onSuccess, onFailure)
        }
    }
}
