package utils

import android.content.Context
import android.content.Intent
import android.os.Message
import app.util.ResultDispatcher

/** Hands a camera or media-picker result to the caller as a message (see ResultDispatcher). */
object ActivityResultHelper {
    @JvmStatic
    fun handleActivityResult(context: Context, handler: (Message) -> Unit, requestCode: Int, resultCode: Int, data: Intent?) {
        ResultDispatcher.dispatch(context, { msg -> handler(msg) }, requestCode, resultCode, data)
    }
}
