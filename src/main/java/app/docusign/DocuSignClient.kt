package app.docusign

import android.text.TextUtils
import app.meet.ResultCallback
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.belrazo.util.Log
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import we.Credentials
import we.RespCode
import we.DocumentResponse
import model.DocuSignResponse
import app.docusign.model.RecipientViewRequest
import app.docusign.model.RecipientViewResponse
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class DocuSignClient {

    private suspend fun createRecipientViewRequest(
        request: RecipientViewRequest,
        credentials: Credentials?,
        envelopeId: String?,
        onSuccess: (RecipientViewResponse?) -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        // The token is read when each request is built, so a refreshed token is used by later
        // calls.
        val access_token = instance.accessToken

        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = request.toJson().toRequestBody(JSON)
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
                    Log.d("DocuSignClient", "createRecipientView: view url = $response")
                    if (response.isSuccessful) {
                        onSuccess.invoke(response.body())
                    } else {
                        try {
                            // With no error body, neither onSuccess nor onError is called.
                            response.errorBody()?.let { responseBody ->
                                val resp = Gson().fromJson(
                                    responseBody.string(),
                                    RespCode::class.java
                                )
                                // Both token-expiry errors map to 110001, other central OAuth2
                                // errors map to 2083, and everything else maps to 400.
                                when (resp.status) {
                                    "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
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
                            // Any failure while reading or parsing the error body is reported as
                            // 400 with an empty message.
                            onError.invoke(400, "")
                        }
                    }
                }

                override fun onFailure(call: Call<RecipientViewResponse>, t: Throwable) {
                    onError.invoke(400, t.message)
                }
            })
    }

    private suspend fun deleteEnvelopeRequest(
        credentials: Credentials?,
        envelopeId: String,
        onSuccess: (() -> Unit)?,
        onError: ((Int, String?) -> Unit)?
    ) {
        val access_token = instance.accessToken
        instance.api.deleteEnvelope(
            "Integration access_token=$access_token, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri},creator_user_id=${credentials?.creatorUserId}",
            credentials?.accountId,
            envelopeId
        ).enqueue(
            object : Callback<RespCode> {
                override fun onResponse(
                    call: Call<RespCode>,
                    response: Response<RespCode>
                ) {
                    // Every HTTP response, including a non-2xx one, counts as success. Only
                    // transport failures reach onError.
                    onSuccess?.invoke()
                }

                override fun onFailure(call: Call<RespCode>, t: Throwable) {
                    onError?.invoke(400, t.message)
                }
            })
    }

    private suspend fun emitStartEventRequest(
        credentials: Credentials?,
        boardSid: String?,
        transactionSequence: Long,
        onError: (Int, String?) -> Unit,
        onSuccess: () -> Unit
    ) {
        Log.d("DocuSignClient", "emitStartEvent: credentials=$credentials")
        val access_token = instance.accessToken
        // With null credentials nothing is sent, and neither callback is called.
        credentials?.let {
            val json = JSONObject()
            json.put("board_id", boardSid)
            json.put("transaction_sequence", transactionSequence)

            val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
            val body = json.toString().toRequestBody(JSON)
            instance.api.startEvents(
                "Integration access_token=$access_token, auth_id=${it.authId}, base_uri=${it.baseUri}",
                body
            ).enqueue(object : Callback<RespCode> {
                override fun onResponse(
                    call: Call<RespCode>,
                    response: Response<RespCode>
                ) {
                    val result = response.body()
                    Log.d("DocuSignClient", "emitStartEvent: result = $result")
                    // A non-2xx response has a null body, so it falls through to onSuccess.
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

                override fun onFailure(call: Call<RespCode>, t: Throwable) {
                    onError.invoke(400, t.message)
                }

            })
        }
    }

    private class StatusContinuationCallback(private val continuation: Continuation<DocuSignResponse?>) :
        Callback<DocuSignResponse> {

        override fun onResponse(
            call: Call<DocuSignResponse>,
            response: Response<DocuSignResponse>
        ) {
            // A null result means either a transport failure or a response with no parsed body.
            // Callers cannot tell these apart.
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<DocuSignResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    private class VoidContinuationCallback(private val continuation: Continuation<Boolean?>) :
        ResultCallback<Void?> {

        override fun onSuccess(result: Void?) {
            // The error code and message are dropped, and the caller only sees true or false.
            continuation.resume(true)
        }

        override fun onError(errorCode: Int, errorMessage: String?) {
            continuation.resume(false)
        }
    }

    private class ErrorMappingCallback(
        private val onError: (Int, String?) -> Unit,
        private val onSuccess: (DocuSignResponse?) -> Unit
    ) : Callback<DocuSignResponse> {
        override fun onResponse(
            call: Call<DocuSignResponse>,
            response: Response<DocuSignResponse>
        ) {
            // A null body reaches onSuccess(null). The !! calls below run only after a non-null
            // status has matched.
            when (response.body()?.status) {
                "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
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

    private class ErrorResponseContinuationCallback(private val continuation: Continuation<RespCode?>) :
        Callback<RespCode> {

        override fun onResponse(call: Call<RespCode>, response: Response<RespCode>) {
            // A non-2xx response resumes with null, just as a transport failure does.
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<RespCode>, t: Throwable) {
            continuation.resume(null)
        }
    }

    private class GetDocumentCallback(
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
            // A JSON content type means the server sent a descriptor holding a local path instead
            // of the document bytes, so the path is read rather than the body being saved.
            if (body?.contentType()?.subtype == "json") {
                try {
                    val resp = Gson().fromJson(body.string(), DocumentResponse::class.java)
                    val path = resp?.data?.path
                    // TextUtils.isEmpty is true for null too, so the !! below only runs on a
                    // non-empty path.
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
                val cacheDir = instance.cacheDir
                val folder = File(cacheDir, folderName)
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                // For example, baseName "contract" and suffix "1.pdf" give "contract_1.pdf" under
                // cacheDir/folderName.
                val fileName = "${baseName}_$suffix"
                val file = File(folder, fileName)
                // An existing file with the same name is returned as it is, and the response body
                // is not read.
                if (!file.exists()) {
                    val inputStream = body?.byteStream()
                    if (inputStream != null) {
                        // use closes the file stream. The input stream is closed on the next line,
                        // after the copy finishes.
                        file.outputStream().use { inputStream.copyTo(it) }
                        inputStream.close()
                    }
                }
                continuation.resume(file)
            }
        }

        override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
            continuation.resume(null)
        }
    }

    private fun reportDocumentFailure(
        onError: (Int, String?) -> Unit,
        t: Throwable
    ) {
        // Transport failures are always reported as 400, carrying the throwable's message, which
        // may be null.
        onError.invoke(400, t.message)
    }

}
