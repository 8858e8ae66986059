package we

/** A JSON reply to a document download: the local path of the document, or an error. */
data class DocumentResponse(
    val code: String? = null,
    val error: String? = null,
    val message: String? = null,
    val data: Data? = null
) {
    data class Data(val path: String? = null) {
        /** The downloaded document's local path. */
        val url: String? get() = path
    }
}
