/*
 * Wraps a Retrofit service for DocuSign envelopes, templates, recipients and account linking, in a
 * singleton that is also the access-token provider. Link state lives in one session tag, keyed by
 * TAG_DOCUSIGN, that holds a JSON credentials object. save fetches account info and writes that
 * tag, disconnect cuts it down to just auth_id, and isLinked reads account_id from it to gate many
 * calls. The suspend methods wrap each enqueued call in a continuation: they resume null early
 * when not linked or credentials are missing, and otherwise the callback object resumes. The
 * callback-style methods launch in the caller's scope, pass the work to request classes or a
 * DocuSignClient, and turn null messages into empty strings.
 */
package app.docusign

import android.text.TextUtils
import app.docusign.model.AccountsResponse
import model.CopyResponse
import we.Credentials
import model.DSRecipientList
import model.DocumentList
import model.DocuSignResponse
import app.docusign.model.RecipientViewRequest
import app.docusign.model.RecipientViewResponse
import model.TemplateList
import model.TemplateResponse
import app.integration.client.AccessTokenProvider
import app.docusign.DocuSignClient.*
import app.integration.api.DocuSignApi
import app.meet.ResultCallback
import app.meet.SessionManager
import com.google.gson.Gson
import com.talmelor.central.auth.AuthResult
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response
import java.io.File
import java.net.HttpURLConnection
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * As an object, every caller shares one service and reads the same session tag, so link state is
 * whatever that tag holds at the moment of each call.
 */
object DocuSignManager : AccessTokenProvider<DocuSignApi>() {

    private const val TAG = "DocuSignClient"
    /**
     * Key of the session tag whose value is the credentials JSON; TAG is only the log label.
     */
    private const val TAG_DOCUSIGN = "moxo_docusign"

    /**
     * The getter returns the assigned directory or, when none is set, the current context's cache
     * dir. It can still yield null when there is no context, and assigning null restores the
     * fallback.
     */
    var cacheDir: File? = null
        get() = field ?: SessionManager.getContext()?.cacheDir

    /**
     * Returns the object itself, for callers that expect an instance accessor.
     */
    val instance: DocuSignManager
        get() = this

    /**
     * Builds the Retrofit interface from the inherited retrofit instance; the service property
     * used below comes from the provider.
     */
    override fun createService(): DocuSignApi =
        retrofit.create(DocuSignApi::class.java)

    private suspend fun getUserInfo(authId: String?, moxoAccessToken: String?): AccountsResponse? =
        suspendCoroutine { cont ->
            Log.d(TAG, "getUserInfo: ")
            // This header carries only the token and auth id, because the base URI is part of this
            // call's result and is only stored afterwards by updateDSTag.
            val auth = "Integration access_token=$moxoAccessToken, auth_id=$authId"
            // UserInfoCallback is handed the continuation and must resume it; until it does, the
            // coroutine in save stays suspended.
            service.listAccounts(auth).enqueue(UserInfoCallback(cont))
        }

    // Stores the DocuSign credentials in the user's integration tag, creating the tag if needed
    private fun updateDSTag(authId: String?, userInfo: AccountsResponse?, callback: ResultCallback<Void>) {
        val tag = SessionManager.getInstance().getTag(TAG_DOCUSIGN)
        // A tag whose value is empty counts as absent and takes the create branch, which writes
        // through setStoredValue instead of updateTag.
        if (tag != null && !TextUtils.isEmpty(tag.value)) {
            Log.d(TAG, "updateDSTag: tag exists")
            // Parses the stored JSON; a non-empty value that is not valid JSON makes the
            // JSONObject constructor throw JSONException.
            val oldCredentials = Credentials(JSONObject(tag.value))
            // Null fields become empty strings, so an account whose baseUri is null is stored with
            // an empty base URI.
            val newCredentials = Credentials(
                authId ?: "",
                userInfo?.accountId ?: "",
                userInfo?.accountName ?: "",
                userInfo?.account?.baseUri ?: ""
            )
            Log.d(TAG, "updateDSTag: old=$oldCredentials, new=$newCredentials")
            // Relies on Credentials equality; when old and new are equal nothing is written and
            // the callback completes at once with null.
            if (oldCredentials != newCredentials) {
                Log.d(TAG, "updateDSTag: update existing tag")
                SessionManager.getInstance().updateTag(tag, Gson().toJson(newCredentials), callback)
            } else {
                Log.d(TAG, "updateDSTag: tag not changed")
                callback.onCompleted(null)
            }
        } else {
            Log.d(TAG, "updateDSTag: tag not existing, create new.")
            // Same null-to-empty mapping as the update branch, so both paths store the same shape.
            val credentials = Credentials(
                authId ?: "",
                userInfo?.accountId ?: "",
                userInfo?.accountName ?: "",
                userInfo?.account?.baseUri ?: ""
            )
            SessionManager.getInstance().setStoredValue(TAG_DOCUSIGN, Gson().toJson(credentials), callback)
        }
    }

