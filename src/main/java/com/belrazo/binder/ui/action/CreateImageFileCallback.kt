/*
 * Handles the result of creating an image file. On success it stores the created file under the
 * FileInfo's uuid, pushes that FileInfo to fileUpdatedEvents and passes the file to
 * onFileAttached. On failure it reports a FileError for the same FileInfo.
 */
package com.belrazo.binder.ui.action

import app.flow2.FileInfo
import app.meet.ResultCallback
import app.model.BinderFile
import com.belrazo.util.Log

/**
 * @see ActionViewModel.createImageFile
 */
internal class CreateImageFileCallback(
    private val viewModel: ActionViewModel<*>,
    private val fileInfo: FileInfo
) : ResultCallback<BinderFile> {
    companion object {
        private const val TAG = "ActionViewModel"
    }

    override fun onSuccess(item: BinderFile) {
        Log.d(TAG, "createImageFile() onCompleted")
        viewModel.uploadedFiles[fileInfo.uuid] = item
        viewModel.fileUpdatedEvents.value = fileInfo // notify ui to update file
        viewModel.onFileAttached(item)
    }

    override fun onError3(errorCode: Int, message: String) {
        Log.e(TAG, "createImageFile() onError, errorCode={}, message={}", errorCode, message)
        viewModel.notifyFileError(fileInfo, FileError(errorCode, message))
    }
}
