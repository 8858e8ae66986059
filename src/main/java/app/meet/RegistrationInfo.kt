package app.meet

/** What a new portal is registered with: its owner's names, and the org's name and domain. */
data class RegistrationInfo(
    val firstName: String?,
    val lastName: String?,
    val fullName: String?,
    val orgName: String?,
    val orgDomain: String?
) {
    /** The portal's referral code: its domain, which the new owner's first sign-in goes to. */
    var referralCode: String? = orgDomain
}
