package contentlibrary

import app.model.BinderFile
import app.model.Room
import app.model.Task
import app.model.Transaction

/** What ContentLibraryListFragment asks of its presenter (ContentLibraryPresenter2). */
interface ContentLibraryPresenter {
    fun initialize(room: Room?)
    fun setSharedGroupId(orgId: String)
    fun setStepMode(enabled: Boolean)
    fun attachView(view: ContentLibraryView?)
    fun detachView()
    fun release()
    fun reload()
    fun setFileEnabled(enabled: Boolean)
    fun setSignFileEnabled(enabled: Boolean)
    fun setSupportTransaction(enabled: Boolean)
    fun setTodoEnabled(enabled: Boolean)
    fun setActionFilter(type: Int)
    fun search(keyword: String, loadMore: Boolean)
    fun editFile(binderFile: BinderFile)
    fun openTransaction(binderTransaction: Transaction)
    fun openTodo(binderTodo: Task)
}
