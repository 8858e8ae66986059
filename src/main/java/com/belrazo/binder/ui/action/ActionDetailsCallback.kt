package com.belrazo.binder.ui.action

import android.content.Intent
import android.widget.ImageView
import api.Envelope
import api.EnvelopeDefinition
import api.EnvelopeRequest
import api.EnvelopeResponse
import api.EnvelopeResult
import app.core.AppContext
import app.docusign.DocuSignManager
import app.docusign.model.RecipientViewRequest
import app.docusign.model.RecipientViewResponse
import app.util.FileUriUtil
import kotlinx.coroutines.MainScope
import model.DocumentList
import we.Credentials
import java.io.File

/**
 * The DocuSign side of the action details screen: the envelope's documents, thumbnails, link and
 * start. The header's FileActionCallbacks are answered through these.
 */
interface ActionDetailsCallback : FileActionCallbacks {
    fun showThumbnail(
        credentials: Credentials, envelopeId: String, templateId: String, doc: Envelope.Document,
        pageCount: Int, thumbIv: ImageView
    )

    fun requestShare(credentials: Credentials, onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit)

    fun downloadFile(
        credentials: Credentials, envelopeId: String, templateId: String, doc: Envelope.Document,
        onSuccess: (File) -> Unit, onFailure: (Int, String?) -> Unit
    )

    fun fetchFile(
        credentials: Credentials, envelopeId: String, body: EnvelopeRequest,
        onSuccess: (EnvelopeResponse) -> Unit, onFailure: (Int, String?) -> Unit
    )

    fun createEnvelope(
        credentials: Credentials, templateId: String, boardId: String, transactionSequence: Long,
        signers: List<EnvelopeDefinition.Signer>, title: String, description: String,
        onSuccess: (EnvelopeResult) -> Unit, onFailure: (Int, String?) -> Unit
    )

    fun doReconnected()

    /** Sends the envelope's start; isAuthError picks the message shown after a new sign-in. */
    fun setLoading(isAuthError: Boolean)

    fun onDocumentsEmpty()

    fun onSetupEmpty()

    override fun checkConnection(credentials: Credentials, onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit) =
        requestShare(credentials, onSuccess, onFailure)

    override fun openDocument(
        credentials: Credentials, envelopeId: String, templateId: String, document: DocumentList.Document,
        onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit
    ) = downloadFile(credentials, envelopeId, templateId, Envelope.Document(document.id, document.name, document.pages), { file ->
        val context = AppContext.getContext()
        val intent = Intent(Intent.ACTION_VIEW, FileUriUtil.getFileUri(context, file))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
        onSuccess()
    }, onFailure)

    override fun loadDocumentThumbnail(
        credentials: Credentials, envelopeId: String, templateId: String, document: DocumentList.Document,
        page: Int, thumbIv: ImageView
    ) = showThumbnail(credentials, envelopeId, templateId, Envelope.Document(document.id, document.name, document.pages), page, thumbIv)

    override fun retryAction(execute: Boolean) {
        if (execute) setLoading(false)
    }

    override fun createRecipientView(
        credentials: Credentials, envelopeId: String?, request: RecipientViewRequest?,
        onSuccess: (RecipientViewResponse?) -> Unit, onFailure: (Int, String?) -> Unit
    ) = DocuSignManager.createRecipientView(
        MainScope(), credentials, envelopeId ?: "", request ?: RecipientViewRequest(), onSuccess, onFailure
    )
}
