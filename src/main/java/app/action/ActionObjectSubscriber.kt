/*
 * Watches one action object (a transaction, task or signature file) or a workflow in a remote
 * room, and turns status changes and deletions into numbered BusEvent posts on the default
 * EventBus. subscribe or subscribeToWorkflow sets mBinderObject, then loadBinder creates a
 * BinderInteractor; once onStateChanged fires, subscribeToBaseObject picks one watcher by the
 * room's isUserType flag and the object's runtime type. Each watcher snapshots the current status
 * in a field, posts only when a later callback sees a different value, and then stores that value.
 * unsubscribe closes the watchers and resets the flags, so the next subscribe starts again with a
 * fresh interactor.
 */
package app.action

import event.BusEvent
import app.meet.BinderFileManager
import app.meet.BinderInteractor
import app.meet.BinderRoleCallback
import app.meet.BinderWorkflowInteractor
import app.meet.BinderWorkflowService
import app.meet.BoardService
import app.meet.ChatService
import app.meet.RemoteApi
import app.meet.TodoAttachmentLoader
import app.model.Binder2
import app.model.BinderEntity
import app.model.Document2
import app.model.Feed
import app.model.Room
import app.model.Task
import app.model.Transaction
import app.model.Workflow
import app.model.WorkflowStep
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import model.FeedActivity

class ActionObjectSubscriber {
    /**
     * Rebuilt from the subscribed object's or workflow's id on every subscribe call. Its
     * isUserType flag chooses between the workflow path and the per-type paths, and it also
     * suppresses the delete and status events.
     */
    lateinit var mBinderObject: Room
    /**
     * The step watcher. subscribeWorkflowStep closes and replaces it, so each call leaves one
     * current watcher.
     */
    private var subscription: BinderWorkflowService? = null
    private var todoSubscription: BoardService? = null
    /**
     * Guards subscribeWorkflow so the board listener is registered once per loaded interactor;
     * unsubscribe resets it.
     */
    private var workflowSubscribed = false
    /**
     * Assigned in loadBinder on the first load. Because it is lateinit, reading it earlier throws,
     * and unsubscribe reads it.
     */
    lateinit var mBinderInteractor: RemoteApi
    /**
     * Set only when the subscribed object is a Transaction, Task or Document2. Other types and
     * subscribeToWorkflow leave the previous value, and while it is null subscribeWorkflowStep
     * does nothing.
     */
    private var workflowStep: WorkflowStep? = null
    /**
     * This field, signatureStatus, workflowStatus and transactionStatus hold the last status each
     * watcher saw. Each is set when its watcher starts and again after every matching callback, so
     * events fire only on a change between two observations.
     */
    private var workflowStepStatus = 0
    private var signatureSubscription: ChatService? = null
    private var signatureStatus = 0
    private var workflowStatus = 0
    private var transactionStatus = 0
    lateinit var mBaseObject: BinderEntity
    /**
     * The task's last seen isDone value, compared in onBoardClosed.
     */
    private var todoDone = false
    /**
     * Set once fetchDetails has been started. Later loadBinder calls skip the fetch and subscribe
     * at once; unsubscribe resets it.
     */
    private var binderLoaded = false

    /**
     * Posts event 223 with mBaseObject. User-type rooms skip it, so they get only workflow events.
     */
    private fun postDeleteEvent() {
        if (!mBinderObject.isUserType) {
            Log.d("ActionObjectSubscriber", "postActionObjectDeleteEvent mBaseObject = {}", mBaseObject)
            EventBus.getDefault().post(BusEvent(mBaseObject, 223))
        }
    }

    /**
     * Same guard as postDeleteEvent, but posts event 226.
     */
    private fun postStatusChangeEvent() {
        if (!mBinderObject.isUserType) {
            Log.d("ActionObjectSubscriber", "postActionObjectStatusChangeEvent mBaseObject = {}", mBaseObject)
            EventBus.getDefault().post(BusEvent(mBaseObject, 226))
        }
    }

