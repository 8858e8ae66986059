package contentlibrary

import com.belrazo.util.Log
import app.config.FeatureFlags
import app.core.AppContext
import event.BusEvent
import app.meet.BinderApi
import app.meet.BinderFileManager
import app.meet.BinderInteractor
import app.meet.BinderTodoListInteractor
import app.meet.ChatService
import app.meet.ItemService2
import app.meet.RemoteApi
import app.meet.ResultCallback
import app.meet.SearchClient
import app.meet.TodoListInteractor
import app.meet.UserBinderInteractorImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.model.Item
import app.model.BinderFile
import app.model.BinderMember
import app.model.Document2
import app.model.Group2
import app.model.Room
import app.model.Task
import app.model.TodoListItem
import app.model.Transaction
import app.util.BinderUtil
import java.util.ArrayList
import java.util.UUID

/**
 * Subclasses may override loadBinders and read objectLoader, binderListLoader, binders and orgId,
 * whose setters stay private.
 */
open class ContentLibraryPresenter2 : ContentLibraryPresenter {
    /** support flag  */
    private var supportFlags = 0
    /**
     * Every result reaches the view through a safe call, so callbacks that arrive after detachView
     * are dropped.
     */
    private var view: ContentLibraryView? = null
    /**
     * Serves the default room: sendRequest points it at that room, then it lists files and pending
     * signed documents.
     */
    private var defaultFileLoader: ChatService? = null
    /**
     * Replaced on every loadFileDetail call, with the previous instance closed first.
     */
    private var signatureLoader: ChatService? = null
    private var transactionLoader: TodoListInteractor? = null
    /**
     * Connection to the default room; subscribeBinder adds its listener and starts the fetch.
     */
    protected var objectLoader: RemoteApi? = null
        private set
    /**
     * Connection to a room other than the default one, opened by openBinderObject; only the latest
     * one is kept.
     */
    private var pendingObjectLoader: RemoteApi? = null
    /**
     * Cancelled before each new load, so an older load cannot add items to lists that were just
     * cleared.
     */
    private var loadJob: Job? = null
    /**
     * Holds only the non-default rooms; the default room is shown through its contents instead.
     */
    protected val binders: MutableList<Room> = ArrayList()
    /**
     * These three lists are refilled by loadDefaultBinderFiles and merged by publishAll.
     */
    private val files: MutableList<BinderFile> = ArrayList()
    private val transactions: MutableList<Transaction> = ArrayList()
    private val todos: MutableList<Task> = ArrayList()
    /**
     * Set by setStepMode; it bypasses the group settings in the item filters, but never the
     * support flag bits.
     */
    private var canManage = false
    protected var binderListLoader: BinderApi? = null
        private set
    /**
     * Set in initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var groupObject: Group2
    private var searchService: ItemService2? = null
    /**
     * Reused across load-more pages; only a fresh search replaces it.
     */
    private var searchRequest: ItemService2.SearchCriteria? = null
    /**
     * Advances by the count each page reports, not by the number of items that pass the filters.
     */
    private var searchOffset = 0
    /**
     * Identifies the running search so that a fresh search can cancel it.
     */
    private var searchId: String? = null
    /**
     * Set in onBinderReady; the open methods compare an item's object id with it to decide whether
     * that room is already connected.
     */
    private var currentBinderId: String = ""
    protected var orgId: String = ""
        private set

    /**
     * Creates every loader and the group object, so it has to run before attachView; otherwise
     * loadBinders finds no loader and only shows loading.
     */
    override fun initialize(room: Room?) {
        binderListLoader = UserBinderInteractorImpl()
        objectLoader = BinderInteractor()
        defaultFileLoader = BinderFileManager()
        transactionLoader = BinderTodoListInteractor()
        searchService = SearchClient()
        groupObject = AppContext.getInstance().groupManager.groupObject
        // Paired with the unregister in release; registering the same subscriber twice makes
        // EventBus throw.
        EventBus.getDefault().register(this)
    }

