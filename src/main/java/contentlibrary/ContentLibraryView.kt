package contentlibrary

import app.model.BinderFile
import app.model.Item
import app.model.Task
import app.model.Transaction

/** The content library screen as its presenter drives it. */
interface ContentLibraryView {
    fun showLoading()
    fun hideLoading()
    /** Hides the progress and shows the list. */
    fun showContent() = hideLoading()
    fun close()
    fun showError(errorCode: Int, errorMessage: String?)
    fun onLoadError(errorCode: Int, errorMessage: String?)
    fun setEntities(result: List<Item>)
    fun onEntitiesLoaded(result: List<Item>, append: Boolean)
    fun onFileItemClick(binderFile: BinderFile)
    fun onTransactionClick(transaction: Transaction)
    fun onTodoOpen(binderTodo: Task)
}
