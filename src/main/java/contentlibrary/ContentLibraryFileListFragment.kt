package contentlibrary

import android.os.Parcelable
import app.model.Room
import com.belrazo.binder.ui.vo.BinderObjectVO
import org.parceler.Parcels

/**
 * The content library list of one library binder (a folder opened from the list): the binder
 * passed as the "BinderObjectVO" argument is the one listed. Its presenter loads that binder's
 * files, actions and to-dos (loadDefaultBinderFiles) where the library's presenter lists binders.
 */
class ContentLibraryFileListFragment : ContentLibraryListFragment() {
    override fun initAdapter() {
        val param = arguments?.getParcelable<Parcelable?>("BinderObjectVO")
        val vo = param?.let { Parcels.unwrap<BinderObjectVO>(it) }
        val board: Room? = vo?.toBinderObject()
        presenter = object : ContentLibraryPresenter2() {
            override fun loadBinders() {
                if (board == null) {
                    super.loadBinders()
                    return
                }
                // the board's actions are read through the object loader, bound to it first (as
                // the library's own default board is, subscribeBinder)
                objectLoader?.fetchDetails(board.binderId, null)
                loadDefaultBinderFiles(board)
            }
        }
        presenter.initialize(board)
    }

    // The folder's title, which openBinderFolder passes as "title", in place of the library's title
    // the toolbar carries.
    override fun updateNavigation() {
        super.updateNavigation()
        arguments?.getString("title")?.let { toolbar.title = it }
    }
}