    /**
     * Requests the rooms for orgId and passes flags for file support, extra item types and the
     * list feature. Success goes to setBinders, and failure goes to the view.
     */
    open fun loadBinders() {
        view?.showLoading()
        binderListLoader?.listItems(
            orgId, null,
            isFileSupported(), hasExtraTypes(), FeatureFlags.isBinderListSupported(),
            object : ResultCallback<MutableList<Room>> {
                override fun onSuccess(binders: MutableList<Room>?) {
                    setBinders(binders)
                }

                override fun onError3(errorCode: Int, errorMessage: String?) {
                    view?.onLoadError(errorCode, errorMessage)
                }
            })
    }

    override fun setSharedGroupId(orgId: String) {
        this.orgId = orgId
    }


    override fun setStepMode(enabled: Boolean) {
        canManage = enabled
    }

    /**
     * Attaching reloads immediately, so the flag setters must be called first for the initial load
     * to use them.
     */
    override fun attachView(view: ContentLibraryView?) {
        this.view = view
        reload()
    }

    /**
     * Running loads keep going; their results are simply not shown.
     */
    override fun detachView() {
        view = null
    }

    /**
     * Each loader is closed only if it was created, then the EventBus subscription is removed.
     */
    override fun release() {
        if (binderListLoader != null) {
            binderListLoader!!.disconnect()
        }
        if (defaultFileLoader != null) {
            defaultFileLoader!!.close()
        }
        if (transactionLoader != null) {
            transactionLoader!!.release()
        }
        if (objectLoader != null) {
            objectLoader!!.disconnect()
        }
        if (searchService != null) {
            searchService!!.cancelAll()
        }
        if (pendingObjectLoader != null) {
            pendingObjectLoader!!.disconnect()
        }
        if (signatureLoader != null) {
            signatureLoader!!.close()
        }
        EventBus.getDefault().unregister(this)
    }

    override fun reload() {
        loadBinders()
    }

    /**
     * These setters only add bits: passing false leaves a bit that was set earlier unchanged.
     */
    override fun setFileEnabled(enabled: Boolean) {
        if (enabled) {
            supportFlags = supportFlags or SUPPORT_FILE
        }
    }

    override fun setSignFileEnabled(enabled: Boolean) {
        if (enabled) {
            supportFlags = supportFlags or SUPPORT_SIGNATURE
        }
    }

    override fun setSupportTransaction(enabled: Boolean) {
        if (enabled) {
            supportFlags = supportFlags or SUPPORT_APPROVAL or SUPPORT_ACKNOWLEDGEMENT or SUPPORT_FILE_REQUEST or SUPPORT_FORM or SUPPORT_MEET or SUPPORT_TODO_TRANSACTION or SUPPORT_JUMIO
        }
    }

    override fun setTodoEnabled(enabled: Boolean) {
        Log.d(TAG, "setTodoEnabled: enable=" + enabled)
        if (enabled) {
            supportFlags = supportFlags or SUPPORT_TODO
        }
    }

    override fun setActionFilter(type: Int) {
        Log.d(TAG, "setSupportType: type=" + type)
        supportFlags = type
    }

