package app.meet

import app.model.UserBinder

/** Creating a portal: registering its org with one credential, and the workspace templates to start from. */
interface TaldaNixApi {
    suspend fun registerOrg(
        data: RegistrationInfo,
        emailVerification: EmailVerification?,
        appleJwt: String?,
        googleJwt: String?
    ): RegisterResponse

    suspend fun register(
        data: RegistrationInfo,
        emailVerification: EmailVerification? = null,
        appleJwt: String? = null,
        googleJwt: String? = null
    ): RegisterResponse = registerOrg(data, emailVerification, appleJwt, googleJwt)

    suspend fun queryTemplateList(templateOrgId: String?, filterGallery: Boolean): List<UserBinder>
}
