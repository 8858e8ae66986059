package validation

fun interface ValidationCallback {
    fun onResult(valid: Boolean)
}
