package share

import android.app.Activity
import app.model.Attachment2
import app.model.BinderEntity

/**
 * Fetches an attachment's PDF (with its annotations when asked) and hands it to the share sheet;
 * the listener hears whether it got there.
 */
class ShareAsPdfTask(
    private val activity: Activity,
    private val attachment: Attachment2,
    private val withAnnotations: Boolean,
    private val listener: ShareListener?
) {
    fun execute(param: Any?) {
        val callback = object : BinderEntity.DownloadCallback {
            override fun onComplete(id: String?, path: String?) {
                activity.runOnUiThread {
                    val shared = !path.isNullOrEmpty() && !activity.isFinishing &&
                        ExportedFiles.share(activity, path, attachment.name.ifEmpty { "form" })
                    listener?.onShareStateChanged(shared)
                }
            }
        }
        if (withAnnotations) attachment.uploadResourceWithAnnotation(callback) else attachment.uploadContent(callback)
    }
}