    private fun subscribeWorkflow() {
        Log.d("ActionObjectSubscriber", "subscribeWorkflow: ")
        if (!workflowSubscribed) {
            // Snapshot taken before the listener is registered, so the first onWarning posts only
            // if the status has really moved.
            workflowStatus = mBinderObject.lastWorkflow.status
            mBinderInteractor.setBoardListener(object : RemoteApi.SessionListener {
                override fun onStart() {
                }

                override fun onWarning() {
                    // The status is read again from the room on each callback. Only a change into
                    // 20 or 30 posts anything, and the snapshot is updated either way.
                    val newStatus = mBinderObject.lastWorkflow.status
                    if (workflowStatus != newStatus && (newStatus == 20 || newStatus == 30)) {
                        if (newStatus == 30) {
                            // allPending stays true unless some step has status 30, and it stays
                            // true when there are no steps. Example: snapshot 10 and new status 30
                            // with step statuses 20 and 10 post 227 and then 232; if one step were
                            // 30, only 232 is posted.
                            var allPending = true
                            val steps = mBinderObject.lastWorkflow.steps
                            for (step in steps) {
                                if (step.status == 30) {
                                    allPending = false
                                }
                            }
                            if (allPending) {
                                Log.d("ActionObjectSubscriber", "Post event ActionEvent.ACTION_WORKFLOW_IS_CANCELED")
                                EventBus.getDefault().post(BusEvent(mBaseObject, 227))
                            }
                        }
                        // Posted for both 20 and 30, after 227 when that applies.
                        EventBus.getDefault().post(BusEvent(mBaseObject, 232))
                    }
                    workflowStatus = newStatus
                }

                override fun onClose() {
                }
            })
            mBinderInteractor.clearSession()
            workflowSubscribed = true
        }
    }

    /**
     * Starts a step watcher for workflowStep on the room's last workflow. The listener gets this
     * subscriber so it can update workflowStepStatus.
     */
    private fun subscribeWorkflowStep() {
        if (workflowStep != null) {
            workflowStepStatus = workflowStep!!.status
            // The previous watcher is closed before the field is overwritten, so it is not left
            // open without a reference.
            subscription?.close()
            subscription = BinderWorkflowInteractor()
            subscription!!.init(mBinderObject.lastWorkflow, WorkflowStepListener(workflowStep!!, this))
            subscription?.fetchBinders(null)
        }
    }

    /**
     * Reached only from subscribeToBaseObject after an is Task check, so the casts below hold. Any
     * earlier loader is cleared before a new one is attached.
     */
    private fun subscribeTodo() {
        Log.d("ActionObjectSubscriber", "subscribeTodo")
        todoDone = (mBaseObject as Task).isDone

        todoSubscription?.clear()
        todoSubscription = TodoAttachmentLoader()
        todoSubscription!!.attachListener(mBaseObject as Task, object : BoardService.BoardListener {
            // onBoardUpdated is treated as the task being removed, and it posts the delete event.
            override fun onBoardUpdated() {
                Log.d("ActionObjectSubscriber", "onTodoDeleted")
                postDeleteEvent()
            }

            override fun onBoardClosed() {
                Log.d("ActionObjectSubscriber", "onTodoUpdated")
                val isDone = (mBaseObject as Task).isDone
                if (todoDone != isDone && isDone) {
                    postStatusChangeEvent()
                }
                todoDone = isDone
            }

            // The activity and member callbacks are not used.
            override fun onActivitiesAdded(feeds: MutableList<FeedActivity?>?) {}

            override fun onActivitiesUpdated(feeds: MutableList<FeedActivity?>?) {}

            override fun onActivitiesDeleted(feeds: MutableList<FeedActivity?>?) {}

            override fun onMembersAdded(users: MutableList<Binder2>?) {}

            override fun onMembersChanged(users: MutableList<Binder2>?) {}

            override fun onMembersRemoved(users: MutableList<Binder2>?) {}

            override fun onBoardRefreshed() {}
        })
    }

