package app.docusign

import android.text.TextUtils
import app.meet.SessionManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.belrazo.util.Log
import er.ApiCall
import kotlinx.coroutines.CoroutineScope
import fp.launch
import java.io.File
import java.io.FileOutputStream
import okhttp3.ResponseBody
import we.Credentials
import we.DocumentResponse

class DocuSignClient {
    /**
     * Fetches one document of an envelope as a local File, either a path named in a JSON reply or
     * bytes cached on disk.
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

        /**
         * A fresh access token is read before each request and sent in the Authorization-style
         * header string.
         */
        suspend fun execute() {
            val accessToken:String = instance.getAccessToken()
            // The creator_user_id field is added to the header only when the signed-in user is not
            // the credential's creator.
            apiOf(instance).downloadDocument("Integration access_token=${accessToken}, auth_id=${cred?.auth_id}, base_uri=${cred?.base_uri}${if (TextUtils.equals(SessionManager.getInstance().user.userId, cred?.creator_user_id)) "" else ", creator_user_id=${cred?.creator_user_id}"}", "application/pdf", cred?.account_id, envelopeId, docId).enqueue(object : er.Callback<ResponseBody> {
                override fun onFailure(call: ApiCall<ResponseBody>, error: Throwable) {
                    // Transport failures are reported as 400 with the throwable's message, which
                    // may be null.
                    scope.launch { onError(400, error.message) }
                }

                override fun onResponse(call: ApiCall<ResponseBody>, response: er.Response<ResponseBody>) {
                    // Both callbacks are handed to scope, so onResult and onError run in the
                    // caller's coroutine scope rather than on the thread that delivers the network
                    // response.
                    scope.launch{
                        val body = response.body()
                        Log.d("DocuSignClient", "getDocumentForRecipientView: response content type = ${body?.contentType()}")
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
                                Log.e("DocuSignClient", "getDocumentForRecipientView: exception=${exception.message}")
                                onError(400, "failed to get document")
                            }
                        } else {
                            // Cached copies go in a directory per envelope, named
                            // docId_fileSuffix, so one docId with different suffixes gives
                            // separate files. mkdirs also returns false when the directory already
                            // exists, so its result is ignored.
                            val cacheDir = File(instance.cacheDir, envelopeId)
                            cacheDir.mkdirs()
                            val cachedDoc = File(cacheDir, "${docId}_${fileSuffix}")
                            // An existing cached file is returned as is, without writing the
                            // downloaded bytes again.
                            if (!cachedDoc.exists()) {
                                val stream = body?.byteStream()
                                if (stream != null) {
                                    FileOutputStream(cachedDoc).use { stream.copyTo(it) }
                                    stream.close()
                                }
                            }
                            onResult(cachedDoc)
                        }
                    }
                }
            })
        }
    }

    /**
     * Same flow as RecipientDocumentRequest, keyed by templateId instead of envelopeId.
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
            apiOf(instance).downloadTemplateDocument("Integration access_token=${accessToken}, auth_id=${cred?.auth_id}, base_uri=${cred?.base_uri}${if (TextUtils.equals(SessionManager.getInstance().user.userId, cred?.creator_user_id)) "" else ", creator_user_id=${cred?.creator_user_id}"}", "application/pdf", cred?.account_id, templateId, docId).enqueue(object : er.Callback<ResponseBody> {
                override fun onFailure(call: ApiCall<ResponseBody>, error: Throwable) {
                    scope.launch { onError(400, error.message) }
                }

                override fun onResponse(call: ApiCall<ResponseBody>, response: er.Response<ResponseBody>) {
                    // Both callbacks are handed to scope, so onResult and onError run in the
                    // caller's coroutine scope.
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
                            // Cached copies go in a directory per template, named
                            // docId_fileSuffix; the layout matches the recipient request.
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
                            onResult(cachedDoc)
                        }
                    }
                }
            })
        }
    }
}
