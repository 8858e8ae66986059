/*
 * Carries a numeric error code together with an optional message.
 */
package app.flow

data class APIError(val code: Int, val message: String?)
