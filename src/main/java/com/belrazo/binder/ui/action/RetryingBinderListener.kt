/*
 * Waits for a binder sync and then runs ActionViewModel.copyFiles with the arguments captured at
 * construction. The binder interactor's connection is released on every path. A failed sync never
 * attempts the copy.
 */
package com.belrazo.binder.ui.action

import app.meet.BinderInteractor
import app.meet.RemoteApi
import app.meet.ResultCallback
import app.model.Attachment
import app.model.BinderFile
import app.model.Room

internal class RetryingBinderListener(
    private val binderInteractor: BinderInteractor,
    private val targetBinder: Room,
    private val copy: Boolean,
    private val files: List<BinderFile>,
    private val destId: String?,
    private val attachment: Attachment?,
    private val destIds: List<String>?,
    private val withSubFiles: Boolean,
    private val withUnsupported: Boolean,
    private val callback: ResultCallback<List<BinderFile>>?
) : RemoteApi.NullSyncListener() {
    override fun onSyncCompleted(result: Boolean) {
        // Disconnect is not called here but passed as the trailing block. On this path the
        // interactor is therefore disconnected only when copyFiles runs that block.
        ActionViewModel.copyFiles(targetBinder, copy, files, destId, attachment, destIds, withSubFiles, withUnsupported, callback) {
            binderInteractor.disconnect()
        }
    }

    /**
     * Sync failure and sync error both go to the callback. With a null callback they are dropped,
     * and both paths disconnect.
     */
    override fun onSyncFailure(errorCode: Int, errorMessage: String) {
        if (callback != null) {
            callback.onError3(errorCode, errorMessage)
        }
        binderInteractor.disconnect()
    }

    override fun onSyncError(errorCode: Int, errorMessage: String) {
        if (callback != null) {
            callback.onError3(errorCode, errorMessage)
        }
        binderInteractor.disconnect()
    }
}
