package app.docusign

import android.text.TextUtils
import app.integration.api.DocuSignApi
import app.meet.SessionManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import we.Credentials
import model.DocumentList
import we.DocumentResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class DocuSignClient
{
    fun getPageThumbnailForRecipientView(
        credentials: Credentials?, folderName: String, documentId: String?, page: Int, scope: CoroutineScope,
        onSuccess: (String?)->Unit, onError: (Int, String?)->Unit )
    {
        // The request is built and enqueued inside the coroutine, and the result comes back only
        // through onSuccess or onError.
        scope.launch {
            val docuSignProvider = DocuSignEmbeddedContess.instance
            val accessToken = docuSignProvider.getAccessToken()
            val api: DocuSignApi = getApiOf(docuSignProvider)

            // Example: token T, auth id A, base uri B and another user U give "Integration
            // access_token=T, auth_id=A, base_uri=B, creator_user_id=U".
            val authInfo = StringBuilder("Integration ").apply {
                append("access_token=").append(accessToken)
                append(", auth_id=").append(credentials?.authId)
                append(", base_uri=").append(credentials?.baseUri)
                var creatorUserId = ""
                // The creator_user_id part is added only when the signed-in user differs from the
                // credentials' owner. TextUtils.equals treats two nulls as equal, so nothing is
                // added then.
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
            val call = api.downloadDocumentPage(
                authInfo, "image/png", credentials?.accountId, folderName, documentId, page )
            call.enqueue(ThumbnailRecipientCallback(
                scope, onSuccess, onError, folderName, documentId, page))
        }
    }

    // Holds the folder, document and page so the cached file name matches the request that
    // produced it.
    private class ThumbnailRecipientCallback(
        private val scope: CoroutineScope, private val onSuccess: (String?) -> Unit,
        private val onError: (Int, String?) -> Unit, private val folderName: String,
        private val documentId: String?, private val page: Int ) : Callback<ResponseBody>
    {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable)
        {
            // Every transport failure is reported as code 400 with the throwable's message.
            scope.launch { onError (400, t.message) }
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>)
        {
            // Handling is relaunched in the caller's scope, so the callbacks run on that scope's
            // dispatcher and not at all once it is cancelled.
            scope.launch {
                val body = response.body()
                Log.d( TAG, "getPageThumbnailForRecipientView: response content type = "
                      + body?.contentType())
                val subtype = body?.contentType()?.subtype()
                // A JSON body carries a server-side path or an error instead of image bytes. A
                // non-empty path wins, then the OAuth2 error code maps to 2083, and anything else
                // maps to 400.
                if ( subtype == "json" )
                {
                    try {
                        val gson = Gson()
                        val documentResponse = gson.fromJson<DocumentResponse>( body?.charStream(),
                                DocumentResponse::class.java )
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
                    val cacheDir: File = DocuSignEmbeddedContess.instance.getCacheDir()
                    val temp = File( cacheDir, folderName )
                    temp.mkdirs()
                    // Example: document "abc", page 3 gives "abc_3". A null documentId gives
                    // "null_3".
                    val imageFile = File( temp, "${documentId}_$page" )
                    // An existing file is returned without reading the body, so each folder,
                    // document and page combination is downloaded once.
                    if ( !imageFile.exists() ) {
                        val inputStream = body?.byteStream()
                        if ( inputStream != null ) {
                            inputStream.copyTo(FileOutputStream( imageFile ))
                            inputStream.close() } }
                    onSuccess(imageFile.path)
                } }
        }
    }

    // Turns a page download into a single resume of the continuation. Every failure resumes with
    // null rather than an exception.
    private class PageThumbnailCallback(
        private val continuation: CancellableContinuation<File?>, private val folderName: String,
        private val prefix: String, private val page: Int ) : Callback<ResponseBody>
    {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>)
        {
            val body = response.body()
            Log.d(TAG, "getPageThumbnail: response content type = " + body?.contentType())
            val subtype = body?.contentType()?.subtype()
            if ( subtype == "json" )
            {
                try {
                    val gson = Gson()
                    val documentResponse = gson.fromJson<DocumentResponse>(
                      body?.charStream(), DocumentResponse::class.java)
                    // A non-empty path in the JSON is used directly as the result file.
                    if (!TextUtils.isEmpty(documentResponse?.data?.path)) continuation.resume(File(documentResponse?.data?.path!!))
                    else {
                        continuation.resume(null)
                    }
                } catch ( e: JsonSyntaxException ) {
                    Log.e(TAG, "getPageThumbnail: exception=" + e.message)
                    continuation.resume(null) }
            }
            else {
                val cacheDir: File = DocuSignEmbeddedContess.instance.getCacheDir()
                val temp = File(cacheDir, folderName)
                temp.mkdirs()
                val imageFile = File(temp, "${prefix}_$page")
                if (!imageFile.exists()) {
                    val inputStream = body?.byteStream()
                    if (inputStream != null) {
                        inputStream.copyTo(FileOutputStream( imageFile))
                        inputStream.close() }
                }
                continuation.resume( imageFile ) } }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            continuation.resume(null) } }

    // Resumes with null on transport failure. Retrofit's body() is also null for non-2xx
    // responses, so those yield null too.
    private class ResponseCallback( private val continuation: Continuation<DocumentList?> ) :
        Callback<DocumentList>
    {
        override fun onFailure(call: Call<DocumentList>, t: Throwable) {
            continuation.resume(null) }

        override fun onResponse( call: Call<DocumentList>, response: Response<DocumentList> ) {
            continuation.resume(response.body()) }
    }

    // Like the page callback, but the cached file is named prefix_suffix under folderName.
    private class TemplateDownloadCallback ( private val continuation: Continuation<File?>,
                                  private val folderName: String, private  val prefix: String,
                                  private  val suffix: String) : Callback<ResponseBody>
    {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            continuation.resume(null) }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>)
        {
            val body = response.body()
            Log.d(TAG, "getDocumentFromTemplate: response content type = " + body?.contentType())
            val subtype = body?.contentType()?.subtype()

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
                val cacheDir: File = DocuSignEmbeddedContess.instance.getCacheDir()
                val temp = File(cacheDir, folderName)
                temp.mkdirs() // mkdir if needed
                val documentFile = File(temp, "${prefix}_$suffix")
                if (!documentFile.exists()) {
                    val inputStream = body?.byteStream()
                    if (inputStream != null) {
                        inputStream.copyTo(FileOutputStream(documentFile))
                        inputStream.close() }
                }
                continuation.resume( documentFile ) }
        }
    }

    companion object
    {
        private const val TAG = "DocuSignClient"
    }
}
