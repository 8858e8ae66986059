/*
 * Carries the numeric error code and message from failed workspace service callbacks.
 */
package app.workspace

data class WorkspaceException (
    val code: Int,
    override val message: String?
) : Exception() {
    override fun toString(): String {
        return "WorkspaceException(code=$code, message=$message)"
    }
}