    /**
     * Downloads one envelope document as a PDF; GetDocumentCallback receives the ids and name,
     * with nulls turned into empty strings, and resumes with the resulting File or null.
     */
    suspend fun getDocument(
        moxoAccessToken: String?,
        envelopeId: String?,
        docId: String?,
        docName: String?,
        credentials: Credentials?
    ): File? =
        suspendCoroutine { cont ->
            Log.d(TAG, "getDocument: ")
            // When the tag has no account_id, this resumes null without any network call.
            if (!isLinked()) {
                Log.w(TAG, "getDocument: not linked!")
                cont.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "getDocument: credentials=$credentials")
            // Null credentials also resolve to null rather than throwing.
            if (credentials == null) {
                cont.resume(null)
                return@suspendCoroutine
            }
            // Header and path values come from the passed credentials, not from the tag, so the
            // caller decides which account is used.
            service.downloadDocument(
                "Integration access_token=${moxoAccessToken}, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri}",
                "application/pdf",
                credentials?.accountId,
                envelopeId,
                docId
            ).enqueue(GetDocumentCallback(cont, envelopeId ?: "", docId ?: "", docName ?: ""))
        }

    /**
     * Fire-and-forget: launches in the given scope and lets RecipientDocumentRequest do the
     * download; a null failure message reaches onFailure as an empty string.
     */
    fun getDocumentForRecipientView(
        coroutineScope: CoroutineScope,
        envelopeId: String,
        credentials: Credentials?,
        docId: String,
        docName: String,
        onSuccess: (File) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d(TAG, "getDocumentForRecipientView: ")
        coroutineScope.launch {
            RecipientDocumentRequest(
                credentials,
                envelopeId,
                docId,
                coroutineScope,
                onSuccess,
                { code, message -> onFailure(code, message ?: "") },
                docName
            ).execute()
        }
    }

    /**
     * Callback twin of the suspend getDocumentFromTemplate; TemplateDocumentRequest does the work
     * in the caller's scope.
     */
    fun getDocumentFromTemplateAsync(
        coroutineScope: CoroutineScope,
        templateId: String,
        credentials: Credentials?,
        docId: String,
        docName: String,
        onSuccess: (File) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d(TAG, "getDocumentFromTemplate: ")
        coroutineScope.launch {
            TemplateDocumentRequest(
                credentials,
                templateId,
                docId,
                coroutineScope,
                onSuccess,
                { code, message -> onFailure(code, message ?: "") },
                docName
            ).execute()
        }
    }

    /**
     * Uses a cancellable continuation, so cancelling the caller does not wait on the callback; the
     * page is requested as image/png and pageNumber is passed through unchanged.
     */
    suspend fun getPageThumbnail(
        moxoAccessToken: String?,
        credentials: Credentials?,
        envelopeId: String?,
        docId: String?,
        pageNumber: Int
    ): File? =
        suspendCancellableCoroutine { cont ->
            Log.d(TAG, "getPageThumbnail: ")
            if (!isLinked()) {
                Log.w(TAG, "getPageThumbnail: not linked!")
                cont.resume(null)
                return@suspendCancellableCoroutine
            }
            Log.d(TAG, "getPageThumbnail: credentials=$credentials")
            if (credentials != null) {
                service.downloadDocumentPage(
                    "Integration access_token=${moxoAccessToken}, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}",
                    "image/png",
                    credentials.accountId,
                    envelopeId,
                    docId,
                    pageNumber
                ).enqueue(PageThumbnailCallback(cont, envelopeId ?: "", docId ?: "", pageNumber))
            } else {
                cont.resume(null)
            }
        }