    /**
     * A fresh search resets the offset, cancels the previous search by id and builds new criteria
     * with a new id. A load-more keeps the criteria and continues from searchOffset.
     */
    override fun search(keyword: String, loadMore: Boolean) {
        Log.d(TAG, "search: keyword=$keyword, loadMore=$loadMore")
        if (!loadMore) {
            searchOffset = 0
            if (searchId != null) {
                searchService?.cancelSearch(searchId!!)
            }
            searchId = UUID.randomUUID().toString()
            searchRequest = ItemService2.SearchCriteria(searchId!!)
                .setTypes(getDefaultTransactionTypeFilter())
                .setIncludeAll(true)
            view?.showLoading()
        }
        // The request is null here only on a load-more before any fresh search; the criteria then
        // reuse the current searchId.
        if (searchRequest == null) {
            searchRequest = ItemService2.SearchCriteria(searchId!!)
                .setTypes(getDefaultTransactionTypeFilter())
                .setIncludeAll(true)
        }
        searchRequest!!.setKeyword(keyword).setOffset(searchOffset)
        // The first page asks for 60 items and each later page for 40.
        searchRequest!!.setPageSize(if (loadMore) 40 else 60)
        searchService?.search(searchRequest, object : ResultCallback<ItemService2.SearchResult> {
            override fun onSuccess(response: ItemService2.SearchResult?) {
                response?.let {
                    // Example: at offset 0 a page reports count 60 but holds no items, so the
                    // offset becomes 60 and the next 40 are fetched as a load-more. Paging repeats
                    // until a page has items or reports count 0.
                    searchOffset += it.count()
                    // the page had no items to show, so fetch the next one
                    if (it.items().isEmpty() && it.count() != 0) {
                        search(keyword, true)
                    } else {
                        // An empty page that reports count 0 still reaches here, so the view
                        // receives an empty list and stops waiting.
                        handleSearchResults(it.items(), loadMore)
                    }
                }
            }

            override fun onError3(errorCode: Int, errorMessage: String?) {
                view?.showError(errorCode, errorMessage)
            }
        })
    }

    /**
     * Splits rooms by isDefault and keeps only the normal ones. If a default room exists,
     * publishing waits until its contents are loaded; otherwise the list is published right away.
     */
    fun setBinders(binders: List<Room>?) {
        this.binders.clear()
        val defaultBinders = binders?.filter { obj: Room -> obj.isDefault }
        val normalBinders = binders?.filter { obj: Room -> !obj.isDefault }
        this.binders.addAll(normalBinders as List<Room>)
        if (!defaultBinders.isNullOrEmpty()) {
            // When several rooms are marked default, only the last one is opened.
            subscribeBinder(defaultBinders.last())
        } else {
            publishAll()
        }
    }

    /**
     * Turns the callback into a suspend call; on error it shows the error and resumes with null,
     * so the caller skips this source and moves on. If the loader is null, the coroutine stays
     * suspended until loadJob is cancelled.
     */
    private suspend fun fetchTransactionsSuspend(): List<Transaction>? {
        return suspendCancellableCoroutine { cont ->
            objectLoader?.fetchRecentItems(
                object : ResultCallback<MutableList<Transaction>> {
                    override fun onSuccess(response: MutableList<Transaction>) {
                        cont.resume(response, null)
                    }

                    override fun onError3(errorCode: Int, errorMessage: String) {
                        view?.showError(errorCode, errorMessage)
                        cont.resume(null, null)
                    }
                })
        }
    }

    private suspend fun fetchTodosSuspend(): List<TodoListItem>? {
        return suspendCancellableCoroutine { cont ->
            transactionLoader?.subscribe5(object : ResultCallback<MutableList<TodoListItem>> {
                override fun onSuccess(todos: MutableList<TodoListItem>?) {
                    cont.resume(todos, null)
                }

                override fun onError3(errorCode: Int, errorMessage: String?) {
                    view?.showError(errorCode, errorMessage)
                    cont.resume(null, null)
                }
            })
        }
    }

    /**
     * Pending signed documents are returned as BinderFile, so they join the same files list.
     */
    private suspend fun fetchSignedFilesSuspend(): List<BinderFile>? {
        return suspendCancellableCoroutine { cont ->
            defaultFileLoader?.listPending(object : ResultCallback<MutableList<Document2>> {
                override fun onSuccess(response: MutableList<Document2>) {
                    cont.resume(response, null)
                }

                override fun onError3(errorCode: Int, errorMessage: String) {
                    view?.showError(errorCode, errorMessage)
                    cont.resume(null, null)
                }
            })
        }
    }

