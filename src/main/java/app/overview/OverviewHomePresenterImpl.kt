/*
 * Gathers the overview screen's data from four repositories and passes it to the attached view
 * once every load has reported: a file list, your-turn and pending action lists, and a total
 * count. Each load reads its cache first. Without refresh, the cache result returned at once is
 * used; on refresh, the cache callback drives the load and may chain to remote pages.
 * pendingRequests counts the loads still outstanding, and publishResults() runs when it reaches
 * zero. onStart() and onDestroy() register and unregister with the default EventBus, whose events
 * trigger reloads or send a file into chat.
 */
package app.overview

import android.os.Parcelable
import app.config.FeatureFlags2
import app.meet.BinderFileManager
import app.meet.ChatService
import app.meet.ItemService2.FeedItem
import app.meet.ResultCallback
import app.model.BinderFile
import app.model.Document2
import app.model.Room
import app.model.Task
import app.model.Transaction
import app.model.UserBinder
import app.util.ItemUtils
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.util.Log
import app.core.AppContext
import event.BusEvent
import app.config.FeatureFlags
import livechat.ClientDelegate
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import parcel.ParcelUtils

class OverviewHomePresenterImpl : Presenter {
    private var view: OverviewView? = null
    private val fileCache = RepositoryFactory.fileRepo()
    private val pendingActionRepo = RepositoryFactory.pendingActionRepo()
    private val yourTurnRepo = RepositoryFactory.yourTurnRepo()
    private val refreshRepo = RepositoryFactory.refreshRepo()

    private var totalCount = 0
    private val fileItems = mutableListOf<FeedItem>()
    private val pendingItems = mutableListOf<FeedItem>()
    private var yourTurnItems = mutableListOf<FeedItem>()
    // Number of loads that still have to report before the results are published
    private var pendingRequests = 4
    private var refreshing = false

    override fun attachView(view: OverviewView) {
        this.view = view
    }

    override fun load(refresh: Boolean) {
        if (refresh && view != null) {
            view?.showLoading()
        }
        // This flag decides, for every load below, whether the cache result is used now (false) or
        // the cache callback drives the load (true).
        refreshing = refresh
        if (AppContext.getInstance().session.user.isOfflineMode) {
            // Offline, only the file load runs, so one onRequestDone() call publishes, and the
            // action lists and count keep their earlier contents.
            pendingRequests = 1
            loadFileCache()
        } else {
            // Each of the four loads must end in exactly one onRequestDone() call, whether it
            // comes from the cache, the end of a network chain or an error, for the counter to
            // reach zero.
            pendingRequests = 4
            //加载缓存文件列表
            loadFileCache()
            loadYourTurnCache()
            loadPendingCache()
            //加载总数
            loadTotalCount()
        }
    }

    override fun onStart(data: Void?) {
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        RepositoryFactory.clear()
    }

    /**
     * While view is null, publishResults() shows nothing and skips resetting pendingRequests, but
     * load() sets the counter afresh before each round.
     */
    override fun onViewDetached() {
        view = null
    }


    private fun loadFileCache() {
        // loadCache returns the cached page and may also call back; the callbacks act only while
        // refreshing, so each path reports once.
        val result = fileCache.loadCache(object : ResultCallback<DataSource.PageResult> {
            override fun onSuccess(refreshResult: DataSource.PageResult) {
                if (!refreshing) return
                // An empty cached page ends the load without going to the network, even if more
                // pages exist.
                if (!refreshResult.items.isNullOrEmpty()) {
                    onFilesLoaded(refreshResult)
                } else {
                    onRequestDone()
                }
            }

            override fun onError(code: Int, message: String) {
                if (!refreshing) return
                onRequestDone()
            }
        })
        // Without refresh, the cached page is shown as it is, with no folder-type filtering and no
        // network paging.
        if (!refreshing) {
            fileItems.clear()
            fileItems.addAll(result.items)
            onRequestDone()
        }
    }

