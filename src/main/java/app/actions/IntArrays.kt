package app.actions

/** True when the filter types are missing or none is set. */
internal fun IntArray?.isNullOrEmpty(): Boolean = this == null || this.isEmpty()
