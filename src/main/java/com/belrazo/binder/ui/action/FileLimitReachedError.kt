/*
 * Reports how many files stayed unattached, exposed as the count.
 */
package com.belrazo.binder.ui.action

data class FileLimitReachedError(val unattachedFilesCount: Int) : FilesNumOverLimitInfo {
    override val count: Int get() = unattachedFilesCount
}