    /**
     * A fresh DocuSignClient is made per call. Since success goes through it?.let, a null result
     * reaches neither onSuccess nor onFailure.
     */
    fun getPageThumbnailForRecipientView(
        coroutineScope: CoroutineScope,
        envelopeId: String,
        credentials: Credentials?,
        docId: String,
        docName: String, pageNumber: Int,
        onSuccess: (String) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d(TAG, "getPageThumbnailForRecipientView: ")
        coroutineScope.launch {
            DocuSignClient().getPageThumbnailForRecipientView(credentials, envelopeId, docId, pageNumber, coroutineScope,
                { it?.let(onSuccess) }, { code, message -> onFailure(code, message ?: "") })
        }
    }

    /**
     * Template version of the recipient-view thumbnail; the same null-result rule applies to
     * onSuccess.
     */
    fun getPageThumbnailFromTemplate(
        coroutineScope: CoroutineScope,
        templateId: String,
        credentials: Credentials?,
        docId: String,
        docName: String, pageNumber: Int,
        onSuccess: (String) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d(TAG, "getPageThumbnailFromTemplate: ")
        coroutineScope.launch {
            DocuSignClient().getPageThumbnailFromTemplate(credentials, templateId, docId, pageNumber, coroutineScope,
                { it?.let(onSuccess) }, { code, message -> onFailure(code, message ?: "") })
        }
    }

    /**
     * Disconnects by rewriting the tag rather than deleting it, so the auth id survives for
     * getAuthId and deleteClientTokens.
     */
    suspend fun disconnect(credentials: Credentials?): Boolean = suspendCoroutine { cont ->
        Log.d(TAG, "disconnect: ")
        val tag = SessionManager.getInstance().getTag(TAG_DOCUSIGN)
        // With no tag, or no auth id in the credentials, nothing is written and the result is
        // true.
        if (tag != null && !TextUtils.isEmpty(credentials?.authId)) {
            Log.d(TAG, "disconnect: tag exists")
            val value = JSONObject()
            // The new value holds only auth_id; for example, {"auth_id":"a1","account_id":"x"}
            // becomes {"auth_id":"a1"}, after which isLinked returns false.
            value.put("auth_id", credentials!!.authId)
            // VoidContinuationCallback is given cont and resumes it with the outcome of the
            // update.
            SessionManager.getInstance().updateTag(tag, value.toString(), VoidContinuationCallback(cont))
        } else {
            Log.d(TAG, "disconnect: tag not existing")
            cont.resume(true)
        }
    }

    /**
     * Lists an envelope's documents; the generic ResponseCallback resumes with the parsed body or
     * null.
     */
    suspend fun getDocuments(
        moxoAccessToken: String?,
        envelopeId: String?,
        credentials: Credentials?
    ): DocumentList? =
        suspendCoroutine { cont ->
            Log.d(TAG, "getDocuments: ")
            if (!isLinked()) {
                Log.w(TAG, "getDocuments: not linked!")
                cont.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "getDocuments: credentials=$credentials")
            if (credentials != null) {
                service.listDocuments(
                    "Integration access_token=${moxoAccessToken}, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}",
                    credentials.accountId,
                    envelopeId
                ).enqueue(ResponseCallback(cont))
            } else {
                cont.resume(null)
            }
        }

    /**
     * Lists an envelope's recipients, through the same linked and credentials checks as the other
     * envelope reads.
     */
    suspend fun getRecipients(
        moxoAccessToken: String?,
        credentials: Credentials?,
        envelopeId: String?
    ): DSRecipientList.Response? =
        suspendCoroutine { cont ->
            Log.d(TAG, "getRecipients: ")
            if (!isLinked()) {
                Log.w(TAG, "getRecipients: not linked!")
                cont.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "getRecipients: credentials=$credentials")
            if (credentials != null) {
                service.listRecipients(
                    "Integration access_token=${moxoAccessToken}, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}",
                    credentials.accountId,
                    envelopeId
                ).enqueue(RecipientsCallback(cont))
            } else {
                cont.resume(null)
            }
        }

