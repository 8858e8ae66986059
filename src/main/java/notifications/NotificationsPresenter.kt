package notifications

import android.app.Activity
import android.os.Handler
import android.os.Looper
import chat.MeetActionHandler
import app.callback.CompletionListener
import app.config.AppServices
import app.config.StringRes
import app.core.AppContext
import app.core.BinderCollectionListener
import app.core.UserNotificationManager
import app.links.DialogUtils
import app.meet.BinderControllerImpl
import app.meet.BinderListInteractor
import app.meet.UserTeamsInteractor
import app.meet.ResultCallback
import app.model.Document2
import app.model.Flow
import app.model.Item
import app.model.Task
import app.model.Team
import app.model.Transaction
import app.model.UserBinder
import app.model.UserNotification
import app.model.UserRelation
import app.overview.CancelableLoad
import dialog.AlertDialogBuilder
import app.meet.BinderService
import app.user.ControllerRegistry
import app.util.DefaultActivityAction
import app.util.TaskQueue
import app.workspace.AbsProjectActivity
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.util.Log
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class NotificationsPresenter : NotificationPresenter, BinderCollectionListener<UserNotification>,
    BinderListInteractor.ChangeListener<Team> {
    /**
     * Null between detachView and the next attachView, and most callbacks reach it through ?., so
     * results that arrive while no view is attached are dropped.
     */
    var view: NotificationView? = null
        private set
    /**
     * Assigned in onReady; as a lateinit property it throws UninitializedPropertyAccessException
     * if read before that.
     */
    lateinit var mUserNotificationManager: UserNotificationManager
    private lateinit var userTeamsInteractor: BinderListInteractor
    /**
     * Local team cache, refilled by attachView and kept current by onRemove and onUpdate; getTeam
     * searches it for every notification type except "GMGM".
     */
    val teams: MutableList<Team> = ArrayList()

    /**
     * The single in-flight item load; openNotification replaces it and cancelPending cancels and
     * clears it.
     */
    private var pendingRequest: CancelableLoad? = null


    /**
     * Open related item from the notification relation.
     * Only Task/Signature/Transaction are supported.
     *
     * @param item the notification relation
     * @param userNotification the user notification
     * @param openWorkspace true if need to open workspace
     */
    private fun openNotification(
        item: Item,
        userNotification: UserNotification,
        openWorkspace: Boolean
    ) {
        // A new tap cancels the previous load first, so only the latest request can open anything.
        cancelPending()
        // For an item that is none of the three handled kinds, the load still starts with these
        // initial values; a non-null result then opens nothing and only hides the progress.
        var type = ""
        var id: Long = 0
        if (item is Task) {
            id = userNotification.todoId
            type = "todo"
        } else if (item is Document2) {
            id = userNotification.signatureId
            type = "signature"
        } else if (item is Transaction) {
            id = userNotification.transactionId
            type = "transaction"
        }

        val request = CancelableLoad(
            userNotification.boardID,
            type,
            id,
            object : ResultCallback<Item> {
                override fun onSuccess(result: Item?) {
                    // Drops the finished request so a later cancelPending does not touch it.
                    cancelPending()
                    // Workspace boards open at timestamp 0 rather than at the notification; e.g.
                    // openWorkspace true gives 0, while false with a notification timestamp of
                    // 1700 passes 1700.
                    val timestamp = if (openWorkspace) 0L else userNotification.timestamp
                    // The loaded result is only checked for null; dispatch below still uses the
                    // original item passed to openNotification.
                    if (result != null) {
                        when (item) {
                            is Task -> openTodo(item, timestamp)
                            is Document2 -> openSignature(item, timestamp)
                            is Transaction -> openTransaction(item, timestamp, openWorkspace)
                            else -> {
                            }
                        }
                        view?.hideProgress()
                    } else {
                        view?.hideProgress()
                        // When the item can't be loaded, a workspace board falls back to opening
                        // the board itself, while any other board shows the unavailable dialog.
                        if (openWorkspace) {
                            openBoard(userNotification.boardID)
                        } else {
                            view?.showUnavailableDialog(userNotification)
                        }
                    }
                }

                // Clears the pending load and leaves the dialog choice to the view, with the flag
                // true only for error code 3000.
                override fun onError3(errorCode: Int, errorMessage: String) {
                    cancelPending()
                    view?.showActionDialog(
                        item,
                        userNotification,
                        errorCode == 3000
                    )
                }
            })

        pendingRequest = request
        request.start()
    }

    /**
     * Does nothing when no load is pending; afterwards pendingRequest is always null.
     */
    private fun cancelPending() {
        pendingRequest?.cancel()
        pendingRequest = null
    }

    /**
     * Bridges the callback API into a suspend call with a fresh UserTeamsInteractor; resumes with
     * the first team whose id equals clientGroupId, or with null when the result is null, nothing
     * matches, or the load fails, so it never throws from the callback.
     */
    private suspend fun findTeamById(clientGroupId: String): Team? =
        suspendCancellableCoroutine { cont ->
            UserTeamsInteractor().retrieveBinders(object : ResultCallback<Collection<Team>> {
                override fun onSuccess(result: Collection<Team>?) {
                    val team = result?.firstOrNull { it.id == clientGroupId }
                    cont.resume(team)
                }

                override fun onError3(errorCode: Int, errorMessage: String) {
                    cont.resume(null)
                }
            })
        }


    /**
     * Opens the given board
     * @param boardId - The board id
     */
    private fun openBoard(boardId: String) {
        // Opens the chat at timestamp 0, and once it has opened, queues an action that shows a
        // non-cancelable error dialog with a single OK button; a failure from openChat is ignored.
        AppServices.openChat(boardId, 0, object : CompletionListener<Void> {
            override fun onSuccess(result: Void?) {
                TaskQueue.getInstance().enqueue(object : DefaultActivityAction() {
                    override fun run(activity: Activity) {
                        // Check the active activity
                        if (activity is AbsProjectActivity) {
                            AlertDialogBuilder(activity)
                                .setTitle(activity.getString(StringRes.errorTitle))
                                .setMessage(StringRes.errorMessage)
                                .setCancelable(false)
                                .setPositiveButton(StringRes.ok, null)
                                .show()
                        }
                    }

                    // Repeats the type check made in run, so the dialog is only built on an
                    // AbsProjectActivity.
                    override fun canRun(activity: Activity): Boolean {
                        return activity is AbsProjectActivity
                    }
                })
            }

            override fun onError(errorCode: Int, errorDescription: String?) {

            }
        })
    }

    /**
     * After the chat opens, the queued action builds a new BinderControllerImpl on a chat or
     * project activity, loads the transaction's flow and hands it to the view; openChat and
     * flow-load errors are both ignored.
     */
    fun openTransaction(transaction: Transaction, timestamp: Long, openWorkspace: Boolean) {
        AppServices.openChat(transaction.boardId, timestamp, object : CompletionListener<Void> {
            override fun onSuccess(result: Void?) {
                TaskQueue.getInstance().enqueue(object : DefaultActivityAction() {
                    override fun run(activity: Activity) {
                        // Check the active activity
                        if (activity is OpenChat.ChatActivity ||
                            activity is AbsProjectActivity
                        ) {
                            // Load the transaction's flow and show it
                            val binderController = BinderControllerImpl()
                            binderController.addListener(null)
                            // Details are fetched only when boardId is non-null, but loadBoard
                            // below runs in either case.
                            transaction.boardId?.let { binderController.fetchDetails(it, null) }

                            binderController.loadBoard(
                                transaction,
                                object : ResultCallback<Flow> {
                                    override fun onSuccess(flow: Flow?) {
                                        // The flow is forwarded even when null; handling that is
                                        // left to the view.
                                        view?.showUser(flow)
                                    }

                                    override fun onError3(errorCode: Int, errorDescription: String) {
                                    }
                                })
                        }
                    }

                    override fun canRun(activity: Activity): Boolean {
                        return activity is OpenChat.ChatActivity ||
                                activity is AbsProjectActivity
                    }
                })
            }

            override fun onError(errorCode: Int, errorDescription: String?) {}
        })
    }

    fun openTodo(todo: Task, timestamp: Long) {
        AppServices.openChat(todo.boardId, timestamp, object : CompletionListener<Void> {
            override fun onSuccess(result: Void?) {
                TaskQueue.getInstance().enqueue(object : DefaultActivityAction() {
                    override fun run(activity: Activity) {
                        // Check the active activity
                        if (activity is OpenChat.ChatActivity ||
                            activity is AbsProjectActivity
                        ) {
                            // Open the todo in the chat controller after a short delay
                            Handler(Looper.getMainLooper()).postDelayed({
                                // This runs 500 ms after the action on the main looper, so the
                                // controller registered for the board under "ChatController" is
                                // looked up then, not when the action starts.
                                val bc =
                                    ControllerRegistry.getInstance()
                                        .getController(
                                            todo.boardId,
                                            "ChatController"
                                        ) as? MeetActionHandler
                                // The as? cast yields null both for a missing controller and for
                                // one that is not a MeetActionHandler; either way a warning is
                                // logged and the ?. call below skips the open.
                                if (bc == null) {
                                    Log.w(
                                        "NotificationsPresenter",
                                        "openTodo: invalid chat controller!"
                                    )
                                }
                                bc?.openTodo(todo.sequence.toString())
                            }, 500)
                        }
                    }

                    override fun canRun(activity: Activity): Boolean {
                        return activity is OpenChat.ChatActivity ||
                                activity is AbsProjectActivity
                    }
                })
            }

            override fun onError(errorCode: Int, errorDescription: String?) {}
        })
    }

    /**
     * Same flow and 500 ms delay as openTodo, but the signature is opened by its id rather than by
     * a sequence number.
     */
    fun openSignature(signature: Document2, timestamp: Long) {
        AppServices.openChat(signature.boardId, timestamp, object : CompletionListener<Void> {
            override fun onSuccess(result: Void?) {
                TaskQueue.getInstance().enqueue(object : DefaultActivityAction() {
                    override fun run(activity: Activity) {
                        // Check the active activity
                        if (activity is OpenChat.ChatActivity ||
                            activity is AbsProjectActivity
                        ) {
                            // Open the signature in the chat controller after a short delay
                            Handler(Looper.getMainLooper()).postDelayed({
                                val bc =
                                    ControllerRegistry.getInstance()
                                        .getController(
                                            signature.boardId,
                                            "ChatController"
                                        ) as? MeetActionHandler
                                if (bc == null) {
                                    Log.w(
                                        "NotificationsPresenter",
                                        "openSignature: invalid chat controller!"
                                    )
                                }
                                // Skipped when the controller lookup above failed, leaving only
                                // the logged warning.
                                bc?.openSignature(signature.id)
                            }, 500)
                        }
                    }

                    override fun canRun(activity: Activity): Boolean {
                        return activity is OpenChat.ChatActivity ||
                                activity is AbsProjectActivity
                    }
                })
            }

            override fun onError(errorCode: Int, errorDescription: String?) {}
        })
    }


    /**
     * Shows progress right away; it is hidden later by onNotificationsUpdated, markAsRead or the
     * item-opening paths. Because the listener is added only inside the team-load callbacks,
     * notification callbacks can't arrive before the teams cache has been filled or the load has
     * failed.
     */
    override fun attachView(view: NotificationView?) {
        this.view = view
        view?.showProgress()

        userTeamsInteractor.loadBinders(object : ResultCallback<Collection<Team>> {
            override fun onSuccess(result: Collection<Team>?) {
                // Clearing before adding means a repeated attach replaces the cache instead of
                // duplicating teams; a null result leaves it empty.
                teams.clear()
                if (result != null) {
                    teams.addAll(result)
                }
                // Listen after loaded all teams
                mUserNotificationManager.addListener(this@NotificationsPresenter)
            }

            override fun onError3(errorCode: Int, errorDescription: String) {
                // Listen when load failure
                mUserNotificationManager.addListener(this@NotificationsPresenter)
            }
        })
    }

    /**
     * Only drops the view; the manager listener and team listener stay registered until onStop.
     */
    override fun detachView() {
        this.view = null
    }

    /**
     * Wires the manager and a new team interactor and subscribes to team changes; everything that
     * touches mUserNotificationManager or userTeamsInteractor depends on this running first.
     */
    override fun onReady(result: Void?) {
        mUserNotificationManager = AppContext.getInstance().userNotificationManager
        userTeamsInteractor = UserTeamsInteractor()
        userTeamsInteractor.addChangeListener(this)
    }

    /**
     * Unregisters from the manager and releases the team interactor; the teams cache keeps its
     * contents.
     */
    override fun onStop() {
        mUserNotificationManager.removeListener(this)
        userTeamsInteractor.release()
    }

    /**
     * Loads the binder named by the notification and opens it as a meet only if the current user
     * is a member; recurring meets are resolved to their latest instance first, and every other
     * outcome shows the unavailable dialog.
     */
    override fun markAsRead(userNotification: UserNotification) {
        BinderService.getInstance().binderController
            .loadBinder(userNotification.binderId,
                userNotification.boardID, null, object : ResultCallback<UserBinder?> {
                    override fun onSuccess(result: UserBinder?) {
                        view?.hideProgress()
                        // Check if the current user is a member or not
                        var isMember = false
                        if (result != null) {
                            // Stops scanning at the first member flagged as the current user.
                            for (member in result.members) {
                                if (member.isMyself) {
                                    isMember = true
                                    break
                                }
                            }
                        }
                        // A null binder and a binder the user isn't a member of both end in the
                        // same unavailable dialog.
                        if (result != null && isMember) {
                            if (result.isRecurringMeet) {
                                // For a recurring meet, the first entry of the latest-meet result
                                // is opened, and a null response or an error falls back to the
                                // unavailable dialog.
                                DialogUtils.loadLatestMeet(result, object : ResultCallback<Collection<UserBinder>?> {
                                    override fun onSuccess(response: Collection<UserBinder>?) {
                                        if (response != null) {
                                            view?.openMeet(response.toList()[0])
                                        } else {
                                            view?.showUnavailableDialog(userNotification)
                                        }
                                    }

                                    override fun onError3(errorCode: Int, errorDescription: String) {
                                        view?.showUnavailableDialog(userNotification)
                                    }
                                })
                            } else {
                                view?.openMeet(result)
                            }
                        } else {
                            view?.showUnavailableDialog(userNotification)
                        }
                    }

                    override fun onError3(errorCode: Int, errorDescription: String) {
                        view?.hideProgress()
                        view?.showUnavailableDialog(userNotification)
                    }
                })
    }

    /**
     * Sends only displayable entries to clearNotifications, e.g. a dismissed notification is
     * filtered out; with no view attached nothing happens.
     */
    override fun showNotifications(objects: Collection<UserNotification>) {
        if (view != null) {
            val displayables = arrayListOf<UserNotification>()
            objects.forEach {
                if (NotificationFilter.isDisplayable(it)) {
                    displayables.add(it)
                }
            }
            view!!.clearNotifications(displayables)
        }
    }

    /**
     * Hides the progress shown by attachView, then appends only displayable entries.
     */
    override fun onNotificationsUpdated(objects: Collection<UserNotification>) {
        view?.hideProgress()
        if (view != null) {
            val displayables = arrayListOf<UserNotification>()
            objects.forEach {
                if (NotificationFilter.isDisplayable(it)) {
                    displayables.add(it)
                }
            }
            view!!.appendNotifications(displayables)
        }
    }

    /**
     * For type "GMGM" it launches findTeamById in the caller's scope, which stores its result in
     * teamRef, and returns teamRef.element; every other type is matched against the cached teams
     * list by teamID.
     */
    override fun getTeam(userNotification: UserNotification, scope: CoroutineScope): Team? {
        if (userNotification.type == "GMGM") {
            val teamRef: Ref.ObjectRef<Team?> = Ref.ObjectRef()
            scope.launch {
                teamRef.element = findTeamById(userNotification.teamID)
            }
            return teamRef.element
        } else {
            // The first team with an equal id wins, e.g. teamID "t1" with teams [t1, t2] returns
            // t1; no match returns null.
            for (team in teams) {
                if (userNotification.teamID == team.id) {
                    return team
                }
            }
        }
        return null
    }

    /**
     * Removals are filtered the same way, so an entry that was never displayable is not sent to
     * removeNotifications.
     */
    override fun onNotificationsRemoved(objects: Collection<UserNotification>) {
        if (view != null) {
            val displayables = arrayListOf<UserNotification>()
            objects.forEach {
                if (NotificationFilter.isDisplayable(it)) {
                    displayables.add(it)
                }
            }

            view!!.removeNotifications(displayables)
        }
    }

    /**
     * Tries findBinder first and falls back to getBinder for the same binderId; the result is null
     * only if both return null.
     */
    override fun findMeet(relation: UserRelation): UserBinder? {
        var binder = AppContext.getInstance().binders.findBinder(relation.binderId)
        if (binder == null) {
            binder = AppContext.getInstance().binders.getBinder(relation.binderId)
        }
        return binder
    }

    override fun findRelation(userId: String): UserRelation? {
        return AppContext.getInstance().relations.findRelation(userId)
    }

    /**
     * Releases the notification manager; the team interactor is released separately in onStop.
     */
    override fun release() {
        mUserNotificationManager.release()
    }

    /**
     * Success needs no view update, and a failure asks the view for the dismiss dialog with the
     * flag true only for error code 3000.
     */
    override fun dismiss(userNotification: UserNotification) {
        mUserNotificationManager.dismiss(userNotification, object : ResultCallback<Void?> {
            override fun onSuccess(result: Void?) {}
            override fun onError3(errorCode: Int, errorDescription: String) {
                view?.showDismissDialog(userNotification, errorCode == 3000)
            }
        })
    }

    /**
     * Shows progress and confirms that the notification's board binder exists; a null binder shows
     * the unavailable dialog, a null item just opens the chat at timestamp 0, and otherwise
     * openNotification runs with isBoardType100 as its openWorkspace flag.
     */
    override fun performAction(item: Item?, userNotification: UserNotification) {
        view?.showProgress()
        // make sure binder is existed before open
        BinderService.getInstance().binderController
            .fetchBinder(userNotification.boardID, object : ResultCallback<UserBinder?> {
                override fun onSuccess(binder: UserBinder?) {
                    if (binder == null) {
                        view?.hideProgress()
                        view?.showUnavailableDialog(userNotification)
                    } else {
                        if (item != null) {
                            openNotification(item, userNotification, binder.isBoardType100)
                        } else {
                            view?.hideProgress()
                            AppServices.openChat(userNotification.boardID, 0, null)
                        }
                    }
                }

                // A failed binder fetch hides progress and shows the same action dialog as a
                // failed item load in openNotification.
                override fun onError3(errorCode: Int, errorDescription: String) {
                    view?.hideProgress()
                    view?.showActionDialog(
                        item,
                        userNotification,
                        errorCode == 3000
                    )
                }
            })
    }

    /**
     * Confirms with the current wall-clock time in milliseconds; only a failure reaches the view,
     * with the flag true only for error code 3000.
     */
    override fun confirmAction() {
        mUserNotificationManager.confirm(System.currentTimeMillis(), object : ResultCallback<Void?> {
            override fun onSuccess(result: Void?) {}
            override fun onError3(errorCode: Int, errorDescription: String) {
                view?.showConfirmDialog(errorCode == 3000)
            }
        })
    }

    /**
     * Unlike the update and remove callbacks, this passes the full list without applying
     * NotificationFilter.
     */
    override fun onNotificationsLoaded(objects: Collection<UserNotification>) {
        // Update the list view
        view?.setNotifications(objects.toList())
    }

    /**
     * Added teams are not cached here; onUpdate appends any team whose id it doesn't find.
     */
    override fun onAdd(collection: Collection<Team>?) {
    }

    override fun onRemove(collection: Collection<Team>?) {
        if (collection != null) {
            // removeAll matches by Team equality, not by id as onUpdate does.
            teams.removeAll(collection)
        }
    }

    /**
     * Upserts by id, e.g. with teams [A(id1), B(id2)], an update carrying id2 replaces B in place,
     * and one carrying id3 is appended.
     */
    override fun onUpdate(collection: Collection<Team>?) {
        if (collection != null) {
            collection.forEach { updated ->
                val index = teams.indexOfFirst { it.id == updated.id }
                if (index >= 0) teams[index] = updated else teams.add(updated)
            }
        }
    }

    companion object NotificationFilter {
        /**
         * Dismissed entries are always rejected; listed types pass regardless of their hidden
         * flag; "BTOM" passes only when not hidden and boardType is empty or
         * "BOARD_TYPE_WORKFLOW", e.g. an unhidden BTOM on a workflow board passes but a hidden one
         * does not; any other type is rejected.
         */
        fun isDisplayable(ntf: UserNotification): Boolean {
            // Check if dismissed
            if (ntf.isDismissed) return false
            return when (ntf.type) {
                "GAMM", "GIM", "GMGM", "MBM", "MTOM", "SADM", "SAM", "SBDM", "SDAM", "SHM", "TADM", "TASM", "TBDM", "TDAM", "TRAM", "TREM", "TRPM", "BORMM", "BIRMM", "TRADM", "TRBDM", "UCASM", "UCAIM", "TRROM" -> true
                "BTOM" ->                     // Check if hidden
                    !ntf.isHidden && (ntf.boardType.isEmpty() || ntf.boardType == "BOARD_TYPE_WORKFLOW")
                else -> false
            }
        }
    }
}
