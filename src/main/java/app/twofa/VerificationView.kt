package app.twofa

/**
 * Interface of hosting Activity for Verification Code.
 */
interface VerificationView {
    /**
     * codeSent is true after a completed request. verifyByEmail tells email delivery from SMS.
     */
    fun showCodeSent(codeSent: Boolean, verifyByEmail: Boolean)
}