    /**
     * Takes no credentials parameter and reads them from the tag itself; from and count are passed
     * through as the paging window.
     */
    suspend fun getTemplates(
        category: String?,
        moxoAccessToken: String?,
        keyword: String?,
        from: Int,
        count: Int
    ): Response<TemplateList>? =
        suspendCoroutine { cont ->
            if (!isLinked()) {
                Log.w(TAG, "getTemplates: not linked!")
                cont.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "getTemplates: ")
            val tag = SessionManager.getInstance().getTag(TAG_DOCUSIGN)
            if (tag != null) {
                Log.d(TAG, "getTemplates: tag exists")
                // isLinked has just required a non-empty value with an account_id, so this parse
                // reads that same JSON unless the tag changed in between.
                val json = JSONObject(tag.value)
                val credentials = Credentials(json)
                Log.d(TAG, "getTemplates: credentials=$credentials")
                service.listTemplates(
                    "Integration access_token=${moxoAccessToken}, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}",
                    credentials.accountId,
                    category,
                    keyword,
                    from,
                    count
                ).enqueue(TemplatesCallback(cont))
            } else {
                // A missing tag resolves to null, the same as not linked.
                cont.resume(null)
            }
        }

    /**
     * Returns the raw credentials JSON from the tag, or an empty string when there is no tag or it
     * has no value.
     */
    override fun getUserCredentials(): String {
        val tag = SessionManager.getInstance().getTag(TAG_DOCUSIGN)
        Log.d(TAG, "userCredentials: tag -> ${tag?.value}")
        return tag?.value ?: ""
    }

    /**
     * Only delegates to save, so linking runs the same fetch-then-store flow.
     */
    fun linkAccount(scope: CoroutineScope, result: AuthResult, onSuccess: () -> Unit, onFailure: (Int, String) -> Unit) =
        save(scope, result, onSuccess, onFailure)

    /** The state the OAuth sign-in carries back: a fresh random value, never the user's token. */
    suspend fun fetchOAuthState(): String = UUID.randomUUID().toString()

    /**
     * Reads the tag twice through getUserCredentials. It returns an empty string when there is no
     * tag or no auth_id, and still returns the id after disconnect, since that value keeps
     * auth_id.
     */
    fun getAuthId(): String {
        return if (!TextUtils.isEmpty(getUserCredentials())) {
            JSONObject(getUserCredentials()).optString("auth_id", "")
        } else {
            ""
        }
    }

    /**
     * Fetches one template's details; TemplateCallback resumes with the response or null.
     */
    suspend fun getTemplate(
        moxoAccessToken: String?,
        templateId: String?,
        credentials: Credentials?
    ): TemplateResponse? =
        suspendCoroutine { cont ->
            Log.d(TAG, "getTemplate: ")
            if (!isLinked()) {
                Log.w(TAG, "getTemplate: not linked!")
                cont.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "getTemplate: credentials=$credentials")
            if (credentials != null) {
                service.getTemplate(
                    "Integration access_token=${moxoAccessToken}, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}",
                    credentials.accountId,
                    templateId
                ).enqueue(TemplateCallback(cont))
            } else {
                cont.resume(null)
            }
        }

    /**
     * Suspend form of template document download; TemplateDownloadCallback gets the ids and name,
     * with nulls turned into empty strings.
     */
    suspend fun getDocumentFromTemplate(
        moxoAccessToken: String?,
        templateId: String?,
        docId: String?,
        docName: String?,
        credentials: Credentials?
    ): File? =
        suspendCoroutine { cont ->
            Log.d(TAG, "getDocumentFromTemplate: ")
            if (!isLinked()) {
                Log.w(TAG, "getDocumentFromTemplate: not linked!")
                cont.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "getDocumentFromTemplate: credentials=$credentials")
            if (credentials != null) {
                service.downloadTemplateDocument(
                    "Integration access_token=${moxoAccessToken}, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}",
                    "application/pdf",
                    credentials.accountId,
                    templateId,
                    docId
                ).enqueue(TemplateDownloadCallback(cont, templateId ?: "", docId ?: "", docName ?: ""))
            } else {
                cont.resume(null)
            }
        }

    /**
     * Creates an envelope whose body names only the template; StatusContinuationCallback resumes
     * with the response.
     */
    suspend fun createDraft(
        moxoAccessToken: String?,
        templateId: String?,
        credentials: Credentials?
    ): DocuSignResponse? =
        suspendCoroutine { cont ->
            Log.d(TAG, "createEnvelopeDraft: ")
            if (!isLinked()) {
                Log.w(TAG, "createEnvelopeDraft: not linked!")
                cont.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "createEnvelopeDraft: credentials=$credentials")
            if (credentials != null) {
                val body = JSONObject().apply {
                    put("template_id", templateId)
                }
                // Every JSON body in this object is sent with this UTF-8 JSON media type.
                val request = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                Log.d(TAG, "createEnvelopeDraft: body=$request")
                service.createEnvelope(
                    "Integration access_token=${moxoAccessToken}, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}",
                    credentials.accountId,
                    request
                ).enqueue(StatusContinuationCallback(cont))

            } else {
                cont.resume(null)
            }
        }

