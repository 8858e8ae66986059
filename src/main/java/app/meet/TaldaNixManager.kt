/*
 * Turns organization registration, workflow template listing and domain availability checks into
 * named ApiRequest calls, sent through the ApiClient from ClientFactory. Each public method wraps
 * the callback-based send in suspendCancellableCoroutine, so the caller suspends until the
 * response callback resumes it. registerOrg hands off to one of three private builders. Each
 * builder adds the shared profile parameters, its own credential and a "domain" header taken from
 * accountDomain, then reports back through onSuccess and onFailure lambdas. A non-success status
 * always reaches the caller as a thrown PortalError carrying the server's error code and message.
 */
package app.meet

import android.text.TextUtils
import app.core.ClientFactory
import app.model.UserBinder
import app.api.ApiClient
import app.protocol.ApiRequest
import app.protocol.ApiResponse
import com.belrazo.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object TaldaNixManager : TaldaNixApi {

    private const val TAG = "TaldaNixManager"

    @JvmField
    var accountDomain: String = "account.talmelor.com"

    // Picks the registration flow by which credential is present; suspends until the server answers.
    override suspend fun registerOrg(
        data: RegistrationInfo,
        emailVerification: EmailVerification?,
        appleJwt: String?,
        googleJwt: String?
    ): RegisterResponse = suspendCancellableCoroutine { continuation ->
        if (emailVerification != null) {
            // Email verification wins whenever it is non-null, so any Apple or Google JWT passed
            // with it is ignored. Every branch uses the same two lambdas: success resumes with the
            // built RegisterResponse, and failure resumes with a PortalError.
            registerWithEmail(data, accountDomain, emailVerification, { continuation.resume(it)}, { code, message -> continuation.resumeWithException(PortalError(code, message))})
        } else if (!TextUtils.isEmpty(appleJwt)) {
            // TextUtils.isEmpty treats null and "" the same way, so an empty Apple JWT falls
            // through to the Google check.
            registerWithAppleJwt(data, accountDomain, appleJwt, { continuation.resume(it)}, { code, message -> continuation.resumeWithException(PortalError(code, message))})
        } else if (!TextUtils.isEmpty(googleJwt)) {
            registerWithGoogleJwt(data, accountDomain, googleJwt, { continuation.resume(it)}, { code, message -> continuation.resumeWithException(PortalError(code, message))})
        } else {
            // With no usable credential, the call fails at once with ERROR_BAD_REQUEST and sends
            // nothing to the server.
            continuation.resumeWithException(
                PortalError(ApiResponse.ERROR_BAD_REQUEST, "No registration credential given"))
        }
    }

    override suspend fun queryTemplateList(templateOrgId: String?, filterGallery: Boolean): List<UserBinder> = suspendCancellableCoroutine { continuation ->
        var req: ApiRequest? = null
        Log.d(TAG, "queryTemplateList: ")
        req = ApiRequest("LIST_WORKFLOW_TEMPLATES")
        req.requestId = UUID.randomUUID().toString()
        // The token is read once and reused for the request and for every UserBinder built below,
        // so each binder carries the same token that authorized the listing.
        val token: String? = SessionManager.getInstance().sessionToken
        req.sessionToken = token
        req.addParam("org_id", templateOrgId)
        // filter_gallery is only added when it is true. Passing false leaves the parameter out of
        // the request instead of sending false.
        if (filterGallery) req.addParam("filter_gallery", true);

        Log.d(TAG, "queryTemplateList, req=" + req)
        ClientFactory.getApiClient().sendRequest(req, ApiClient.ResponseCallback { rsp, reqId ->
            Log.d(TAG, "queryTemplateList, response=" + rsp)
            if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                val list: MutableList<UserBinder> = ArrayList<UserBinder>()
                val rspData = rsp.getData()
                // A successful response with no data resumes with an empty list rather than an
                // error.
                if (rspData != null) {
                    for (e in rspData.getList("workflow_templates")) {
                        val wid = e.getString("id")
                        list.add(UserBinder(token, wid))
                    }
                }
                // The second argument is the onCancellation handler. Passing null makes this the
                // same as a plain resume.
                continuation.resume(list, null)
            } else {
                continuation.resumeWithException(PortalError(rsp.getErrorCode(), rsp.getErrorMessage()))
            }
        })

    }

    /**
     * On success the result is always true. Any non-success status is thrown as PortalError
     * instead of returning false, so callers must catch it to learn that the domain cannot be
     * used. Unlike the template listing, no session token is attached.
     */
    suspend fun checkDomainAvailability(portalDomain: String?): Boolean = suspendCancellableCoroutine { continuation ->
        var req: ApiRequest? = null
        req = ApiRequest("CHECK_DOMAIN_AVAILABLITY")
        req.requestId = UUID.randomUUID().toString()
        req.addParam("org_domain", portalDomain)
        req.addHeader("domain", accountDomain)
        ClientFactory.getApiClient().sendRequest(req, ApiClient.ResponseCallback { rsp, reqId ->
            if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                continuation.resume(true)
            } else {
                continuation.resumeWithException(PortalError(rsp.getErrorCode(), rsp.getErrorMessage()))
            }
        })
    }

    private fun registerWithAppleJwt(data: RegistrationInfo, domain: String, appleJwt: String?,
                                     onSuccess: (RegisterResponse) -> Unit, onFailure: (Int, String?) -> Unit) {
        Log.d(TAG, "registerWithAppleJwt: ")
        var req: ApiRequest? = null
        req = ApiRequest("REGISTER_ORG_WITH_APPLE_JWT")
        req.requestId = UUID.randomUUID().toString()
        req.addParam("first_name", data.firstName)
        req.addParam("last_name", data.lastName)
        req.addParam("full_name", data.fullName)
        req.addParam("org_name", data.orgName)
        req.addParam("apple_jwt", appleJwt)
        req.addParam("org_domain", data.orgDomain)
        req.addHeader("domain", domain)
        Log.d(TAG, "registerWithAppleJwt: req=" + req)
        ClientFactory.getApiClient().sendRequest(req, ApiClient.ResponseCallback { rsp, reqId ->
            Log.d(TAG, "registerWithAppleJwt: response=" + rsp)
            if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                val rspData = rsp.getData()
                // Each field is read through a safe call. If the response has no data, the
                // RegisterResponse holds three nulls and is still passed to onSuccess. The labeled
                // return keeps onFailure below from running as well.
                onSuccess(RegisterResponse(rspData?.getString("user_id"), rspData?.getString("org_id"), rspData?.getString("access_token")))
                return@ResponseCallback
            }
            onFailure(rsp.getErrorCode(), rsp.getErrorMessage())
        })
    }

    private fun registerWithEmail(data: RegistrationInfo, domain: String, emailVerification: EmailVerification?,
                                  onSuccess: (RegisterResponse) -> Unit, onFailure: (Int, String?) -> Unit) {
        Log.d(TAG, "registerWithEmail: ")
        var req: ApiRequest? = null
        req = ApiRequest("REGISTER_ORG_WITH_VERIFICATION_CODE")
        req.requestId = UUID.randomUUID().toString()
        req.addParam("verification_code_type", "email")
        // The safe calls would send null values here. registerOrg only calls this method when
        // emailVerification is non-null.
        req.addParam("verification_code", emailVerification?.verificationCode)
        req.addParam("email", emailVerification?.email)
        req.addParam("first_name", data.firstName)
        req.addParam("last_name", data.lastName)
        req.addParam("full_name", data.fullName)
        req.addParam("org_name", data.orgName)
        req.addParam("org_domain", data.orgDomain)

        req.addHeader("domain", domain)

        // The success mapping matches the two JWT flows: user_id, org_id and access_token become a
        // RegisterResponse.
        ClientFactory.getApiClient().sendRequest(req, ApiClient.ResponseCallback { rsp, reqId ->
            if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                val rspData = rsp.getData()
                onSuccess(RegisterResponse(rspData?.getString("user_id"), rspData?.getString("org_id"), rspData?.getString("access_token")))
            } else {
                onFailure(rsp.getErrorCode(), rsp.getErrorMessage())
            }
        })
    }

    private fun registerWithGoogleJwt(data: RegistrationInfo, domain: String, googleJwt: String?,
                                      onSuccess: (RegisterResponse) -> Unit, onFailure: (Int, String?) -> Unit) {
        Log.d(TAG, "registerWithGoogleJwt: ")
        // This builds the same request as the Apple flow, differing only in the request name and
        // the google_jwt parameter key.
        val req = ApiRequest("REGISTER_ORG_WITH_GOOGLE_JWT")
        req.requestId = UUID.randomUUID().toString()
        req.addParam("first_name", data.firstName)
        req.addParam("last_name", data.lastName)
        req.addParam("full_name", data.fullName)
        req.addParam("org_name", data.orgName)
        req.addParam("google_jwt", googleJwt)
        req.addParam("org_domain", data.orgDomain)
        req.addHeader("domain", domain)
        Log.d(TAG, "registerWithGoogleJwt: req=" + req)
        ClientFactory.getApiClient().sendRequest(req, ApiClient.ResponseCallback { rsp, reqId ->
            Log.d(TAG, "registerWithGoogleJwt: response=" + rsp)
            if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                val rspData = rsp.getData()
                onSuccess(RegisterResponse(rspData?.getString("user_id"), rspData?.getString("org_id"), rspData?.getString("access_token")))
            } else {
                onFailure(rsp.getErrorCode(), rsp.getErrorMessage())
            }
        })
    }
}
