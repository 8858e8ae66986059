/*
 * Presents a workflow to a BinderView once the remote connection is ready. init must run first: it
 * stores the user binder, registers on the EventBus and adds a sync listener whose connect
 * callbacks call loadBinder. loadBinder caches the account's last workflow, shows it and starts
 * fetching. attachView fetches details only for a binder that init stored. Bus event 220 and the
 * onWarning callback show the cached workflow again, and destroy disconnects and unregisters from
 * the bus.
 */
package app.conversation

import app.meet.BinderInteractor
import app.meet.BinderWorkflowInteractor
import app.meet.RemoteApi
import app.model.UserBinder
import app.model.Workflow
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import event.BusEvent
import app.mvp.Presenter

class BinderPresenter : Presenter<BinderView, UserBinder>, RemoteApi.SessionListener {

    private var view: BinderView? = null
    private val binderManager: BinderInteractor
    private val taskHelper: BinderWorkflowInteractor
    private var meet: UserBinder? = null
    private var binder: Workflow? = null

    init {
        binderManager = BinderInteractor()
        taskHelper = BinderWorkflowInteractor()
    }

    override fun init(binder: UserBinder?) {
        // This pairs with unregister in destroy. EventBus rejects a second registration of the
        // same subscriber, so init should run only once per instance.
        EventBus.getDefault().register(this)

        this.meet = binder

        // Both onConnected and a state change to connected call loadBinder, so it can run again on
        // each reconnect.
        binderManager.addListener(object : RemoteApi.EmptySyncListener() {

            override fun onConnected() {
                this@BinderPresenter.loadBinder()
            }

            override fun onStateChanged(connected: Boolean) {
                if (connected) {
                    this@BinderPresenter.loadBinder()
                }
            }

            override fun onStatus(code: Int, message: String) {
                // The view is null after detachView, so errors that arrive while detached are
                // dropped.
                this@BinderPresenter.view?.showError(code, message)
            }

            override fun onHeartbeat() {
                view?.showError(404, "flow template is deleted")
            }
        })
    }

    override fun attachView(view: BinderView?) {
        this.view = view

        val meet = this.meet
        if (meet != null) {
            // When init stored no binder, nothing is fetched here.
            binderManager.fetchItemDetails(meet, null)
        }
    }

    override fun detachView() {
        view = null
    }

    override fun start() {

    }

    override fun onClose() {
        view?.showLoading()
    }

    override fun destroy() {
        binderManager.disconnect()
        EventBus.getDefault().unregister(this)
    }

    private fun loadBinder() {
        val session = binderManager.account
        // With no account or no last workflow, nothing is shown and binder stays null.
        if (session != null) {
            val workflow = session.lastWorkflow
            if (workflow != null) {
                binder = workflow
                view?.showBinder(workflow)
                taskHelper.fetchBinders(workflow, null)
                // Registering as the session listener is what routes onWarning and onStart back to
                // this presenter.
                binderManager.setSessionListener(this)
                binderManager.clearSession()
            }
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        if (event.code == 220) {
            val binders = event.data as Collection<UserBinder>
            // This reacts only when the event's collection holds this presenter's binder and that
            // binder reports isBoardType100.
            if (binders.contains(meet) && meet!!.isBoardType100) {
                view?.showBinder(binder!!)
            }
        }
    }

    override fun onWarning() {
        EventBus.getDefault().post(BusEvent(221))
        // This relies on loadBinder having cached a workflow first, since the non-null assertion
        // throws otherwise.
        view?.showBinder(binder!!)
    }

    override fun onStart() {
        start()
    }
}
