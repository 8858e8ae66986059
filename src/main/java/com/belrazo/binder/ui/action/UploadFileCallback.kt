/*
 * Result callback for a file upload that only logs success or the error code and message; the
 * returned file is not used.
 */
package com.belrazo.binder.ui.action

import app.meet.ResultCallback
import app.model.BinderFile
import com.belrazo.util.Log

class UploadFileCallback : ResultCallback<BinderFile> {
    override fun onSuccess(f: BinderFile?) {
        Log.d("ActionViewModel", "uploadFile: success")
    }

    override fun onError3(errorCode: Int, message: String) {
        Log.e("ActionViewModel", "uploadFile: errorCode=$errorCode, message=$message")
    }
}
