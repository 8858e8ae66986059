package app.integration.api

import app.docusign.DocuSignClient
import app.docusign.DocuSignManager
import com.talmelor.central.auth.AuthResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import we.Credentials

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
}
