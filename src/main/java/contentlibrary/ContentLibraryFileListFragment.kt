package contentlibrary

import android.os.Parcelable
import com.belrazo.binder.ui.vo.BinderObjectVO

/**
 * The content library list of one library binder (a folder opened from the list): the binder
 * passed as the "BinderObjectVO" argument is the one listed.
 */
class ContentLibraryFileListFragment : ContentLibraryListFragment() {
    override fun initAdapter() {
        presenter = ContentLibraryPresenter2()
        val param = arguments?.getParcelable<Parcelable?>("BinderObjectVO")
        val vo = param?.let { org.parceler.Parcels.unwrap<BinderObjectVO>(it) }
        presenter.initialize(vo?.toBinderObject())
    }
}
