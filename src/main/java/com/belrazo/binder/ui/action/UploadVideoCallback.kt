/*
 * Completes a video upload for the FileInfo held in a Ref.ObjectRef, which is read when the result
 * arrives. Both outcomes first dismiss the large-file alert. Success then stores the BinderFile
 * under that file's uuid before emitting fileUpdatedEvents and calling onFileAttached. An error
 * goes to handleUploadError as an UploadException, with no caller callback.
 */
package com.belrazo.binder.ui.action

import app.meet.ResultCallback
import app.model.BinderFile
import app.flow2.FileInfo
import com.belrazo.util.Log
import kotlin.jvm.internal.Ref

class UploadVideoCallback(
    private val viewModel: ActionViewModel<*>,
    private val fileRef: Ref.ObjectRef<FileInfo>
) : ResultCallback<BinderFile> {
    override fun onSuccess(f: BinderFile?) {
        viewModel.alertEvents.value = AlertType.DISMISS_LARGE_FILE_ALERT
        viewModel.uploadedFiles[fileRef.element.uuid] = f!!
        viewModel.fileUpdatedEvents.value = fileRef.element
        viewModel.onFileAttached(f)
    }

    override fun onError3(errorCode: Int, message: String) {
        Log.e("ActionViewModel", "uploadVideo(), errorCode=$errorCode, message=$message")
        viewModel.alertEvents.value = AlertType.DISMISS_LARGE_FILE_ALERT
        viewModel.handleUploadError(fileRef.element, UploadException(errorCode, message))
    }
}