    /**
     * Sends through the same update endpoint that updateEnvelope uses; the two differ in the
     * linked check, the body and the header.
     */
    suspend fun sendEnvelope(
        moxoAccessToken: String?,
        credentials: Credentials?,
        envelopeId: String?,
        title: String?,
        description: String?
    ): CopyResponse? = suspendCoroutine { continuation ->
        Log.d("DocuSignClient", "sendEnvelope: ")
        if (!isLinked()) {
            Log.w("DocuSignClient", "sendEnvelope: not linked!")
            continuation.resume(null)
        } else {
            Log.d("DocuSignClient", "sendEnvelope: credentials=$credentials")
            if (credentials == null) {
                continuation.resume(null)
            } else {
                val jSONObject = JSONObject().apply {
                    // org.json drops a key whose value is null, so a null title sends no title
                    // field.
                    put("title", title)
                    // Empty or null descriptions are left out, so {"title":"T"} is sent when
                    // description is "".
                    if (!TextUtils.isEmpty(description)) {
                        put("description", description)
                    }
                }

                service.updateEnvelope(
                    "Integration access_token=${moxoAccessToken}, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}",
                    credentials.accountId,
                    envelopeId,
                    jSONObject.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                ).enqueue(ErrorResponseContinuationCallback(continuation))
            }
        }
    }

    /**
     * Runs in the given scope: it fetches accounts with the result's auth id and the provider's
     * token, then stores credentials through updateDSTag and turns its callback into the two
     * lambdas.
     */
    override fun save(
        coroutineScope: CoroutineScope,
        result: AuthResult,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        Log.d(TAG, "save: ")
        coroutineScope.launch {
            val userInfo = getUserInfo(result.authId, getAccessToken())
            // No account info means failure with HTTP 400, and the tag is left untouched.
            if (userInfo == null) {
                onFailure?.invoke(HttpURLConnection.HTTP_BAD_REQUEST, "no DocuSign account")
                return@launch
            }
            // Only onSuccess and onError are overridden here; success and error from the tag write
            // map onto the optional lambdas, with a null message becoming "".
            updateDSTag(result.authId, userInfo, object : ResultCallback<Void> {
                override fun onSuccess(t: Void?) {
                    onSuccess?.invoke()
                }

                override fun onError(errorCode: Int, message: String?) {
                    onFailure?.invoke(errorCode, message ?: "")
                }
            })
        }
    }

    /**
     * Checks the stored link with the server and turns the response status into one of the two
     * callbacks.
     */
    fun validateAuth(
        coroutineScope: CoroutineScope,
        credentials: Credentials?,
        onSuccess: () -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d(TAG, "validateAuth: ")
        coroutineScope.launch {
            val token = getAccessToken()
            val resp = suspendCoroutine<CopyResponse?> { cont ->
                service.getAccountAuth(
                    "Integration access_token=$token, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri}",
                    credentials?.accountId
                ).enqueue(ErrorResponseContinuationCallback(cont))
            }
            // For example, status RESPONSE_OK calls onSuccess, RESPONSE_ERROR_CENTRAL_OAUTH2 calls
            // onFailure with 2083, and a null response or any other status calls onFailure with
            // 400 and the message or "".
            when (resp?.status) {
                "RESPONSE_OK" -> onSuccess()
                "RESPONSE_ERROR_CENTRAL_OAUTH2" -> onFailure(2083, resp.message ?: "")
                else -> onFailure(HttpURLConnection.HTTP_BAD_REQUEST, resp?.message ?: "")
            }
        }
    }

    /** Revokes the tokens the server keeps for the link; the link itself stays in the tag. */
    suspend fun deleteClientTokens(accessToken: String?, refreshToken: String): CopyResponse? =
        suspendCoroutine { cont ->
            val body = JSONObject().put("refresh_token", refreshToken).toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            // The auth id comes from the tag through getAuthId rather than from a parameter, and
            // this header has no base_uri.
            service.deleteClientTokens(
                "Integration access_token=$accessToken, auth_id=${getAuthId()}", body
            ).enqueue(ErrorResponseContinuationCallback(cont))
        }

