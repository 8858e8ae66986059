/*
 * Forwards an upload result to the view model, together with the FileInfo it was created for and
 * the optional caller callback. Success passes the returned BinderFile to handleUploadSuccess, and
 * an error is wrapped in a MessageException for handleUploadError.
 */
package com.belrazo.binder.ui.action

import app.meet.ResultCallback
import app.model.BinderFile
import app.flow2.FileInfo
import com.belrazo.util.Log

class UploadMxFileCallback(
    private val viewModel: ActionViewModel<*>,
    private val fileInfo: FileInfo,
    private val callback: ResultCallback<BinderFile>?
) : ResultCallback<BinderFile> {
    override fun onSuccess(f: BinderFile) {
        Log.d("ActionViewModel", "uploadResourceFile onCompleted")
        viewModel.handleUploadSuccess(fileInfo, f, callback)
    }

    override fun onError3(errorCode: Int, message: String) {
        Log.e("ActionViewModel", "uploadMXFile() onError, errorCode=$errorCode, message=$message")
        viewModel.handleUploadError(fileInfo, MessageException(errorCode, message), callback)
    }
}