    private fun subscribeTransaction() {
        Log.d("ActionObjectSubscriber", "subscribeTransaction")
        transactionStatus = (mBaseObject as Transaction).status

        mBinderInteractor.setItemsListener(object : RemoteApi.ItemsListener {
            override fun onItemsAdded(list: MutableList<Transaction>?) {
                Log.d("ActionObjectSubscriber", "onBinderTransactionsUpdated")
                // Membership is tested with contains, so it depends on Transaction equality. The
                // status is read from the held mBaseObject, not from the list entry, and a change
                // posts only while the transaction isOpen.
                if (list != null && list.contains(mBaseObject)) {
                    val newStatus = (mBaseObject as Transaction).status
                    if (transactionStatus != newStatus && (mBaseObject as Transaction).isOpen) {
                        postStatusChangeEvent()
                    }
                    transactionStatus = newStatus
                }
            }

            override fun onItemsChanged(list: MutableList<Transaction>?) {
                Log.d("ActionObjectSubscriber", "onBinderTransactionsDeleted")
                // When onItemsChanged includes the transaction, it is treated as a deletion.
                if (list != null && list.contains(mBaseObject)) {
                    postDeleteEvent()
                }
            }

            // Only logged.
            override fun onItemsRemoved(list: MutableList<Transaction>?) {
                Log.d("ActionObjectSubscriber", "onBinderTransactionsCreated")
            }
        })
        mBinderInteractor.fetchRecentItems(null)
    }

    /**
     * Watches the signature file through a BinderFileManager bound to the room, replacing any
     * earlier one, then calls listPending(null).
     */
    private fun subscribeSignatureFile() {
        Log.d("ActionObjectSubscriber", "subscribeSignatureFile")
        signatureStatus = (mBaseObject as Document2).status
        signatureSubscription?.close()
        signatureSubscription = BinderFileManager()
        signatureSubscription!!.sendRequest(mBinderObject, null, object : ChatService.ResultListener {
            override fun onSuccess(files: MutableList<Document2>?) {
                Log.d("ActionObjectSubscriber", "onSignatureFilesUpdated files = " + files)
                if (files != null && files.contains(mBaseObject)) {
                    val status = (mBaseObject as Document2).status
                    // signatureStatus is snapshotted when subscribing, so only a real status
                    // change counts. The event fires only when the file is closed.
                    if (status != signatureStatus) {
                        if ((mBaseObject as Document2).isClosed) {
                            postStatusChangeEvent()
                        }
                    }
                    signatureStatus = status
                }
            }

            // Only logged.
            override fun onFailure(files: MutableList<Document2>?) {
                Log.d("ActionObjectSubscriber", "onSignatureFilesCreated files = " + files)
            }

            // When onPartial includes the file, it is treated as a deletion.
            override fun onPartial(files: MutableList<Document2>?) {
                Log.d("ActionObjectSubscriber", "onSignatureFilesDeleted files = " + files)
                if (files != null && files.contains(mBaseObject)) {
                    postDeleteEvent()
                }
            }
        })
        signatureSubscription!!.listPending(null)
    }

    /**
     * User-type rooms take the workflow path whatever mBaseObject's type is. Otherwise the first
     * matching type wins, and any other type subscribes to nothing.
     */
    private fun subscribeToBaseObject() {
        if (mBinderObject.isUserType) {
            subscribeWorkflow()
            subscribeWorkflowStep()
        } else if (mBaseObject is Transaction) {
            subscribeTransaction()
        } else if (mBaseObject is Task) {
            subscribeTodo()
        } else if (mBaseObject is Document2) {
            subscribeSignatureFile()
        }
    }

    private fun loadBinder() {
        Log.d("ActionObjectSubscriber", "loadBinder: ")
        if (!binderLoaded) {
            // A new interactor is built on each first load. Its listener calls
            // subscribeToBaseObject, so watchers start only after fetchDetails reports back.
            mBinderInteractor = BinderInteractor()
            mBinderInteractor.addListener(object : RemoteApi.EmptySyncListener() {

                override fun onStateChanged(result: Boolean) {
                    Log.d("ActionObjectSubscriber", "onBinderLoadSuccess")
                    subscribeToBaseObject()
                }
            })
            mBinderInteractor.fetchDetails(mBinderObject.boardId, null)
            // Set as soon as the fetch starts, not on success, so a second call made before the
            // callback subscribes immediately.
            binderLoaded = true
        } else {
            subscribeToBaseObject()
        }
    }