    /**
     * Whether the signed-in user's DocuSign link is not disconnected: linked, or never made (no
     * tag). A tag that disconnect left (auth_id only) is disconnected.
     */
    fun isConnected(): Boolean = isLinked() || TextUtils.isEmpty(SessionManager.getInstance().getTag(TAG_DOCUSIGN)?.value)

    /**
     * Linked means the tag value is non-empty JSON with a non-empty account_id. For example,
     * {"auth_id":"a1"} left by disconnect gives false, and a malformed value makes the parse
     * throw.
     */
    override fun isLinked(): Boolean {
        val tag = SessionManager.getInstance().getTag(TAG_DOCUSIGN)
        Log.d(TAG, "isLinked: tag=$tag")
        return !TextUtils.isEmpty(tag?.value) &&
                !TextUtils.isEmpty(JSONObject(tag!!.value).optString("account_id", ""))
    }

    /**
     * Callback-style, unlike createDraft; the body also carries the board, transaction sequence,
     * title, description and signers.
     */
    fun createEnvelope(
        moxoAccessToken: String,
        templateId: String,
        boardId: String,
        chatSeq: Long,
        signers: List<DSRecipientList.Item>,
        title: String,
        description: String,
        credentials: Credentials?,
        onSuccess: (DocuSignResponse?) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d(TAG, "createEnvelopeDraft:")
        if (!isLinked()) {
            Log.w(TAG, "createEnvelopeDraft: not linked!")
            // Fails at once with 400 and makes no request.
            onFailure.invoke(HttpURLConnection.HTTP_BAD_REQUEST, " not linked")
            return
        }
        Log.d(TAG, "createEnvelopeDraft: credentials=$credentials")
        if (credentials != null) {
            val body = JSONObject().apply {
                put("template_id", templateId)
                put("board_id", boardId)
                // chatSeq goes in as a JSON number under transaction_sequence.
                put("transaction_sequence", chatSeq)
                put("title", title)
                put("description", description)

                // add signer list
                val signerListArray = JSONArray().apply {
                    // Each signer becomes an object with four fields, so two signers give a
                    // two-element signers array; an empty list sends an empty array.
                    signers.forEach { item ->
                        put(JSONObject().apply {
                            put("recipient_id", item.recipientId)
                            put("name", item.name)
                            put("email", item.email)
                            put("client_user_id", item.clientUserId)
                        })
                    }
                }
                put("signers", signerListArray)

            }
            val request = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            Log.d(TAG, "createEnvelopeDraft: body=$request")
            // This header also carries creator_user_id, written as an empty string when the
            // credentials have none.
            service.createEnvelope(
                "Integration access_token=${moxoAccessToken}, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}, creator_user_id=${credentials.creatorUserId ?: ""}",
                credentials.accountId,
                request
            ).enqueue(ErrorMappingCallback({ code, message -> onFailure(code, message ?: "") }, onSuccess))


        } else {
            // Null credentials fail with 400 instead of resolving to null as the suspend methods
            // do.
            onFailure.invoke(HttpURLConnection.HTTP_BAD_REQUEST, "credentials is null")
        }
    }

    suspend fun updateRecipients(
        moxoAccessToken: String?,
        credentials: Credentials?,
        envelopeId: String?,
        recipients: List<DSRecipientList.Item>
    ): CopyResponse? =
        suspendCoroutine { cont ->
            Log.d(TAG, "updateRecipients: ")
            if (!isLinked()) {
                Log.w(TAG, "updateRecipients: not linked!")
                cont.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "updateRecipients: credentials=$credentials")
            if (credentials != null) {
                val body = JSONObject().apply {
                    // add signer and carbon copy lists
                    val signerListArray = JSONArray()
                    val carbonCopyArr = JSONArray()
                    // Splits by isCarbonCopy; for example, three items with one carbon copy give
                    // two signers and one carbon_copies entry, each built by item.toJson.
                    recipients.forEach { item ->
                        if (item.isCarbonCopy) {
                            carbonCopyArr.put(item.toJson())
                        } else {
                            signerListArray.put(item.toJson())
                        }
                    }
                    // Both arrays are always sent, and stay empty when there are no items of that
                    // kind.
                    put("signers", signerListArray)
                    put("carbon_copies", carbonCopyArr)
                }
                val request = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                service.updateRecipients(
                    "Integration access_token=${moxoAccessToken}, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}",
                    credentials.accountId,
                    envelopeId,
                    request
                ).enqueue(ErrorResponseContinuationCallback(cont))
            } else {
                cont.resume(null)
            }
        }