    /**
     * Listens on the default room's connection; onBinderReady can fire both on connect and on
     * completed state, and a second call cancels the first load through loadJob.
     */
    private fun subscribeBinder(binder: Room) {
        objectLoader?.addListener(object : RemoteApi.SyncListener {
            override fun onSync() {
            }

            override fun onHeartbeat() {
            }

            override fun onConnected() {
                onBinderReady(binder.binderId)
            }

            override fun onDisconnected() {
            }

            override fun onStateChanged(completed: Boolean) {
                if (completed) {
                    onBinderReady(binder.binderId)
                }
            }

            override fun onMemberJoined(
                member: BinderMember?,
                createdTime: Long
            ) {
            }

            override fun onMembersAdded2(members: List<BinderMember>?) {
            }

            override fun onMemberUpdated(member: RemoteApi.Member?) {
            }

            override fun onMembersRemoved2(ids: List<BinderMember>?) {
            }

            override fun onMembersLoaded(members: List<BinderMember>?) {
            }

            override fun onCount(memberCount: Int) {
            }

            override fun onError2(errorCode: Int, error: String?) {
            }

            // Status and warning codes are both shown to the user as errors.
            override fun onStatus(rcode: Int, msg: String?) {
                view?.showError(rcode, msg)
            }

            override fun onWarningCode(rcode: Int, msg: String?) {
                view?.showError(rcode, msg)
            }

            override fun onReset() {
            }

            override fun onPause() {
            }

            override fun onResume() {

            }
        })
        // Starts the connection; the listener above receives the results.
        objectLoader?.fetchDetails(binder.binderId, null)
    }

    /**
     * A Room carrying only the id is enough for the loaders to target it.
     */
    private fun onBinderReady(binderId: String) {
        val binder = Room()
        binder.binderId = binderId
        currentBinderId = binderId
        loadDefaultBinderFiles(binder)
    }

    fun publishAll() {
        val datas: MutableList<Item> = ArrayList()
        datas.addAll(binders)
        datas.addAll(files)
        datas.addAll(transactions)
        datas.addAll(todos)
        view?.hideLoading()
        view?.setEntities(datas)
    }

    fun isFileSupported(): Boolean {
        return supportFlags and SUPPORT_FILE != 0
    }

    /**
     * Example: a mask of 0x01 gives false, while 0x40 or 0x04 gives true.
     */
    fun hasExtraTypes(): Boolean {
        return supportFlags and SUPPORT_SIGNATURE != 0 || hasTransactionSupport() || isTodoFlagSet()
    }

    fun loadDefaultBinderFiles(binder: Room) {
        defaultFileLoader?.sendRequest(binder, null, null)
        transactionLoader?.init(binder, null)
        loadJob?.cancel()
        files.clear()
        transactions.clear()
        todos.clear()
        // MainScope runs on the main dispatcher, so the lists and the view are touched on the main
        // thread; a new scope is created per call and only its Job is kept.
        loadJob = MainScope().launch {
            launch {
                /* collect files */

                if (supportFlags and SUPPORT_FILE != 0) {
                    fetchFilesSuspend()?.let { files.addAll(it) }
                }

                if (supportFlags and SUPPORT_SIGNATURE != 0) {
                    fetchSignedFilesSuspend()?.let { files.addAll(it) }
                }

                if (hasTransactionSupport()) {
                    fetchTransactionsSuspend()?.let { list ->
                        for (u in list) {
                            if (isTransactionShown(u)) {
                                    transactions.add(u)
                            }
                        }
                    }
                }

                Log.d(TAG, "loadDefaultBinderFiles: isTodoSupported=" + isTodoFlagSet())
                if (!isTodoFlagSet()) {
                    publishAll()
                    return@launch
                }

                fetchTodosSuspend()?.let { l ->
                    for (b in l) {
                        if (groupObject.isTodoShown || canManage) {
                            todos.add(b as Task)
                        }
                    }
                }


                publishAll()
            }
        }
    }


