/*
 * Result callback for deleting a binder that only logs the outcome, success or the error code and
 * message, and starts no further work.
 */
package com.belrazo.binder.ui.action

import app.meet.ResultCallback
import com.belrazo.util.Log

/**
 * Callback after finish delete binder
 *
 */
class DeleteBinderCallback : ResultCallback<Void> {
    override fun onSuccess(v: Void?) {
        Log.d("ActionViewModel", "deleteBinder: success")
    }

    override fun onError3(errorCode: Int, message: String?) {
        Log.d("ActionViewModel", "deleteBinder: errorCode=$errorCode, message=$message")
    }
}