    /**
     * Builds the same two-list body as updateRecipients, but each entry carries only recipient_id.
     */
    suspend fun deleteRecipients(
        moxoAccessToken: String?,
        credentials: Credentials?,
        envelopeId: String?,
        recipientList: List<DSRecipientList.Item>
    ): CopyResponse? =
        suspendCoroutine { cont ->
            Log.d(TAG, "deleteRecipients: ")
            if (!isLinked()) {
                Log.w(TAG, "deleteRecipients: not linked!")
                cont.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "deleteRecipients: credentials=$credentials")
            if (credentials != null) {
                val body = JSONObject().apply {
                    // add signer and carbon copy lists
                    val signerListArray = JSONArray()
                    val carbonCopyArr = JSONArray()
                    recipientList.forEach { item ->
                        val recipientObj = JSONObject().apply {
                            put("recipient_id", item.recipientId)
                        }
                        if (item.isCarbonCopy) {
                            carbonCopyArr.put(recipientObj)
                        } else {
                            signerListArray.put(recipientObj)
                        }
                    }
                    put("signers", signerListArray)
                    put("carbon_copies", carbonCopyArr)
                }
                val request = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                service.deleteRecipients(
                    "Integration access_token=${moxoAccessToken}, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}",
                    credentials.accountId,
                    envelopeId,
                    request
                ).enqueue(ErrorResponseContinuationCallback(cont))
            } else {
                cont.resume(null)
            }
        }

    /**
     * Unlike sendEnvelope, this skips the isLinked check, always sends a description ("" for null)
     * and adds creator_user_id to the header.
     */
    suspend fun updateEnvelope(
        moxoAccessToken: String?,
        credentials: Credentials?,
        envelopeId: String?,
        title: String?,
        description: String?
    ): CopyResponse? = suspendCoroutine { continuation ->
        Log.d("DocuSignClient", "updateEnvelope: credentials=$credentials")
        if (credentials == null) {
            continuation.resume(null)
        } else {
            val jSONObject = JSONObject().apply {
                put("title", title)
                put("description", description ?: "")
            }
            val auth = ("Integration access_token=${moxoAccessToken}, auth_id=${credentials.authId}, " +
                    "base_uri=${credentials.baseUri}, creator_user_id=${credentials.creatorUserId}")
            val requestBody = jSONObject.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            service.updateEnvelope(
                auth,
                credentials.accountId,
                envelopeId,
                requestBody
            ).enqueue(ErrorResponseContinuationCallback(continuation))
        }
    }

    /**
     * A null onFailure stays null; otherwise it is wrapped so that a null message arrives as "".
     */
    fun deleteEnvelope(
        coroutineScope: CoroutineScope,
        envelopeId: String,
        credentials: Credentials?,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        Log.d(TAG, "deleteEnvelope: ")
        coroutineScope.launch {
            DocuSignClient().deleteEnvelopeRequest(credentials, envelopeId, onSuccess,
                onFailure?.let { failure -> { code: Int, message: String? -> failure(code, message ?: "") } })
        }
    }

    /**
     * The request content and envelope go to DocuSignClient; a null view response reaches neither
     * callback.
     */
    fun createRecipientView(
        coroutineScope: CoroutineScope,
        credentials: Credentials?,
        envelopeId: String,
        content: RecipientViewRequest,
        onSuccess: (RecipientViewResponse) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d(TAG, "createRecipientView: ")
        coroutineScope.launch {
            DocuSignClient().createRecipientViewRequest(content, credentials, envelopeId,
                { it?.let(onSuccess) }, { code, message -> onFailure(code, message ?: "") })
        }
    }

    /**
     * Hands the board and transaction to emitStartEventRequest, which takes the failure lambda
     * before onSuccess.
     */
    fun attachToBoard(
        coroutineScope: CoroutineScope,
        credentials: Credentials?,
        boardId: String,
        transaction: Long,
        onSuccess: () -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        coroutineScope.launch {
            DocuSignClient().emitStartEventRequest(credentials, boardId, transaction,
                { code, message -> onFailure(code, message ?: "") }, onSuccess)
        }
    }
}
