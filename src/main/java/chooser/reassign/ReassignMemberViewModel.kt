/*
 * Supplies a member picker with a name-sorted list of room members, optionally with workflow roles
 * added, and keeps presence data for those members. initialize must run first, because every
 * interactor is a lateinit field; it subscribes to presence, creates the interactors and requests
 * room details. Each connection state change, and each workflow completion, reloads the list.
 * loadData fetches members, posts the sorted list and subscribes at most 200 members to presence,
 * and later presence updates patch the cached members. release removes the listeners and
 * disconnects.
 */
package chooser.reassign

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.meet.BinderInteractor
import app.meet.BinderWorkflowInteractor
import app.meet.BinderWorkflowService
import app.meet.PresenceApi
import app.meet.RemoteApi
import app.meet.ResultCallback
import app.meet.WorkflowCompletionListener

import app.model.BinderMember
import app.model.Room
import app.model.User

import app.util.UserNameUtil

import app.core.AppContext
import app.meet.PresenceManager

import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ReassignMemberViewModel : ViewModel(), WorkflowCompletionListener, PresenceApi.PresenceListener {

    private lateinit var workflowInteractor: BinderWorkflowService
    private lateinit var mBinderInteractor: RemoteApi
    private lateinit var mPresenceManager: PresenceManager
    /**
     * Cache of the last fetch; presence updates write into these objects, and it becomes null when
     * the fetch fails.
     */
    private var members: List<BinderMember>? = null
    private lateinit var mBinderObject: Room

    /**
     * Read by loadData: when true, workflow roles for which isStringValueEmpty returns true are
     * added to the list.
     */
    var isIncludeBinderMembers = false

    private var isEnabled = true

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    fun isEnabled(): Boolean {
        return isEnabled
    }

    val membersLiveData = MutableLiveData<List<User>>()
    val addSuccessLiveData = MutableLiveData<Boolean>()
    val labelUpdateLiveData = MutableLiveData<Boolean>()

    private fun bindWorkflowInteractor() {
        val workflow = mBinderObject.lastWorkflow
        workflowInteractor.run {
            bind(workflow)
            // Registers this view model for onComplete; this runs on every state change, whatever
            // the connected value.
            addListener(this@ReassignMemberViewModel)
        }
    }

    private val userNameComparator = Comparator<User> { o1, o2 -> compareByUserName(o1, o2) }

    private fun compareByUserName(user1: User, user2: User): Int {
        val userName1 = UserNameUtil.getPlainName(user1)
        val userName2 = UserNameUtil.getPlainName(user2)
        // String.compareTo is case-sensitive, so "Zed" sorts before "adam" because uppercase
        // letters have lower code points.
        return userName1.compareTo(userName2)
    }

    /**
     * Bridges the callback into the coroutine: success resumes with the list and any error resumes
     * with null, so callers must handle null.
     */
    private suspend fun requestMembers() = suspendCoroutine<List<BinderMember>?> {
        mBinderInteractor.fetchFilteredUsers(true, object : ResultCallback<List<BinderMember>> {
            override fun onSuccess(response: List<BinderMember>) {
                it.resume(response)
            }

            override fun onError3(errorCode: Int, message: String) {
                it.resume(null)
            }
        })
    }

    /**
     * Each status updates the first member with the same userId, and statuses for unknown users
     * are skipped; addSuccessLiveData is still posted once per batch.
     */
    override fun onPresenceUpdated(datas: Collection<PresenceApi.PresenceStatus>) {
        datas.forEach { presenceStatus ->
            members?.find { member -> presenceStatus.userId == member.userId }?.let { member ->
                member.displaySequence = presenceStatus.displaySequence
            }
        }
        addSuccessLiveData.postValue(true)
    }

    fun release() {
        // Call this when the screen goes away so the presence manager and the interactors stop
        // notifying this view model.
        workflowInteractor.removeListener(this)
        mBinderInteractor.disconnect()
        mPresenceManager.removeListener(this)
    }

    fun initialize(binderObject: Room) {
        mPresenceManager = AppContext.getInstance().presenceManager
        mPresenceManager.addListener(this)
        workflowInteractor = BinderWorkflowInteractor()
        this.mBinderObject = binderObject
        mBinderInteractor = BinderInteractor()
        mBinderInteractor.addListener(object : RemoteApi.EmptySyncListener() {
            override fun onStateChanged(connected: Boolean) {
                super.onStateChanged(connected)
                bindWorkflowInteractor()
                loadData()
            }

            override fun onMembersLoaded(members: List<BinderMember>) {
                super.onMembersLoaded(members)
            }

            override fun onMembersAdded2(members: List<BinderMember>) {
                super.onMembersAdded2(members)
            }

            override fun onMembersRemoved2(members: List<BinderMember>) {
                super.onMembersRemoved2(members)
            }
        })
        // The sync listener is registered before this request, so the state change that the
        // request leads to reaches it and starts loading.
        mBinderInteractor.fetchDetails(mBinderObject.id, null)
    }

    private fun loadData() {
        viewModelScope.launch() {
            val usersList = arrayListOf<User>()
            // Suspends until the fetch callback fires; a null result leaves usersList empty apart
            // from any roles.
            members = requestMembers()
            members?.forEachIndexed { _, member ->
                usersList.add(member)
            }

            if (isIncludeBinderMembers) {
                val workflow = mBinderObject.lastWorkflow
                if (workflow != null) {
                    workflow.roles.filter { wfRole -> wfRole.isStringValueEmpty() }.forEach { role ->
                        usersList.add(role)
                    }
                }
            }

            usersList.sortWith(userNameComparator)
            membersLiveData.postValue(usersList)
            // Only BinderMember entries can be subscribed, so added roles are dropped here unless
            // they are BinderMember instances; with 250 members, the 200 that sort first by name
            // are subscribed.
            val subscriberList = usersList.filterIsInstance<BinderMember>()
            // presence subscription is limited to the first 200 members
            if (subscriberList.size <= 200) {
                addMembers(subscriberList)
            } else {
                addMembers(subscriberList.subList(0, 200))
            }
        }
    }

    override fun onComplete() {
        loadData()
    }

    fun createLabel(label: String) {
        // Sends the label as a one-element list; success posts true and any error posts false to
        // labelUpdateLiveData.
        workflowInteractor.fetchUsers(listOf(label), object : ResultCallback<Void?> {
            override fun onSuccess(response: Void?) {
                labelUpdateLiveData.postValue(true)
            }

            override fun onError3(errorCode: Int, errorMessage: String?) {
                labelUpdateLiveData.postValue(false)
            }
        })
    }

    fun addMembers(members: List<BinderMember>) {
        // Success posts true to addSuccessLiveData; errors post nothing.
        mPresenceManager.subscribeMembers(members, object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                addSuccessLiveData.postValue(true)
            }

            override fun onError3(errorCode: Int, message: String) {

            }
        })
    }

    companion object
}
