/*
 * Turns a sub-file listing into a unique name by passing
 * ItemUtils.makeUniqueNameFrom(originalName, subFiles) to the wrapped callback. On error it logs
 * and still reports success with null, so the wrapped callback never receives onError3 from here.
 */
package com.belrazo.binder.ui.action

import app.meet.ResultCallback
import app.model.BinderFile
import app.util.ItemUtils
import com.belrazo.util.Log

internal class SubFilesCallback(
    private val callback: ResultCallback<String?>,
    private val originalName: String
) : ResultCallback<List<BinderFile>> {
    companion object {
        private const val TAG = "ActionViewModel"
    }

    override fun onSuccess(subFiles: List<BinderFile>) {
        callback.onSuccess(ItemUtils.makeUniqueNameFrom(originalName, subFiles))
    }

    override fun onError3(errorCode: Int, message: String) {
        Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
        callback.onSuccess(null)
    }
}
