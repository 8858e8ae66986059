package contentlibrary

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import app.model.Room
import com.belrazo.binder.ui.vo.BinderObjectVO

/**
 * One folder (a room) of the content library, opened from the library list: the same list and
 * row actions, filled with that room's files, e-sign documents, action and to-do templates.
 */
class ContentLibraryFileListFragment : ContentLibraryListFragment() {

    private fun folder(): Room? {
        val args: Bundle = arguments ?: return null
        val param: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
            args.getParcelable("BinderObjectVO", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable("BinderObjectVO")
        }
        return (org.parceler.Parcels.unwrap(param) as BinderObjectVO?)?.toBinderObject()
    }

    /** Loads the folder's own content instead of the library's list of folders. */
    override fun initAdapter() {
        val room = folder()
        presenter = object : ContentLibraryPresenter2() {
            override fun reload() {
                if (room != null) loadDefaultBinderFiles(room) else super.reload()
            }
        }
        presenter.initialize(room)
        showGroupItem = false
    }

    /** The folder's name heads the list. */
    override fun updateNavigation() {
        super.updateNavigation()
        arguments?.getString("title")?.let { toolbar.title = it }
    }
}
