/*
 * Names four alert kinds: large file, its dismissal, two content refusals.
 */
package com.belrazo.binder.ui.action

enum class AlertType {
    LARGE_FILE_ALERT,
    DISMISS_LARGE_FILE_ALERT,
    CONTENT_LENGTH_NOT_ALLOWED,
    CONTENT_TYPE_NOT_ALLOWED
}
