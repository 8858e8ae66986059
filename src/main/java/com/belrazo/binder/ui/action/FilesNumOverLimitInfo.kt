package com.belrazo.binder.ui.action

/** Tells the user how many picked files were left out because of the attachment limit. */
interface FilesNumOverLimitInfo {
    val count: Int
}