    /**
     * The room is built from the object's own id, and watchers start through loadBinder.
     */
    fun subscribe(baseObject: BinderEntity) {
        Log.d("ActionObjectSubscriber", "subscribe: ")

        mBinderObject = Room(baseObject.id)
        mBaseObject = baseObject

        if (mBaseObject is Transaction) {
            workflowStep = (baseObject as Transaction).workflowStep
        } else if (mBaseObject is Task) {
            workflowStep = (baseObject as Task).workflowStep
        } else if (mBaseObject is Document2) {
            workflowStep = (baseObject as Document2).workflowStep
        }

        loadBinder()
    }

    /**
     * mBaseObject is not set here; it keeps whatever an earlier subscribe call stored.
     */
    fun subscribeToWorkflow(workflow: Workflow) {
        Log.d("ActionObjectSubscriber", "subscribe: ")

        mBinderObject = Room(workflow.id)

        loadBinder()
    }

    /**
     * Must follow a subscribe call, because disconnect reads the lateinit mBinderInteractor.
     * Resetting both flags makes the next subscribe build a new interactor and register the
     * workflow listener again.
     */
    fun unsubscribe() {
        Log.d("ActionObjectSubscriber", "cleanup: ")
        if (subscription != null) {
            subscription!!.close()
            subscription = null
        }
        if (todoSubscription != null) {
            todoSubscription!!.clear()
            todoSubscription = null
        }
        if (signatureSubscription != null) {
            signatureSubscription!!.close()
            signatureSubscription = null
        }
        mBinderInteractor.disconnect()

        workflowSubscribed = false
        binderLoaded = false
    }

    /**
     * Reads a new Room built from mBinderObject.boardId rather than mBinderObject itself. Returns
     * true when the last workflow has at least one step or child.
     */
    fun hasWorkflowChildren(): Boolean {
        val room = Room(mBinderObject.boardId)
        val workflow = room.lastWorkflow
        return workflow.steps.isNotEmpty() || workflow.children.isNotEmpty()
    }

    /**
     * Bound to one step and its subscriber. It reads and writes the subscriber's
     * workflowStepStatus and posts with the subscriber's mBaseObject.
     */
    private class WorkflowStepListener(private val workflowStep: WorkflowStep, private val subscriber: ActionObjectSubscriber) : BinderRoleCallback {

        /**
         * Not used.
         */
        override fun onEditorsAdded(steps: List<WorkflowStep>) {
        }

        override fun onViewersAdded(steps: List<WorkflowStep>) {
            Log.d("ActionObjectSubscriber", "onWorkflowStepsUpdated steps = " + steps)
            // Membership is tested with contains, while the status comes from the held
            // workflowStep. A change into 30 or 20 posts 225, and the snapshot is updated either
            // way. Example: snapshot 10 and status 20 post 225, and a later callback that still
            // sees 20 posts nothing.
            if (steps.contains(workflowStep)) {
                val newStatus = workflowStep.status
                if (newStatus != subscriber.workflowStepStatus && (newStatus == 30 || newStatus == 20)) {
                    Log.d("ActionObjectSubscriber", "onWorkflowStepsUpdated workflowStepStatus = {}", newStatus)
                    Log.d("ActionObjectSubscriber", "Post event ActionEvent.ACTION_WORKFLOW_STEP_FINISHED")
                    EventBus.getDefault().post(BusEvent(subscriber.mBaseObject, 225))
                }
                subscriber.workflowStepStatus = newStatus
            }
        }

        override fun onOwnersAdded(steps: List<WorkflowStep>) {
            Log.d("ActionObjectSubscriber", "onWorkflowStepsDeleted steps = " + steps)
            if (steps.contains(workflowStep)) {
                Log.d("ActionObjectSubscriber", "Post event ActionEvent.ACTION_WORKFLOW_STEP_DELETED")
                // Posts 224 with the step itself as the payload, while the other events carry
                // mBaseObject.
                EventBus.getDefault().post(BusEvent(workflowStep, 224))
            }
        }
    }
}
