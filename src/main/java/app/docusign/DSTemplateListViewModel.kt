/*
 * Backs a template screen by paging and filtering templates, loading one template's detail and one
 * of its document files, creating a draft envelope from a template with its recipients, and
 * disconnecting. Each public operation first posts REQUESTING to its own LiveData, then launches a
 * coroutine in viewModelScope that fetches an access token from DocuSignClient.instance and posts
 * COMPLETED or FAILED when the call returns. State shared across calls lives in templates
 * (accumulated pages), documents (recipients of the last created draft) and selectedTemplate (set
 * by loadTemplate). Credentials are parsed again from the client's stored JSON string on every
 * request.
 */
package app.docusign

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.belrazo.util.Log
import app.data.Resource
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import model.CopyResponse
import we.Credentials
import model.DSRecipientList
import model.DocuSignResponse
import model.TemplateList
import model.TemplateResponse
import java.io.File

private const val TAG = "DSTemplateListViewModel"

class DSTemplateListViewModel : ViewModel() {

    /**
     * Holds the most recent list request so that a new retrieveTemplateList call can cancel one
     * still running, which keeps an older page from being posted after a newer one.
     */
    private var retrieveJob: Job? = null

    var category: String? = null //template category
    var selectedTemplate: TemplateList.Template? = null //selected the current template
        private set
    /**
     * Accumulates pages across calls. It is cleared only when a request at offset 0 succeeds, so a
     * request at offset 20 appends to the first 20 items.
     */
    val templates = mutableListOf<TemplateList.Template>() //template list
    /**
     * Null until createEnvelope gets a successful draft. It then holds the draft's recipients plus
     * the favorite items, sorted.
     */
    var documents: MutableList<DSRecipientList.Item>? = null
    var keyword: String? = null //template name keyword
    var destinationBinderId: String? = null //the conversation the envelope is sent in

    val templateList = MutableLiveData<Resource<List<TemplateList.Template>>>() //template list
    val disconnectResult = MutableLiveData<Resource<Boolean>>() //disconnect result
    val clearUserTagResult = MutableLiveData<Resource<Boolean>>() //clear user tag result
    val envelope = MutableLiveData<Resource<DocuSignResponse?>>() //the envelope of the template
    val document = MutableLiveData<Resource<TemplateResponse>>() //the response of template detail
    val file = MutableLiveData<Resource<File?>>() //the file of the selected document

    /**
     *  create draft by the selected template
     */
    fun createEnvelope(template: TemplateList.Template) {
        Log.d(TAG, "createEnvelope: ")
        envelope.value = Resource(Resource.Status.REQUESTING)
        viewModelScope.launch {
            // One token serves both the draft call and the recipient call that follows it.
            val at = DocuSignClient.instance.getAccessToken()
            val env = DocuSignClient.instance.createDraft(
                at,
                template.id!!,
                getUserCredentials()
            )
            Log.d(TAG, "createEnvelope: envelope=$env")
            env?.let { d ->
                if (d.responseCode == "RESPONSE_OK") {
                    val recipients = DocuSignClient.instance.getRecipients(
                        at,
                        getUserCredentials(),
                        d.data?.id ?: "",
                    )
                    // Plain recipients are added first, then items copied with isFavorite = true
                    // so the two sources stay distinguishable after sorting.
                    documents = mutableListOf<DSRecipientList.Item>().apply {
                        recipients?.recipients?.let { this.addAll(it) }
                        recipients?.items?.let { this.addAll(it.map { it.copy(isFavorite = true) }) }
                    }
                    documents?.let { items ->
                        if (items.isNotEmpty()) {
                            // Sorts by name, and among equal names puts favorites first, because
                            // !true is false and false sorts before true. Two entries named "Ann"
                            // end up with the favorite one ahead.
                            val comparator =
                                compareBy<DSRecipientList.Item> { it.name }.thenBy { !it.isFavorite }
                            items.sortWith(comparator)
                            // Observers read the draft's id from envelopeId.
                            d.envelopeId = d.data?.id
                            envelope.value = Resource(d, Resource.Status.COMPLETED)
                        } else {
                            // An empty recipient list reports failure even though the draft itself
                            // was created.
                            envelope.value = Resource(Resource.Status.FAILED, 400)
                        }
                    }

                } else {
                    envelope.value = Resource(Resource.Status.FAILED, 400)
                }
            } ?: run {
                // Reached when createDraft returns null.
                envelope.value = Resource(Resource.Status.FAILED, 400)
            }
        }
    }

    /**
     *  disconnect with docusign client
     */
    fun disconnect() {
        Log.d(TAG, "disconnect: ")
        disconnectResult.value = Resource(Resource.Status.REQUESTING)
        viewModelScope.launch {
            val at = DocuSignClient.instance.getAccessToken()
            val uc = getUserCredentials()
            // An empty string is sent when there are no credentials or no refresh token. Both
            // results below are only logged, and disconnectResult reports true whatever they were.
            val result1 = DocuSignClient.instance.deleteClientTokens(at, uc?.refreshToken ?: "")
            Log.d(TAG, "disconnect: delete client tokens -> $result1")
            val result2 = DocuSignClient.instance.disconnect(uc)
            Log.d(TAG, "disconnect: clear user tag -> $result2")
            disconnectResult.value = Resource(true, Resource.Status.COMPLETED)
        }
    }

