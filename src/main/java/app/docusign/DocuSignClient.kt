/*
 * Makes authenticated Retrofit calls through the shared manager returned by instance. The calls
 * fetch recipient view URLs, read and delete envelopes, post a start event, list templates and
 * recipients, and download documents and page images. Each method gets an access token from the
 * manager and builds an "Integration ..." auth string from it and the credential fields, then
 * passes that string as the first API argument. Results come back in one of two ways: through
 * caller lambdas that turn service status strings and failures into integer codes, or through
 * callback classes that resume a coroutine Continuation with a body, a File or null. Binary
 * downloads are written under the manager's cacheDir and reused on later calls, while a JSON reply
 * is read as a DocumentResponse that carries a path or an error.
 */
package app.docusign

import android.text.TextUtils
import app.docusign.model.AccountsResponse
import app.docusign.model.RecipientViewRequest
import app.docusign.model.RecipientViewResponse
import app.integration.api.DocuSignApi
import app.meet.ResultCallback
import app.meet.SessionManager
import com.belrazo.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.DSRecipientList
import model.DocuSignResponse
import model.DocumentList
import model.TemplateList
import model.TemplateResponse
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import we.Credentials
import we.DocumentResponse
import model.CopyResponse
import api.EnvelopeRequest
import api.EnvelopeResponse

/**
 * Has no state of its own; every method reaches the network, the token and the cache directory
 * through the companion's instance, so these calls see whatever state that manager holds.
 */
class DocuSignClient {


