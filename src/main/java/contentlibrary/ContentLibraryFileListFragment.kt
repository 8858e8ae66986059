package contentlibrary

import android.os.Parcelable
import app.config.FeatureFlags
import app.meet.ResultCallback
import app.model.Room
import com.belrazo.binder.ui.vo.BinderObjectVO

/**
 * The content library list of one library binder (a folder opened from the list): the binder
 * passed as the "BinderObjectVO" argument is the one listed - its library sub-boards (those whose
 * parent it is), then its own content (files, actions, to-dos) through the presenter's loaders.
 */
class ContentLibraryFileListFragment : ContentLibraryListFragment() {
    override fun initAdapter() {
        val param = arguments?.getParcelable<Parcelable?>("BinderObjectVO")
        val vo = param?.let { org.parceler.Parcels.unwrap<BinderObjectVO>(it) }
        val board = vo?.toBinderObject()
        presenter = object : ContentLibraryPresenter2() {
            override fun loadBinders() {
                if (board == null) return super.loadBinders()
                binderListLoader?.listItems(orgId, board.binderId, isFileSupported(), hasExtraTypes(),
                    FeatureFlags.isBinderListSupported(), object : ResultCallback<MutableList<Room>> {
                        override fun onSuccess(found: MutableList<Room>?) {
                            binders.clear()
                            found?.let { binders.addAll(it) }
                            loadDefaultBinderFiles(board)
                        }
                    })
            }
        }
        presenter.initialize(board)
    }
}