    override fun onCleared() {
        // Drops the reference to the chosen template when the ViewModel is destroyed.
        selectedTemplate = null
        super.onCleared()
    }

    /**
     *  load the selected template document
     */
    fun loadDocument(template: TemplateList.Template, doc: TemplateResponse.Document2) {
        Log.d(TAG, "loadDocument: ")
        file.value = Resource(Resource.Status.REQUESTING)
        viewModelScope.launch {
            val at = DocuSignClient.instance.getAccessToken()
            val tmpl = DocuSignClient.instance.getDocumentFromTemplate(
                at,
                template.id!!,
                doc.id ?: "",
                doc.fileName ?: "",
                getUserCredentials()
            )
            // A null file from the client becomes FAILED with a fixed message.
            tmpl?.let {
                file.value = Resource(it, Resource.Status.COMPLETED)
            } ?: let {
                file.value = Resource(Resource.Status.FAILED, 400, "load document failed")
            }
        }
    }

    /**
     *  get the template detail
     */
    fun loadTemplate(item: TemplateList.Template) {
        Log.d(TAG, "loadTemplate: ")
        // Set before the request starts, so the chosen template is readable while its detail is
        // still loading.
        selectedTemplate = item
        document.value = Resource(Resource.Status.REQUESTING)
        viewModelScope.launch {
            val at = DocuSignClient.instance.getAccessToken()
            val tmpl = DocuSignClient.instance.getTemplate(
                at,
                item.id!!,
                getUserCredentials()
            )
            document.value = Resource(tmpl, Resource.Status.COMPLETED)
        }
    }

    /**
     *  get the template list
     */
    fun retrieveTemplateList(
        offset: Int = 0,
        pageSize: Int = 20, keyword: String = ""
    ) {
        Log.d(TAG, "retrieveTemplateList: currentCategory=$category")
        templateList.value = Resource(Resource.Status.REQUESTING)
        // Cancelling here means only the latest query's coroutine can write to templates and
        // templateList.
        retrieveJob?.let {
            if (it.isActive) it.cancel()
        }
        retrieveJob = viewModelScope.launch {
            val accessToken = DocuSignClient.instance.getAccessToken()
            DocuSignClient.instance.getTemplates(
                category ?: "all",
                accessToken,
                keyword,
                offset,
                pageSize
            )?.let { response ->
                if (response.isSuccessful) {
                    // A first-page request replaces the list rather than appending to it. Because
                    // this runs only on success, a failed first-page request leaves the earlier
                    // results in templates.
                    if (offset == 0) templates.clear()
                    response.body()?.templates?.let { templates.addAll(it) }
                    // Posts a copy, so later page appends to templates do not change a list an
                    // observer already holds.
                    templateList.value =
                        Resource(
                            templates.toList(),
                            Resource.Status.COMPLETED
                        )
                } else {
                    // error scenarios
                    try {
                        response.errorBody()?.let { rb ->
                            val serverError = Gson().fromJson(rb.string(), CopyResponse::class.java)
                            // Expired-refresh-token and inactive-client-token errors get code
                            // 110001 instead of 400, which gives observers a separate case for
                            // lost authorization.
                            if (serverError.responseCode == "RESPONSE_ERROR_CENTRAL_OAUTH2" &&
                                (serverError.errorCode == "ERROR_REFRESH_TOKEN_EXPIRED" ||
                                        serverError.errorCode == "ERROR_CLIENT_TOKEN_INACTIVE")
                            ) {
                                templateList.value =
                                    Resource(Resource.Status.FAILED, 110001, serverError.message)
                            } else {
                                templateList.value =
                                    Resource(Resource.Status.FAILED, 400, serverError.message)
                            }
                        } ?: run {
                            templateList.value = Resource(Resource.Status.FAILED, 400, "")
                        }
                    } catch (e: Exception) {
                        // Failures while reading or parsing the error body are reported as a plain
                        // 400 with an empty message.
                        templateList.value = Resource(Resource.Status.FAILED, 400, "")
                    }

                }
            } ?: run {
                // Reached when getTemplates returns null instead of a response.
                templateList.value = Resource(Resource.Status.FAILED, 400, "")
            }
        }
    }

    /** The next page of templates from offset, named like query. */
    fun fetchTemplates(offset: Int = 0, query: String = "") = retrieveTemplateList(offset, keyword = query)

    /**
     * Without this name, the property's JVM getter would be getUserCredentials(), which has the
     * same signature as the function below and could not be compiled alongside it.
     */
    @get:JvmName("userCredentials")
    val userCredentials: Credentials? get() = getUserCredentials()

    /**
     *  get current user credentials
     */
    fun getUserCredentials(): Credentials? {
        Log.d(TAG, "userCredentials: ")
        // The client stores credentials as a JSON string. Both an absent string and an empty
        // string yield null.
        DocuSignClient.instance.getUserCredentials()
            ?.let { uc ->
                if (!TextUtils.isEmpty(uc)) {
                    return Gson().fromJson(uc, Credentials::class.java)
                }
            }
        return null
    }
}
