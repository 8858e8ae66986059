package display

object DisplayNames {
    /** The last segment of a path, or fallback when the path has none. */
    @JvmStatic
    fun getFileName(path: String?, fallback: String?): String =
        path?.substringAfterLast('/')?.takeIf { it.isNotEmpty() } ?: fallback ?: ""
}
