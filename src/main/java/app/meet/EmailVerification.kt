package app.meet

/** An email address and the code sent to it, proving the address for a registration. */
data class EmailVerification(val email: String?, val verificationCode: String?)
