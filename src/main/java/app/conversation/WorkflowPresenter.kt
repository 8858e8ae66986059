/*
 * Drives a workflow screen for one binder. It takes the workflow from the loader's account,
 * renders its milestones and steps sorted by orderNumber, and redraws them whenever the step store
 * reports milestone or step changes. initialize sets the binder that onViewCreate uses to start
 * fetching item details. A connect or a workflow state change then runs handleLoadSuccess, which
 * records the sync time, clears the session and rebuilds the workflow. The binder collection
 * listener and the EventBus subscription keep permissions and the view current, and cleanup
 * releases both registrations along with the loader and step store.
 */
package app.conversation

import com.belrazo.util.Log

import app.model.Feed
import app.model.UserBinder
import app.model.Workflow
import app.model.WorkflowMilestone
import app.model.WorkflowStep

import app.meet.BinderInteractor
import app.meet.BinderRoleCallback
import app.meet.BinderWorkflowInteractor
import app.meet.RemoteApi
import app.meet.ResultCallback
import app.meet.UserBinderInteractorImpl
import app.meet.WorkflowItemsCallback

import app.core.AppContext
import app.core.BinderCollectionListener

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import event.BusEvent

import app.mvp.Presenter

class WorkflowPresenter : Presenter<WorkflowView, UserBinder>, RemoteApi.SessionListener, BinderRoleCallback, WorkflowItemsCallback {
   /**
    * Cached workflow, null until the loader's account has a lastWorkflow; an absent lastWorkflow
    * never clears it.
    */
   private var workflow: Workflow?=null
   /**
    * Fetches item details and reports sync state to the listener registered in initialize; it also
    * records the dismissed time.
    */
   private var workflowLoader: BinderInteractor = BinderInteractor()
   /**
    * Holds the current workflow's milestones and steps and reports their changes back to this
    * presenter once init has run.
    */
   private val stepStore: BinderWorkflowInteractor = BinderWorkflowInteractor()
   private var binder: UserBinder? = null
   private var view: WorkflowView? = null

   /**
    * Reacts only to added or updated binders that share the current binder's boardId and have
    * isBoardType100 set, pushing their archive flags to the view; deletions and loads are ignored.
    */
   private val binderListener: BinderCollectionListener<UserBinder> = object : BinderCollectionListener<UserBinder> {
      override fun onBindersAdded(binders: Collection<UserBinder>) {
         val binder = binders.firstOrNull { it.boardId == this@WorkflowPresenter.binder?.boardId && it.isBoardType100 }
         binder?.let { view?.showBinderPermissions(it.isArchive, it.isAutoArchive) }
      }

      override fun onBindersUpdated(binders: Collection<UserBinder>) {
         val binder = binders.firstOrNull { it.boardId == this@WorkflowPresenter.binder?.boardId && it.isBoardType100 }
         binder?.let { view?.showBinderPermissions(it.isArchive, it.isAutoArchive) }
      }

      override fun onBindersDeleted(binders: Collection<UserBinder>?) {}
      override fun onBindersLoaded(binders: Collection<UserBinder>?) {}
   }

   /**
    * Takes the account's lastWorkflow when there is one, else keeps the cached workflow. With a
    * workflow it renders it with the local flag true, wires the step store to this presenter,
    * fetches binders and subscribes to milestones; with none the view gets empty lists and false.
    */
   private fun reinitWorkflow() {
      val account = workflowLoader.getAccount()
      if (account != null) {
         val wf = account.lastWorkflow
         if (wf != null) {
            Log.d(TAG, "reInitWorkflow: ")
            workflow=wf
         }
      }

      workflow?.let {
         view?.showWorkflow(
            it.milestones.sortedWith(InitialMilestoneComparator()),
            it.steps.sortedWith(InitialStepComparator()), true
         )
         stepStore.init(it, this, this)
         stepStore.fetchBinders(null)
         stepStore.subscribeMilestones(null)
      }
      if (workflow == null) view?.showWorkflow(emptyList(), emptyList(), false)
   }

   /**
    * Read-only access to the cached workflow for callers outside the presenter.
    */
   val workflowData: Workflow?
      get() = workflow

   /**
    * Re-renders the cached workflow with the local flag false and does nothing when none is
    * cached; every milestone and step change callback funnels here.
    */
   private fun reloadSteps() {
      Log.d(TAG, "reloadSteps: ")
      workflow?.let {
         view?.showWorkflow(
            it.milestones.sortedWith(ReloadMilestoneComparator()),
            it.steps.sortedWith(ReloadStepComparator()), false
         )
      }
   }

   /**
    * Runs after a connect or a workflow state change: it records the sync time, clears the loader
    * session, rebuilds the workflow and only then tells the view that loading succeeded.
    */
   private fun handleLoadSuccess() {
      Log.d(TAG, "handleLoadSuccess: ")
      updateLastSyncTime()
      workflowLoader.clearSession()
      reinitWorkflow()
      view?.onLoadSuccess()
   }

   override fun onItemsUpdated(milestones: MutableList<WorkflowMilestone>) {
      Log.d(TAG, "onWorkflowMilestonesUpdated: ")
      reloadSteps()
   }

   /**
    * Stores the current time as the dismissed time; the outcome is discarded.
    */
   private fun updateLastSyncTime() {
      workflowLoader.updateDismissedTime2(System.currentTimeMillis(), NoOpResultCallback())
   }

   override fun onEditorsAdded(steps: List<WorkflowStep>) {
      Log.d(TAG, "onWorkflowStepsCreated: ")
      reloadSteps()
   }

   override fun onItemsDeleted(milestones: MutableList<WorkflowMilestone>) {
      Log.d(TAG, "onWorkflowMilestonesDeleted: ")
      reloadSteps()
   }

