package com.belrazo.binder.ui.action

import android.widget.ImageView
import app.docusign.model.RecipientViewRequest
import app.docusign.model.RecipientViewResponse
import model.DocumentList
import we.Credentials

/** What a DocuSign action's details header asks its screen to do with the envelope. */
interface FileActionCallbacks {
    /** Checks that the credentials' DocuSign link still works (2083: disconnected). */
    fun checkConnection(credentials: Credentials, onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit)

    /** Downloads and opens a document of the envelope (or of its template while no envelope exists). */
    fun openDocument(
        credentials: Credentials, envelopeId: String, templateId: String, document: DocumentList.Document,
        onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit
    )

    fun loadDocumentThumbnail(
        credentials: Credentials, envelopeId: String, templateId: String, document: DocumentList.Document,
        page: Int, thumbIv: ImageView
    )

    /** Sends the envelope's start again; false only refreshes the state. */
    fun retryAction(execute: Boolean)

    /** Links the DocuSign account again. */
    fun reconnect()

    /** The signing page of the envelope for the current user. */
    fun createRecipientView(
        credentials: Credentials, envelopeId: String?, request: RecipientViewRequest?,
        onSuccess: (RecipientViewResponse?) -> Unit, onFailure: (Int, String?) -> Unit
    )
}
