package com.belrazo.binder.ui.action

import app.flow2.FileInfo

/**
 * Notified when the user removes an attached file from the list.
 */
interface ActionFileListener {
    fun onFileRemove(data: FileInfo)

    /** A tap on an attached file: opens it once uploaded. */
    fun onFileClick(fileInfo: FileInfo)
}