    /**
     * Posts the serialized request for the given envelope and reports the outcome through exactly
     * one lambda per response. onSuccess receives the parsed body, which Retrofit may leave null
     * on a 2xx reply with no content.
     */
    suspend fun createRecipientViewRequest(
        request: RecipientViewRequest,
        credentials: Credentials?,
        envelopeId: String?,
        onSuccess: (RecipientViewResponse?) -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        // The token is read before the call is built, so every request carries the token current
        // at the time of the call.
        val access_token = instance.getAccessToken()

        // Used as the content type of the JSON body built from request.toJson().
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = request.toJson().toRequestBody(JSON)
        // Kotlin string templates render a null value as the text null, so null credentials or
        // fields still produce a complete auth string, for example auth_id=null.
        instance.api.getRecipientViewUrl(
            "Integration access_token=$access_token, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri}, creator_user_id=${credentials?.creatorUserId}",
            credentials?.accountId,
            envelopeId,
            body
        ).enqueue(
            object : Callback<RecipientViewResponse> {
                override fun onResponse(
                    call: Call<RecipientViewResponse>,
                    response: Response<RecipientViewResponse>
                ) {
                    // Logs the Response object's string form, not its body.
                    Log.d("DocuSignClient", "createRecipientView: view url = $response")
                    if (response.isSuccessful) {
                        onSuccess.invoke(response.body())
                    } else {
                        try {
                            // On a non-2xx reply, Retrofit leaves body() null and puts the
                            // server's JSON in errorBody. That JSON is read as a CopyResponse.
                            // OkHttp's string() consumes the body, so it can be read only once
                            // here.
                            response.errorBody()?.let { responseBody ->
                                val resp = Gson().fromJson(
                                    responseBody.string(),
                                    CopyResponse::class.java
                                )
                                // Example: status RESPONSE_ERROR_CENTRAL_OAUTH2 with error
                                // ERROR_CLIENT_TOKEN_INACTIVE gives 110001. The same status with
                                // any other error gives 2083. RESPONSE_ERROR or any other status
                                // gives 400. The server's message is passed on in every case.
                                when (resp.status) {
                                    "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                                        // Only these two error values choose the 110001 code; all
                                        // other errors under this status fall to 2083.
                                        if (resp.error == "ERROR_REFRESH_TOKEN_EXPIRED" || resp.error == "ERROR_CLIENT_TOKEN_INACTIVE")
                                            onError.invoke(110001, resp.message)
                                        else
                                            onError.invoke(
                                                2083,
                                                resp.message
                                            )
                                    }
                                    "RESPONSE_ERROR" -> {
                                        onError.invoke(400, resp.message)
                                    }
                                    else -> {
                                        onError.invoke(400, resp.message)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Any read or parse failure ends here. That includes Gson returning
                            // null for an empty body, which makes resp.status throw. The caller
                            // then gets 400 with an empty message, not the exception text.
                            onError.invoke(400, "")
                        }
                    }
                }

                override fun onFailure(call: Call<RecipientViewResponse>, t: Throwable) {
                    // Transport failures such as no connection or a timeout have no HTTP code, so
                    // they are reported as 400 with the throwable's message.
                    onError.invoke(400, t.message)
                }
            })
    }

    /**
     * Fetches one envelope. Unlike createRecipientViewRequest, this reports the HTTP code and
     * reason phrase directly and does not read any status field in the body.
     */
    suspend fun getEnvelopeRequest(
        credentials: Credentials?,
        envelopeId: String,
        body: EnvelopeRequest,
        onSuccess: (EnvelopeResponse) -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        val access_token = instance.getAccessToken()
        // Nothing from the EnvelopeRequest is sent as a request body; only the value returned by
        // getIncludeParam() is passed to the api.
        instance.api.getEnvelope(
            "Integration access_token=$access_token, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri},creator_user_id=${credentials?.creatorUserId}",
            credentials?.accountId,
            envelopeId,
            body.getIncludeParam()
        ).enqueue(
            object : Callback<EnvelopeResponse> {
                override fun onResponse(call: Call<EnvelopeResponse>, response: Response<EnvelopeResponse>) {
                    val envelope = response.body()
                    // Both a 2xx code and a non-null body are needed. Example: a 204 with no
                    // content goes to onError with 204 and its reason phrase.
                    if (response.isSuccessful && envelope != null) onSuccess(envelope) else onError(response.code(), response.message())
                }

                override fun onFailure(call: Call<EnvelopeResponse>, t: Throwable) {
                    onError(400, t.message)
                }
            })
    }

    /**
     * Both callbacks are optional; the ?.invoke calls skip a null lambda, so a caller can fire and
     * forget the delete.
     */
    suspend fun deleteEnvelopeRequest(
        credentials: Credentials?,
        envelopeId: String,
        onSuccess: (() -> Unit)?,
        onError: ((Int, String?) -> Unit)?
    ) {
        val access_token = instance.getAccessToken()
        instance.api.deleteEnvelope(
            "Integration access_token=$access_token, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri},creator_user_id=${credentials?.creatorUserId}",
            credentials?.accountId,
            envelopeId
        ).enqueue(
            object : Callback<CopyResponse> {
                override fun onResponse(
                    call: Call<CopyResponse>,
                    response: Response<CopyResponse>
                ) {
                    // Only a 2xx response counts as success.
                    if (response.isSuccessful) onSuccess?.invoke() else onError?.invoke(response.code(), response.message())
                }

                override fun onFailure(call: Call<CopyResponse>, t: Throwable) {
                    // A transport failure is mapped to 400, as elsewhere in this class.
                    onError?.invoke(400, t.message)
                }
            })
    }

    /**
     * The lambda order is onError first, then onSuccess, which is the reverse of the other request
     * methods; callers using trailing lambda syntax bind onSuccess.
     */
    suspend fun emitStartEventRequest(
        credentials: Credentials?,
        boardSid: String?,
        transactionSequence: Long,
        onError: (Int, String?) -> Unit,
        onSuccess: () -> Unit
    ) {
        Log.d("DocuSignClient", "emitStartEvent: credentials=$credentials")
        val access_token = instance.getAccessToken()
        // With null credentials the method returns without sending anything and without calling
        // either lambda.
        credentials?.let {
            val json = JSONObject()
            // org.json's put drops the key when the value is null. So a null boardSid sends only
            // transaction_sequence, for example {"transaction_sequence":7}.
            json.put("board_id", boardSid)
            json.put("transaction_sequence", transactionSequence)

            val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
            val body = json.toString().toRequestBody(JSON)
            // This auth string carries no creator_user_id, and no account id is passed to the api.
            instance.api.startEvents(
                "Integration access_token=$access_token, auth_id=${it.authId}, base_uri=${it.baseUri}",
                body
            ).enqueue(object : Callback<CopyResponse> {
                override fun onResponse(
                    call: Call<CopyResponse>,
                    response: Response<CopyResponse>
                ) {
                    val result = response.body()
                    Log.d("DocuSignClient", "emitStartEvent: result = $result")
                    // A non-2xx response is reported through onError.
                    if (!response.isSuccessful) {
                        onError.invoke(response.code(), response.message())
                        return
                    }
                    // Reached only for 2xx replies. A null body or an unknown status counts as
                    // success. RESPONSE_ERROR_CENTRAL_OAUTH2 maps to 2083 and RESPONSE_ERROR maps
                    // to 400, each with the body's message.
                    when (result?.status) {
                        "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                            onError.invoke(2083, result.message)
                        }
                        "RESPONSE_ERROR" -> {
                            onError.invoke(400, result.message)
                        }
                        else -> {
                            onSuccess.invoke()
                        }
                    }
                }

                override fun onFailure(call: Call<CopyResponse>, t: Throwable) {
                    onError.invoke(400, t.message)
                }

            })
        }
    }

    /**
     * Adapts a Retrofit callback to a suspended caller. A non-2xx reply has a null body in
     * Retrofit, so the caller gets null for both HTTP errors and transport failures and cannot
     * tell them apart.
     */
    class StatusContinuationCallback(private val continuation: Continuation<DocuSignResponse?>) :
        Callback<DocuSignResponse> {

        override fun onResponse(
            call: Call<DocuSignResponse>,
            response: Response<DocuSignResponse>
        ) {
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<DocuSignResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    /**
     * Turns the app's ResultCallback into a Boolean for a suspended caller; the error code and
     * message are dropped.
     */
    class VoidContinuationCallback(private val continuation: Continuation<Boolean>) :
        ResultCallback<Void?> {

        override fun onSuccess(result: Void?) {
            continuation.resume(true)
        }

        override fun onError(errorCode: Int, errorMessage: String?) {
            continuation.resume(false)
        }
    }

    /**
     * Maps the body's status to the same codes as emitStartEventRequest, but without checking the
     * HTTP code first.
     */
    class ErrorMappingCallback(
        private val onError: (Int, String?) -> Unit,
        private val onSuccess: (DocuSignResponse?) -> Unit
    ) : Callback<DocuSignResponse> {
        override fun onResponse(
            call: Call<DocuSignResponse>,
            response: Response<DocuSignResponse>
        ) {
            // A null body has a null status and falls to the else branch, so onSuccess can receive
            // null and its callers must allow for that.
            when (response.body()?.status) {
                "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                    // A non-null status implies a non-null body, so the !! here cannot throw.
                    onError.invoke(2083, response.body()!!.message)
                }
                "RESPONSE_ERROR" -> {
                    onError.invoke(400, response.body()!!.message)
                }
                else -> {
                    onSuccess.invoke(response.body())
                }
            }
        }

        override fun onFailure(call: Call<DocuSignResponse>, t: Throwable) {
            onError.invoke(400, t.message)
        }
    }

    /**
     * Resumes with the CopyResponse body, or with null on a transport failure or an HTTP error.
     */
    class ErrorResponseContinuationCallback(private val continuation: Continuation<CopyResponse?>) :
        Callback<CopyResponse> {

        override fun onResponse(call: Call<CopyResponse>, response: Response<CopyResponse>) {
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<CopyResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    /**
     * Resumes a suspended download with a File. folderName names the subfolder under the cache
     * directory, and baseName and suffix form the file name.
     */
    class GetDocumentCallback(
        private val continuation: Continuation<File?>,
        private val folderName: String,
        private val baseName: String,
        private val suffix: String
    ) : Callback<ResponseBody?> {
        override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
            val body = response.body()
            Log.d(
                "DocuSignClient",
                "getDocument: response content type = ${body?.contentType()}"
            )
            // OkHttp's subtype for application/json; charset=utf-8 is json, so any JSON reply
            // takes this branch. A null body has no content type and goes to the file branch.
            if (body?.contentType()?.subtype == "json") {
                try {
                    val resp = Gson().fromJson(body.string(), DocumentResponse::class.java)
                    val path = resp?.data?.path
                    // A non-empty path in the JSON is returned as a File as it stands; it is not
                    // checked for existence here.
                    if (!TextUtils.isEmpty(path)) {
                        val file = File(path!!)
                        continuation.resume(file)
                    } else {
                        continuation.resume(null)
                    }
                } catch (e: JsonSyntaxException) {
                    // Response body is not a json
                    Log.e("DocuSignClient", "getDocument: exception=${e.message}")
                    continuation.resume(null)
                }
            } else {
                // The folder is created on demand so the FileOutputStream below has a parent
                // directory to write into.
                val cacheDir = instance.cacheDir
                val folder = File(cacheDir, folderName)
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                // Example: baseName 12 and suffix v1 give cacheDir/folderName/12_v1.
                val fileName = "${baseName}_$suffix"
                val file = File(folder, fileName)
                // An existing file is reused without reading the body, so a second request for the
                // same name returns the first download.
                if (!file.exists()) {
                    val inputStream = body?.byteStream()
                    if (inputStream != null) {
                        file.outputStream().use { inputStream.copyTo(it) }
                        // The output stream is closed by use, while the response's input stream is
                        // closed explicitly here.
                        inputStream.close()
                    }
                }
                // If the body was null and nothing was cached before, the file does not exist and
                // the caller gets null.
                continuation.resume(if (file.exists()) file else null)
            }
        }

        override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
            continuation.resume(null)
        }
    }

    /**
     * Reports a throwable with the class's usual transport-failure code of 400 and the throwable's
     * message.
     */
    private fun reportDocumentFailure(
        onError: (Int, String?) -> Unit,
        t: Throwable
    ) {
        onError.invoke(400, t.message)
    }

    /**
     * Downloads one document of an envelope as a PDF and delivers a File or an error code. All the
     * inputs are fixed at construction, and execute() runs one request with them.
     */
    class RecipientDocumentRequest (
            private var cred: Credentials?,
            private var envelopeId:String,
            private var docId: String,
            private var scope: CoroutineScope,
            private var onResult: (file:File) -> Unit,
            private var onError: (errCode:Int, errMsg:String?) -> Unit,
            private val fileSuffix:String
    ) {

        suspend fun execute() {
            val accessToken:String = instance.getAccessToken()
            // creator_user_id is added only when the signed-in user's id differs from
            // cred.creatorUserId. Example: user u1 with creator u2 appends , creator_user_id=u2,
            // while user u1 with creator u1 omits it.
            instance.api.downloadDocument("Integration access_token=${accessToken}, auth_id=${cred?.authId}, base_uri=${cred?.baseUri}${if (TextUtils.equals(SessionManager.getInstance().currentUser.userId, cred?.creatorUserId)) "" else ", creator_user_id=${cred?.creatorUserId}"}", "application/pdf", cred?.accountId, envelopeId, docId).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, error: Throwable) {
                    // Both callbacks run inside scope.launch, so onResult and onError run on the
                    // scope's dispatcher, and they are skipped if the scope has been cancelled.
                    scope.launch { onError(400, error.message) }
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    scope.launch{
                        val body = response.body()
                        Log.d("DocuSignClient", "getDocumentForRecipientView: response content type = ${body?.contentType()}")
                        val subtype: String? = body?.contentType()?.subtype
                        // A JSON body carries a file path or an error instead of the document bytes
                        if (subtype == "json") {
                            try {
                                // The subtype came from a non-null body, so body!! cannot throw in
                                // this branch.
                                val docResponse = Gson().fromJson(body!!.string(), DocumentResponse::class.java)
                                val path = docResponse?.data?.path
                                if (!TextUtils.isEmpty(path)) {
                                    onResult(File(path!!))
                                } else if (docResponse?.error == "RESPONSE_ERROR_CENTRAL_OAUTH2"){
                                    onError(2083, docResponse?.message)
                                } else {
                                    onError(400, "invalid document")
                                }
                            } catch (exception: JsonSyntaxException) {
                                Log.e("DocuSignClient", "getDocumentForRecipientView: exception=${exception.message}")
                                onError(400, "failed to get document")
                            }
                        } else {
                            // The cache folder is named after the envelope id, so documents of
                            // different envelopes with the same docId do not collide.
                            val cacheDir = File(instance.cacheDir, envelopeId)
                            cacheDir.mkdirs()
                            val cachedDoc = File(cacheDir, "${docId}_${fileSuffix}")
                            if (!cachedDoc.exists()) {
                                val stream = body?.byteStream()
                                if (stream != null) {
                                    FileOutputStream(cachedDoc).use { stream.copyTo(it) }
                                    stream.close()
                                }
                            }
                            // A failed reply has a null body, so with no cached file the caller
                            // gets the real HTTP code, for example 404, with a fixed message.
                            if (cachedDoc.exists()) onResult(cachedDoc) else onError(response.code(), "failed to get document")
                        }
                    }
                }
            })
        }
    }

    /**
     * Same flow as RecipientDocumentRequest, but it downloads a template's document and caches it
     * under a folder named after templateId.
     */
    class TemplateDocumentRequest (
            private var cred: Credentials?,
            private var templateId:String,
            private var docId: String,
            private var scope: CoroutineScope,
            private var onResult: (file:File) -> Unit,
            private var onError: (errCode:Int, errMsg:String?) -> Unit,
            private val fileSuffix:String
    ) {

        suspend fun execute() {
            val accessToken:String = instance.getAccessToken()
            // Uses the same creator_user_id rule as RecipientDocumentRequest, comparing the
            // current user with cred.creatorUserId.
            instance.api.downloadTemplateDocument("Integration access_token=${accessToken}, auth_id=${cred?.authId}, base_uri=${cred?.baseUri}${if (TextUtils.equals(SessionManager.getInstance().currentUser.userId, cred?.creatorUserId)) "" else ", creator_user_id=${cred?.creatorUserId}"}", "application/pdf", cred?.accountId, templateId, docId).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, error: Throwable) {
                    scope.launch { onError(400, error.message) }
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    scope.launch{
                        val body = response.body()
                        Log.d("DocuSignClient", "getDocumentFromTemplate: response content type = ${body?.contentType()}")
                        val subtype: String? = body?.contentType()?.subtype
                        // A JSON body carries a file path or an error instead of the document bytes
                        if (subtype == "json") {
                            try {
                                val docResponse = Gson().fromJson(body!!.string(), DocumentResponse::class.java)
                                val path = docResponse?.data?.path
                                if (!TextUtils.isEmpty(path)) {
                                    onResult(File(path!!))
                                } else if (docResponse?.error == "RESPONSE_ERROR_CENTRAL_OAUTH2"){
                                    onError(2083, docResponse?.message)
                                } else {
                                    onError(400, "invalid document")
                                }
                            } catch (exception: JsonSyntaxException) {
                                Log.e("DocuSignClient", "getDocumentFromTemplate: exception=${exception.message}")
                                onError(400, "failed to get document")
                            }
                        } else {
                            // Example: templateId t9, docId 2 and fileSuffix a give
                            // cacheDir/t9/2_a.
                            val cacheDir = File(instance.cacheDir, templateId)
                            cacheDir.mkdirs()
                            val cachedDoc = File(cacheDir, "${docId}_${fileSuffix}")
                            if (!cachedDoc.exists()) {
                                val stream = body?.byteStream()
                                if (stream != null) {
                                    FileOutputStream(cachedDoc).use { stream.copyTo(it) }
                                    stream.close()
                                }
                            }
                            if (cachedDoc.exists()) onResult(cachedDoc)
                            else onError(response.code(), "failed to get document")
                        }
                    }
                }
            })
        }
    }

    /**
     * Fetches one page of a document as a PNG and reports a file path string. The whole setup,
     * including getting the token, runs inside scope.launch, so this function returns right away.
     */
    fun getPageThumbnailForRecipientView(
        credentials: Credentials?, folderName: String, documentId: String?, page: Int, scope: CoroutineScope,
        onSuccess: (String?)->Unit, onError: (Int, String?)->Unit )
    {
        scope.launch {
            val docuSignProvider = instance
            val accessToken = docuSignProvider.getAccessToken()
            val api: DocuSignApi = docuSignProvider.api

            val authInfo = StringBuilder("Integration ").apply {
                append("access_token=").append(accessToken)
                append(", auth_id=").append(credentials?.authId)
                append(", base_uri=").append(credentials?.baseUri)
                var creatorUserId = ""
                // This check compares against credentials.userId, while the document requests
                // compare against creatorUserId; the value appended is credentials.userId.
                if (!TextUtils.equals(
                        SessionManager.getInstance().currentUser.userId,
                        credentials?.userId
                    )
                ) // current user is not document owner
                {
                    creatorUserId = ", creator_user_id=" + credentials?.userId
                }
                append(creatorUserId)
            }.toString()
            // folderName is passed to the api and is also reused by the callback as the cache
            // folder name.
            val call = api.downloadDocumentPage(
                authInfo, "image/png", credentials?.accountId, folderName, documentId, page )
            call.enqueue(ThumbnailRecipientCallback(
                scope, onSuccess, onError, folderName, documentId, page))
        }
    }

    /**
     * Shared by the recipient and template thumbnail paths. It hands back a path string through
     * the lambdas, and it runs them inside scope.launch as the document requests do.
     */
    private class ThumbnailRecipientCallback(
        private val scope: CoroutineScope, private val onSuccess: (String?) -> Unit,
        private val onError: (Int, String?) -> Unit, private val folderName: String,
        private val documentId: String?, private val page: Int ) : Callback<ResponseBody>
    {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable)
        {
            scope.launch { onError (400, t.message) }
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>)
        {
            scope.launch {
                val body = response.body()
                Log.d( TAG, "getPageThumbnailForRecipientView: response content type = "
                      + body?.contentType())
                val subtype = body?.contentType()?.subtype
                if ( subtype == "json" )
                {
                    try {
                        val gson = Gson()
                        // Gson reads straight from the body's character stream instead of first
                        // loading it into a String.
                        val documentResponse = gson.fromJson<DocumentResponse>( body?.charStream(),
                                DocumentResponse::class.java )
                        // The JSON's code field is compared below to choose 2083; any other JSON
                        // without a path gives 400.
                        if ( !TextUtils.isEmpty(documentResponse?.data?.path) ) {
                            onSuccess(documentResponse?.data?.path)
                        }
                        else if ( documentResponse?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2" )
                        {
                            onError ( 2083 , documentResponse?.message )
                        }
                        else onError ( 400, "failed to get page thumbnail" )
                    } catch ( e: JsonSyntaxException ) {
                        Log.e(TAG, "getPageThumbnailForRecipientView: exception=" + e.message)
                        onError ( 400, "failed to get page thumbnail" ) }
                }
                else {
                    // The cache folder is folderName, which is the envelope folder or the template
                    // id depending on the caller.
                    val cacheDir: File? = instance.cacheDir
                    val temp = File( cacheDir, folderName )
                    temp.mkdirs()
                    // Example: documentId 4 and page 2 give the file name 4_2; a null documentId
                    // renders as null_2.
                    val imageFile = File( temp, "${documentId}_$page" )
                    if ( !imageFile.exists() ) {
                        val inputStream = body?.byteStream()
                        if ( inputStream != null ) {
                            FileOutputStream( imageFile ).use { inputStream.copyTo(it) }
                            inputStream.close() } }
                    // Only the path string is passed on, not the File.
                    onSuccess(imageFile.path)
                } }
        }
    }

    /**
     * Continuation-based version of the page download that resumes with a File. prefix and page
     * form the cached file name, for example prefix d1 and page 3 give d1_3.
     */
    class PageThumbnailCallback(
        private val continuation: CancellableContinuation<File?>, private val folderName: String,
        private val prefix: String, private val page: Int ) : Callback<ResponseBody>
    {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>)
        {
            val body = response.body()
            Log.d(TAG, "getPageThumbnail: response content type = " + body?.contentType())
            val subtype = body?.contentType()?.subtype
            if ( subtype == "json" )
            {
                try {
                    val gson = Gson()
                    val documentResponse = gson.fromJson<DocumentResponse>(
                      body?.charStream(), DocumentResponse::class.java)
                    // A JSON reply with a path resumes with that File; a JSON reply without one
                    // resumes with null.
                    if (!TextUtils.isEmpty(documentResponse?.data?.path)) continuation.resume(File(documentResponse?.data?.path!!))
                    else {
                        continuation.resume(null)
                    }
                } catch ( e: JsonSyntaxException ) {
                    Log.e(TAG, "getPageThumbnail: exception=" + e.message)
                    continuation.resume(null) }
            }
            else {
                val cacheDir: File? = instance.cacheDir
                val temp = File(cacheDir, folderName)
                temp.mkdirs()
                val imageFile = File(temp, "${prefix}_$page")
                if (!imageFile.exists()) {
                    val inputStream = body?.byteStream()
                    if (inputStream != null) {
                        FileOutputStream( imageFile).use { inputStream.copyTo(it) }
                        inputStream.close() }
                }
                // Resumes with the File object even when no bytes were written, so callers should
                // check that it exists.
                continuation.resume( imageFile ) } }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            continuation.resume(null) } }

    /**
     * Resumes with the parsed DocumentList, or with null when the call failed or the HTTP code was
     * not 2xx.
     */
    class ResponseCallback( private val continuation: Continuation<DocumentList?> ) :
        Callback<DocumentList>
    {
        override fun onFailure(call: Call<DocumentList>, t: Throwable) {
            continuation.resume(null) }

        override fun onResponse( call: Call<DocumentList>, response: Response<DocumentList> ) {
            continuation.resume(response.body()) }
    }

    /**
     * Continuation-based template document download. It follows GetDocumentCallback but reads JSON
     * through the body's character stream.
     */
    class TemplateDownloadCallback ( private val continuation: Continuation<File?>,
                                  private val folderName: String, private  val prefix: String,
                                  private  val suffix: String) : Callback<ResponseBody>
    {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            continuation.resume(null) }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>)
        {
            val body = response.body()
            Log.d(TAG, "getDocumentFromTemplate: response content type = " + body?.contentType())
            val subtype = body?.contentType()?.subtype

            if ( subtype == "json" )
            {
                try {
                    val gson = Gson()
                    val documentResponse = gson.fromJson<DocumentResponse>( body?.charStream(), DocumentResponse::class.java)
                    if ( !TextUtils.isEmpty(documentResponse?.data?.path) ) {
                        continuation.resume( File( documentResponse?.data?.path!! ) )
                    }
                    else {
                        continuation.resume( null ) }
                } catch( e: JsonSyntaxException ) {
                    Log.e(TAG, "getDocumentFromTemplate: exception=" + e.message )
                    continuation.resume(null) }
            }
            else {
                val cacheDir: File? = instance.cacheDir
                val temp = File(cacheDir, folderName)
                temp.mkdirs() // mkdir if needed
                // Example: prefix t9 and suffix pdf give cacheDir/folderName/t9_pdf.
                val documentFile = File(temp, "${prefix}_$suffix")
                if (!documentFile.exists()) {
                    val inputStream = body?.byteStream()
                    if (inputStream != null) {
                        FileOutputStream(documentFile).use { inputStream.copyTo(it) }
                        inputStream.close() }
                }
                // Null is returned only when no file exists after the write attempt, for example
                // when the body was null and nothing was cached before.
                continuation.resume( if (documentFile.exists()) documentFile else null ) }
        }
    }

    /**
     * Resumes with the inner data of the recipient list rather than the wrapper object.
     */
    class RecipientsCallback(private val continuation: Continuation<DSRecipientList.Response?>) :
        Callback<DSRecipientList> {
        override fun onResponse(call: Call<DSRecipientList>, response: Response<DSRecipientList>) {
            // A null body or a null data field both resume with null.
            continuation.resume(response.body()?.data)
        }

        override fun onFailure(call: Call<DSRecipientList>, t: Throwable) {
            continuation.resume(null)
        }
    }

    // The whole response is handed on, so the caller can read an error body.
    class TemplatesCallback(private val continuation: Continuation<Response<TemplateList>?>) :
        Callback<TemplateList> {
        override fun onResponse(call: Call<TemplateList>, response: Response<TemplateList>) {
            // A null result here means no HTTP exchange happened at all; a non-null Response may
            // still carry a non-2xx code.
            continuation.resume(response)
        }

        override fun onFailure(call: Call<TemplateList>, t: Throwable) {
            continuation.resume(null)
        }
    }

    /**
     * Resumes with the template body, or with null on failure or a non-2xx reply.
     */
    class TemplateCallback(private val continuation: Continuation<TemplateResponse?>) :
        Callback<TemplateResponse> {
        override fun onResponse(call: Call<TemplateResponse>, response: Response<TemplateResponse>) {
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<TemplateResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    /**
     * Resumes with the parsed account information, or with null when the body is missing or the
     * call failed.
     */
    class UserInfoCallback(private val continuation: Continuation<AccountsResponse?>) :
        Callback<AccountsResponse> {
        override fun onResponse(call: Call<AccountsResponse>, response: Response<AccountsResponse>) {
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<AccountsResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    // Same flow as getPageThumbnailForRecipientView, for a page of a template's document.
    fun getPageThumbnailFromTemplate(
        credentials: Credentials?, templateId: String, documentId: String?, page: Int, scope: CoroutineScope,
        onSuccess: (String?) -> Unit, onError: (Int, String?) -> Unit)
    {
        scope.launch {
            val accessToken = instance.getAccessToken()
            // This auth string never includes creator_user_id, and templateId is passed to the
            // callback as the cache folder name.
            val authInfo = "Integration access_token=$accessToken, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri}"
            instance.api.downloadTemplatePage(authInfo, "image/png", credentials?.accountId, templateId, documentId, page)
                .enqueue(ThumbnailRecipientCallback(scope, onSuccess, onError, templateId, documentId, page))
        }
    }

    companion object {
        /**
         * Log tag used by the thumbnail and template callbacks; other methods pass the same text
         * as a literal.
         */
        private const val TAG = "DocuSignClient"

        /** The DocuSign client that keeps the user's link and talks to the integration server. */
        @JvmStatic
        val instance: DocuSignManager
            get() = DocuSignManager
    }
}