   override fun onViewersAdded(steps: List<WorkflowStep>) {
      Log.d(TAG, "onWorkflowStepsUpdated: ")
      reloadSteps()
   }



   /**
    * Loads only while no workflow is cached, so later starts keep the one already found.
    */
   override fun onStart() {
      if (workflow == null) reinitWorkflow()
   }

   /**
    * Calls addMembers with the binder's id, falling back to an empty id when no binder is set, and
    * reports success or the error code and message to the view.
    */
   fun markAsUnarchived() {
      Log.d(TAG, "markAsUnarchived: ")
      val loader = UserBinderInteractorImpl()
      loader.addMembers(listOf(binder?.id?: ""), false, object : ResultCallback<List<String>> {
         override fun onSuccess(response: List<String>) {
            view?.onUnarchived()
         }

         override fun onError3(i: Int, message: String) {
            view?.onUnarchiveFailed(i, message)
         }
      })
   }

   override fun onItemsSaved(milestones: MutableList<WorkflowMilestone>) {
      Log.d(TAG, "onWorkflowMilestonesCreated: ")
      reloadSteps()
   }

   fun deleteMilestone(m: WorkflowMilestone) {
      Log.d(TAG, "deleteMilestone: ")
      view?.showProgress()
      // Progress is hidden on both outcomes. Errors are passed on to the view.
      stepStore.removeMilestone(m, object : ResultCallback<Void?> {
         override fun onSuccess(response: Void?) {
            view?.hideProgress()
         }

         override fun onError3(i: Int, message: String?) {
            view?.hideProgress()
            view?.showError(i, message)
         }
      })
   }

   /**
    * Releases what initialize and reinitWorkflow set up: disconnects the loader, closes the step
    * store, removes the binder listener and unregisters from EventBus.
    */
   override fun cleanup() {
      Log.d(TAG, "cleanup: ")
      workflowLoader.disconnect()
      stepStore.close()
      AppContext.get().binderCollection.removeListener(binderListener)
      EventBus.getDefault().unregister(this)
   }

   /**
    * Step store callback for a closed workflow, forwarded to the view as a deletion.
    */
   override fun onClose() {
      Log.d(TAG, "onWorkflowDeleted: ")
      view?.onWorkflowDeleted()
   }

   /**
    * The binder must have been set by initialize, otherwise the !! throws; the outcome of the call
    * is ignored.
    */
   fun applyArchiveState(archive: Boolean) {
      val loader = UserBinderInteractorImpl()
      loader.setBinderPublic(binder!!, archive, ArchiveResultCallback())
   }

   override fun onOwnersAdded(steps: List<WorkflowStep>) {
      Log.d(TAG, "onWorkflowStepsDeleted: ")
      reloadSteps()
   }

   /**
    * Only drops the view; listeners stay registered until cleanup.
    */
   override fun detachView() {
      view = null
   }

   /**
    * Registers with EventBus, keeps the binder and wires the loader's sync callbacks to the view;
    * it must precede onViewCreate, whose fetch depends on the binder.
    */
   override fun initialize(binder: UserBinder?) {
      Log.d(TAG, "initialize: ")
      EventBus.getDefault().register(this)
      this.binder = binder
      workflowLoader.addListener(object : RemoteApi.SyncListener {
         // A heartbeat reaches the view as a 404 error followed by a deleted-template notice.
         override fun onHeartbeat() {
            view?.showError(404, "flow template is deleted")
            view?.onTemplateDeleted()
         }

         override fun onConnected() {
            handleLoadSuccess()
         }

         override fun onDisconnected() {
            view?.onLoadSuccess()
         }

         // Only a true flag rebuilds the workflow.
         override fun onStateChanged(isWorkflow: Boolean) {
            if (isWorkflow) handleLoadSuccess()
         }

         override fun onStatus(status: Int, message: String?) {
            view?.showError(status, message)
         }

         // The count itself is not used; any count triggers a refresh.
         override fun onCount(count: Int) {

            view?.refresh()
         }
      })
      workflowLoader.setSessionListener(this)
      AppContext.get().binderCollection.addListener(binderListener)
   }

   @Subscribe
   fun onSubscribeEvent(event: BusEvent) {
      // Event 220 refreshes only when the current binder is in the set and has isBoardType100.
      // Event 218 refreshes once per feed of a listed type, so three matching feeds give three
      // refreshes.
      when (event.type) {
         // event data: the affected user binders
         220 -> {
            val binders = event.data as Collection<UserBinder>
            if (binders.contains(binder) && binder!!.isBoardType100) {
               view?.refresh()
            }
         }
         // event data: binder feeds
         218 -> {
            val feeds = event.data as List<Feed>
            feeds.forEach {
               if (it.type == 1229
                  || it.type == 1225
                  || it.type == 1200
                  || it.type == 610
                  || it.type == 1227
               ) {

                  view?.refresh()
               }
            }
         }
      }
   }

   /**
    * Stores the view and, when a binder is set, asks the loader for its item details.
    */
   override fun onViewCreate(view: WorkflowView?) {
      Log.d(TAG, "onViewCreate: ")
      this.view = view
      binder?.let { workflowLoader.fetchItemDetails(it, null) }
   }

   /**
    * Step store warning: broadcasts event 221, then refreshes the view.
    */
   override fun onWarning() {
      Log.d(TAG, "onWorkflowUpdated: ")
      EventBus.getDefault().post(BusEvent(221))
      view?.refresh()
   }

   /**
    * Passes the step to loadBinderInfo; on success StepUpdateCallback posts event 231.
    */
   fun removeStep(step: WorkflowStep) {
      stepStore.loadBinderInfo(step, StepUpdateCallback())
   }

   companion object {
      private const val TAG = "WorkflowContract"
   }
}
