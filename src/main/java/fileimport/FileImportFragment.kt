package fileimport

import android.os.Bundle
import androidx.fragment.app.Fragment

/** The panel for adding content to a binder (REQUEST_FROM tells whose list asked for it). */
class FileImportFragment : Fragment() {
    /** Told when the panel closes. */
    fun interface ParentCallback {
        fun onImportClosed()
    }

    private var callback: ParentCallback? = null

    fun setCallback(callback: ParentCallback?) {
        this.callback = callback
    }

    fun close() {
        callback?.onImportClosed()
    }

    companion object {
        @JvmStatic
        fun newInstance(callback: ParentCallback?, binderId: String?, pickFolder: Boolean, args: Bundle?): FileImportFragment =
            FileImportFragment().also {
                it.arguments = Bundle(args ?: Bundle()).apply {
                    putString("binder_id", binderId)
                    putBoolean("pick_folder", pickFolder)
                }
                it.callback = callback
            }
    }
}
