/*
 * Lets the host activity learn which email or phone received a code.
 */
package app.accountdelete

interface VerificationCallback {
    fun onVerificationCodeSent(email: String?, phoneNumber: String?)
}