    /**
     * Builds one comma-separated list of ten type names for the search. It does not depend on
     * supportFlags, because flag filtering happens afterwards in handleSearchResults.
     */
    private fun getDefaultTransactionTypeFilter(): String {
        return String.format(
            "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", "file", "esign", "transaction",
            "approval", "acknowledge", "file_request", "form_request", "meet_request", "todo", "intergration"
        )
    }

    /**
     * True when any of the seven transaction bits is set.
     */
    private fun hasTransactionSupport(): Boolean {
        return supportFlags and SUPPORT_APPROVAL != 0 ||
                supportFlags and SUPPORT_ACKNOWLEDGEMENT != 0 ||
                supportFlags and SUPPORT_FILE_REQUEST != 0 ||
                supportFlags and SUPPORT_FORM != 0 ||
                supportFlags and SUPPORT_MEET != 0 ||
                supportFlags and SUPPORT_TODO_TRANSACTION != 0 ||
                supportFlags and SUPPORT_JUMIO != 0
    }

    private fun isTodoFlagSet(): Boolean {
        return supportFlags and SUPPORT_TODO != 0
    }

    /**
     * A file from the connected room opens directly. Otherwise its room is connected first and the
     * file's list is loaded before opening, and connection errors are ignored.
     */
    override fun editFile(binderFile: BinderFile) {
        if (binderFile.getObjectId() == currentBinderId) {
            view?.onFileItemClick(binderFile)
        } else {
            openBinderObject(binderFile.getObjectId(), object : ResultCallback<Void?> {
                override fun onSuccess(response: Void?) {
                    val binder = Room()
                    binder.binderId = binderFile.getObjectId()
                    loadFileDetail(binder, binderFile)
                }

                override fun onError3(errorCode: Int, errorMessage: String?) {

                }
            })
        }
    }

    /**
     * For another room the transaction opens as soon as that room connects, with no further
     * loading.
     */
    override fun openTransaction(binderTransaction: Transaction) {
        if (binderTransaction.getObjectId() == currentBinderId) {
            view?.onTransactionClick(binderTransaction)
        } else {
            openBinderObject(binderTransaction.getObjectId(), object : ResultCallback<Void?> {
                override fun onSuccess(response: Void?) {
                    view?.onTransactionClick(binderTransaction)
                }

                override fun onError3(errorCode: Int, errorMessage: String?) {

                }
            })
        }
    }

    /**
     * Each known type needs its own support bit plus either the matching group setting or
     * canManage; unknown types return false. Example: type 10 with mask 0x04 and approvals off is
     * hidden, and after setStepMode(true) it is shown.
     */
    private fun isTransactionShown(u: Transaction): Boolean {
        when (u.type) {
            TRANSACTION_TYPE_APPROVAL -> if ((groupObject.isApprovalEnabled || canManage) && supportFlags and SUPPORT_APPROVAL != 0) {
                return true
            }

            TRANSACTION_TYPE_ACKNOWLEDGEMENT -> if ((groupObject.isAcknowledgementEnabled || canManage) && supportFlags and SUPPORT_ACKNOWLEDGEMENT != 0) {
                return true
            }

            TRANSACTION_TYPE_FILE_REQUEST -> if ((groupObject.isFileRequestEnabled || canManage) && supportFlags and SUPPORT_FILE_REQUEST != 0) {
                return true
            }

            // This type checks a global feature switch instead of a group setting.
            TRANSACTION_TYPE_MEET -> if ((BinderUtil.isFeatureEnabled() || canManage) && supportFlags and SUPPORT_MEET != 0) {
                return true
            }

            TRANSACTION_TYPE_FORM -> if ((groupObject.isEnableForm || canManage) && supportFlags and SUPPORT_FORM != 0) {
                return true
            }

            // This type also requires the transaction name to match a fixed string.
            TRANSACTION_TYPE_JUMIO -> if (u.getName() == "Jumio"
                && (groupObject.isJumioEnabled || canManage) && supportFlags and SUPPORT_JUMIO != 0
            ) {
                return true
            }

            TRANSACTION_TYPE_TODO -> if ((groupObject.isTodoShown || canManage)
                && supportFlags and SUPPORT_TODO_TRANSACTION != 0
            ) {
                return true
            }
        }
        return false
    }

