package com.belrazo.util

/** removeIf on any API level: removes the elements matching predicate, true when one was removed. */
fun <T> MutableCollection<T>.removeIfCompatible(predicate: (T) -> Boolean): Boolean {
    var removed = false
    val it = iterator()
    while (it.hasNext()) {
        if (predicate(it.next())) {
            it.remove()
            removed = true
        }
    }
    return removed
}
