package app.meet

/**
 * A request to the portal (create, register, copy templates, build a workspace ...) that the
 * server refused, with its error code and message, thrown out of a suspended call.
 */
class PortalError(val errorCode: Int, message: String?) : Exception(message) {
    /** The error code, under the name the portal screens read. */
    val code: Int get() = errorCode
}