    override fun openTodo(binderTodo: Task) {
        if (binderTodo.getObjectId() == currentBinderId) {
            view?.onTodoOpen(binderTodo)
        } else {
            openBinderObject(binderTodo.getObjectId(), object : ResultCallback<Void?> {
                override fun onSuccess(response: Void?) {
                    val todoLoader = BinderTodoListInteractor()
                    todoLoader.init(Room(binderTodo.getObjectId()), null)
                    todoLoader.retrieveAll(null)

                    view?.onTodoOpen(binderTodo)
                }

                override fun onError3(errorCode: Int, errorMessage: String?) {

                }
            })
        }
    }

    /**
     * Two bus codes close the view and all others are ignored; events only arrive after initialize
     * has registered this presenter.
     */
    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        when (event.getCode()) {
            213 -> view?.close()
            228 -> view?.close()
        }
    }

    /**
     * Only one other binder is opened at a time, because the previous pending loader is
     * disconnected first. The callback runs once, on connect or when the state completes.
     */
    private fun openBinderObject(binderId: String, callback: ResultCallback<Void?>) {
        // Disconnecting first means a late callback from an earlier open cannot reach the view.
        if (pendingObjectLoader != null) {
            pendingObjectLoader!!.disconnect()
        }
        pendingObjectLoader = BinderInteractor()
        // Local to this call, so every new connection gets its own flag.
        var notified = false
        pendingObjectLoader!!.addListener(object : RemoteApi.SyncListener {
            override fun onSync() {
            }

            override fun onHeartbeat() {
            }

            override fun onConnected() {
                if (!notified) {
                    notified = true
                    callback.onSuccess(null)
                }
            }

            override fun onDisconnected() {
            }

            override fun onStateChanged(completed: Boolean) {
                if (completed && !notified) {
                    notified = true
                    callback.onSuccess(null)
                }
            }

            override fun onMemberJoined(member: BinderMember?, createdTime: Long) {
            }

            override fun onMembersAdded2(members: List<BinderMember>?) {
            }

            override fun onMemberUpdated(member: RemoteApi.Member?) {
            }

            override fun onMembersRemoved2(ids: List<BinderMember>?) {
            }

            override fun onMembersLoaded(members: List<BinderMember>?) {
            }

            override fun onCount(memberCount: Int) {
            }

            override fun onError2(errorCode: Int, error: String?) {
            }

            override fun onStatus(rcode: Int, msg: String?) {
                view?.showError(rcode, msg)
            }

            override fun onWarningCode(rcode: Int, msg: String?) {
                view?.showError(rcode, msg)
            }

            override fun onReset() {
            }

            override fun onPause() {
            }

            override fun onResume() {
            }
        })
        // Starts connecting to the target room; the listener above reports when it is ready.
        pendingObjectLoader?.fetchDetails(binderId, null)
    }

    /**
     * Points a fresh loader at the room, then lists pending documents for a Document2 and regular
     * files otherwise. Either success opens the file without using the returned list.
     */
    fun loadFileDetail(binder: Room, binderFile: BinderFile) {
        if (signatureLoader != null) {
            signatureLoader!!.close()
        }
        signatureLoader = BinderFileManager()
        signatureLoader!!.sendRequest(binder, null, null)
        if (binderFile is Document2) {
            signatureLoader?.listPending(object : ResultCallback<MutableList<Document2>> {
                override fun onSuccess(response: MutableList<Document2>) {
                    view?.onFileItemClick(binderFile)
                }

                override fun onError3(errorCode: Int, errorMessage: String) {
                    view?.showError(errorCode, errorMessage)
                }
            })
        } else {
            signatureLoader?.listItems(null, object : ResultCallback<MutableList<BinderFile>> {
                override fun onSuccess(response: MutableList<BinderFile>?) {
                    view?.onFileItemClick(binderFile)
                }

                override fun onError3(errorCode: Int, errorMessage: String) {
                    view?.showError(errorCode, errorMessage)
                }
            })
        }
    }


    fun handleSearchResults(items: List<ItemService2.FeedItem>, loadMore: Boolean) {
        Log.d(TAG, "handlerSearchResult: loadMore=$loadMore")
        val fileItems = mutableListOf<BinderFile>()
        val transactionItems = mutableListOf<Transaction>()
        val todoItems = mutableListOf<Task>()
        for (item in items) {
            val type = item.type
            if ("file" == type) {
                val file = item.entity as BinderFile
                // Deleted files and files whose workflow step has status 20 are skipped.
                if (file.isDeleted || file.workflowStep?.status == 20) {
                    continue
                }
                if ((supportFlags and SUPPORT_FILE) == 0)
                    continue
                fileItems.add(file)
                // The file object is already in the list, so setting boardId afterwards still
                // affects the shown item.
                file.boardId = item.boardId
            } else if ("signature" == type) {
                if ((supportFlags and SUPPORT_SIGNATURE) == 0)
                    continue
                val file = item.entity as BinderFile
                fileItems.add(file)
                file.boardId = item.boardId
            } else if ("transaction" == type) {
                if (!hasTransactionSupport())
                    continue
                val t = item.entity as Transaction
                if (isTransactionShown(t)) {
                    transactionItems.add(t)
                    t.boardId = item.boardId
                }
            } else if (type == "todo") {
                if (isTodoFlagSet()) {
                    val t = item.entity as Task
                    if (groupObject.isTodoShown || canManage) {
                        todoItems.add(t)
                    }
                }
            }
        }
        val datas = mutableListOf<Item>()
        datas.addAll(fileItems)
        datas.addAll(transactionItems)
        datas.addAll(todoItems)
        view?.hideLoading()
        // Passes loadMore through, so the view can tell the first page from later ones.
        view?.onEntitiesLoaded(datas, loadMore)
    }

    private suspend fun fetchFilesSuspend(): List<BinderFile>? {
        return suspendCancellableCoroutine { cont ->
            defaultFileLoader?.listItems(null, object : ResultCallback<MutableList<BinderFile>> {
                override fun onSuccess(files: MutableList<BinderFile>?) {
                    // Deleted files are dropped, and a null list resumes as null.
                    val filtered = files?.filter { item -> !item.isDeleted }
                    cont.resume(filtered, null)
                }

                override fun onError3(errorCode: Int, errorMessage: String) {
                    view?.showError(errorCode, errorMessage)
                    cont.resume(null, null)
                }
            })
        }
    }


    companion object {
        private const val TAG = "ContentLibraryList"

        /** support file  */
        private const val SUPPORT_FILE = 0x01
        private const val SUPPORT_SIGNATURE = 0x02
        private const val SUPPORT_APPROVAL = 0x04
        private const val SUPPORT_ACKNOWLEDGEMENT = 0x08
        private const val SUPPORT_FILE_REQUEST = 0x10
        private const val SUPPORT_FORM = 0x20
        private const val SUPPORT_MEET = 0x80
        private const val SUPPORT_TODO = 0x40
        private const val SUPPORT_TODO_TRANSACTION = 0x100
        private const val SUPPORT_JUMIO = 0x200

        /**
         * These codes are matched against Transaction.type in isTransactionShown.
         */
        private const val TRANSACTION_TYPE_APPROVAL = 10
        private const val TRANSACTION_TYPE_ACKNOWLEDGEMENT = 20
        private const val TRANSACTION_TYPE_FILE_REQUEST = 30
        private const val TRANSACTION_TYPE_MEET = 40
        private const val TRANSACTION_TYPE_FORM = 50
        private const val TRANSACTION_TYPE_JUMIO = 78
        private const val TRANSACTION_TYPE_TODO = 79
    }
}