    /**
     * Each page replaces the list rather than extending it, and files in folders of type 20 are
     * then dropped.
     */
    private fun onFilesLoaded(refreshResult: DataSource.PageResult) {
        Log.d(TAG, "checkFile hasMore=${refreshResult.hasMore}  size=${refreshResult.items.size}")
        fileItems.clear()
        fileItems.addAll(refreshResult.items)
        val iterator = fileItems.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val entity = item.entity
            if (entity is BinderFile) {
                val folder = entity.folder
                if (folder != null && folder.type == 20) {
                    iterator.remove()
                }
            }
        }
        // Example: a page of 8 files with 4 of them in type-20 folders leaves 4, and if hasMore is
        // true the next remote page replaces the list and is checked again.
        if (fileItems.size < 6 && refreshResult.hasMore) {
            loadFileFromNetwork()
        } else {
            onRequestDone()
        }
    }

    /**
     * Remote pages loop back into onFilesLoaded(), so paging stops once 6 files remain, the source
     * has no more, or an error ends the load.
     */
    private fun loadFileFromNetwork() {
        fileCache.loadRemote(object : ResultCallback<DataSource.PageResult> {
            override fun onSuccess(refreshResult: DataSource.PageResult) {
                onFilesLoaded(refreshResult)
            }

            override fun onError(code: Int, message: String) {
                onRequestDone()
            }
        })
    }

    /**
     * The count is the size of a page's item list, and a null list counts as 0. On refresh with
     * more pages reported, the remote page's size is used instead of the cached page's size.
     */
    private fun loadTotalCount() {
        val result = refreshRepo.loadCache(object : ResultCallback<DataSource.PageResult> {
            override fun onSuccess(refreshResult: DataSource.PageResult) {
                if (!refreshing) return
                if (refreshResult.hasMore) {
                    refreshRepo.loadRemote(object : ResultCallback<DataSource.PageResult> {
                        override fun onSuccess(response: DataSource.PageResult) {
                            totalCount = response.items?.size ?: 0
                            onRequestDone()
                        }

                        override fun onError(code: Int, message: String) {
                            onRequestDone()
                        }
                    })
                } else {
                    totalCount = refreshResult.items?.size ?: 0
                    onRequestDone()
                }
            }

            override fun onError(code: Int, message: String) {
                if (!refreshing) return
                onRequestDone()
            }
        })
        if (!refreshing) {
            totalCount = result.items?.size ?: 0
            onRequestDone()
        }
    }

    private fun loadYourTurnCache() {
        val result = yourTurnRepo.loadCache(object : ResultCallback<DataSource.PageResult> {
            override fun onSuccess(refreshResult: DataSource.PageResult) {
                if (!refreshing) return
                onYourTurnLoaded(refreshResult)
            }

            override fun onError(code: Int, message: String) {
                if (!refreshing) return
                onRequestDone()
            }
        })
        // Without refresh, cached your-turn items are filtered without the reminder check and the
        // load ends at once.
        if (!refreshing) {
            yourTurnItems.clear()
            yourTurnItems.addAll(filterItems(result.items, false))
            onRequestDone()
        }
    }

    /**
     * As with files, remote pages go back through onYourTurnLoaded(), which decides whether to
     * fetch again.
     */
    private fun loadYourTurnFromNetwork() {
        yourTurnRepo.loadRemote(object : ResultCallback<DataSource.PageResult> {
            override fun onSuccess(refreshResult: DataSource.PageResult) {
                onYourTurnLoaded(refreshResult)
            }

            override fun onError(code: Int, message: String) {
                onRequestDone()
            }
        })
    }

    private fun loadPendingCache() {
        val result = pendingActionRepo.loadCache(object : ResultCallback<DataSource.PageResult> {
            override fun onSuccess(refreshResult: DataSource.PageResult) {
                if (!refreshing) return
                onPendingActionsLoaded(refreshResult)
            }

            override fun onError(code: Int, message: String) {
                if (!refreshing) return
                onRequestDone()
            }
        })
        if (!refreshing) {
            pendingItems.clear()
            val filteredItems: MutableList<FeedItem> = filterItems(result.items, true)
            pendingItems.addAll(filteredItems)
            onRequestDone()
        }
    }

    private fun loadPendingFromNetwork() {
        pendingActionRepo.loadRemote(object : ResultCallback<DataSource.PageResult> {
            override fun onSuccess(refreshResult: DataSource.PageResult) {
                onPendingActionsLoaded(refreshResult)
            }

            override fun onError(code: Int, message: String) {
                onRequestDone()
            }
        })
    }

    /**
     * Each finished load calls this once, and only the call that brings the counter to exactly
     * zero publishes.
     */
    private fun onRequestDone() {
        pendingRequests--
        if (pendingRequests == 0) {
            publishResults()
        }
    }

    private fun publishResults() {
        view?.let {
            it.hideLoading()
            it.showFiles(fileItems)
            // Your-turn items come first, so distinct() keeps that copy of any item that is also
            // pending, comparing by FeedItem's equals().
            val concatenatedList = yourTurnItems + pendingItems
            val noDuplicates: List<FeedItem> = concatenatedList.distinct()
            it.showActions(noDuplicates, totalCount)
            // The reset happens only inside view?.let, so it is skipped while no view is attached.
            pendingRequests = 4
        }
    }

    private fun onPendingActionsLoaded(response: DataSource.PageResult) {
        val filteredList: MutableList<FeedItem> = filterItems(response.items, true)
        pendingItems.clear()
        pendingItems.addAll(filteredList)
        Log.d(
            TAG,
            "checkPendingActions .. hasMore=" + response.hasMore + " size=" + filteredList.size
        )

        // Reaching 55 filtered items ends paging even when more pages exist; below that, remote
        // pages are fetched until hasMore is false. The list is cleared first, so this size counts
        // only the latest page.
        if (pendingItems.size >= 55) {
            onRequestDone()
        } else if (response.hasMore) {
            loadPendingFromNetwork()
        } else {
            onRequestDone()
        }
    }

    /**
     * Follows the same paging rule as onPendingActionsLoaded(), but uses the filter without the
     * reminder check.
     */
    private fun onYourTurnLoaded(refreshResult: DataSource.PageResult) {
        yourTurnItems.clear()
        val filteredList = filterItems(refreshResult.items, false).also {
            yourTurnItems.addAll(it)
        }
        Log.d(
            TAG,
            "checkYourTurnActions  hasMore=" + refreshResult.hasMore + " size=" + filteredList.size
        )

        if (yourTurnItems.size >= 55) {
            onRequestDone()
        } else if (refreshResult.hasMore) {
            loadYourTurnFromNetwork()
        } else {
            onRequestDone()
        }
    }

    /**
     * Removes entries from the caller's list in place and returns that same list, not a copy.
     */
    private fun filterItems(
        items: MutableList<FeedItem>,
        pendingList: Boolean
    ): MutableList<FeedItem> {
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val entity = item.entity
            if (entity != null) {
                val room = Room(entity.binderEntity)
                // For any entity, a user-type room whose last workflow has type 30 removes the
                // item before the type checks run.
                if (room.isUserType) {
                    val wf = room.lastWorkflow
                    if (wf != null && wf.type == 30) {
                        iterator.remove()
                        continue
                    }
                }
            }
            // Documents are removed when finished or declined, tasks when deleted or completed,
            // and transactions when finished or canceled. Other entity types stay unless the room
            // rule removed them.
            if (entity is Document2) {
                if (entity.isFinished || entity.isDeclined) {
                    iterator.remove()
                }
            } else if (entity is Task) {
                if (entity.isDeleted || entity.isCompleted) {
                    iterator.remove()
                } else if (pendingList) {
                    val reminder = entity.reminder
                    if (reminder != null && reminder.isExpired) {
                        iterator.remove()
                    }
                }
            } else if (entity is Transaction) {
                if (entity.isFinished || entity.isCanceled) {
                    iterator.remove()
                }
            }
        }
        return items
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        when (event.code) {
            124 -> {
                onBinderFileAction(event)
            }

            // 234: an action was sent from the new-action screen; 188: a to-do was completed on its details
            188, 233, 234 -> {
                view?.reloadList()
            }
        }
    }

    /**
     * Handles only bundles whose action_module is 6 and whose entity unwraps to a BinderFileVO; a
     * missing bundle or any other content returns without effect. The new BinderFile copies only
     * the VO's item and object ids before it is passed to createGroup() with the event's board id
     * and the folder from the bundle, if present.
     */
    private fun onBinderFileAction(event: BusEvent) {
        val extras = event.bundle ?: return

        val module = extras.getInt("action_module")
        if (module == 6) {
            val entity = extras.getParcelable<Parcelable>("entity")
            val itemInfo = ParcelUtils.unwrap<Any?>(entity)
            if (itemInfo is BinderFileVO) {
                val binderFile = BinderFile()
                binderFile.itemId = itemInfo.itemId
                binderFile.objectId = itemInfo.objectId

                val currentFolder =
                    (ParcelUtils.unwrap(extras.getParcelable<Parcelable>("BinderFolderVO")) as BinderFolderVO?)?.toBinderFolder()

                // event.binder must be a UserBinder, because anything else makes this cast throw.
                val binder = event.binder as UserBinder
                val isEnableSendSeparateChat = FeatureFlags.getInstance()
                    .isEnabled(FeatureFlags2.SEND_FILE_OPTIONS)
                val chatService: ChatService = BinderFileManager().apply {
                    sendRequest(Room(binderFile.binderEntity), null, null)
                    register(ClientDelegate.getCustomChatContentProvider())
                }
                val fileNameInChat = binderFile.name
                // makeUniqueName() compares the name read from the new BinderFile against
                // arg_file_list, which may be absent and so null.
                val nameList: ArrayList<String>? = extras.getStringArrayList("arg_file_list")
                val name = ItemUtils.makeUniqueName(fileNameInChat, nameList)
                chatService.createGroup(
                    mutableListOf(binderFile), binder.boardId, currentFolder,
                    mutableListOf(name),
                    isEnableSendSeparateChat, false, null,
                    object : ResultCallback<List<BinderFile>> {
                        // Success and failure reach the view only if it is still attached when the
                        // callback runs.
                        override fun onSuccess(result: List<BinderFile>) {
                            view?.showActionSuccess()
                        }

                        override fun onError(code: Int, message: String) {
                            view?.showActionError(code, message)
                        }
                    })
            }
        }
    }

    companion object {
        private const val TAG = "OverviewHomePresenterImpl"
    }
}
