/*
 * Ties one FileInfo and an optional caller callback to a resource-file upload result. It hands the
 * returned BinderFile to handleUploadSuccess, or wraps the error code and message in a
 * MessageException for handleUploadError.
 */
package com.belrazo.binder.ui.action

import app.meet.ResultCallback
import app.model.BinderFile
import app.flow2.FileInfo
import com.belrazo.util.Log

class UploadResourceFileCallback(
    private val viewModel: ActionViewModel<*>,
    private val fileInfo: FileInfo,
    private val callback: ResultCallback<BinderFile>?
) : ResultCallback<BinderFile> {
    override fun onSuccess(f: BinderFile) {
        Log.d("ActionViewModel", "uploadResourceFile onCompleted")
        viewModel.handleUploadSuccess(fileInfo, f, callback)
    }

    override fun onError3(errorCode: Int, message: String) {
        Log.e(
            "ActionViewModel",
            "uploadResourceFile() onError, errorCode={}, message={}",
            errorCode,
            message
        )
        viewModel.handleUploadError(fileInfo, MessageException(errorCode, message), callback)
    }
}
