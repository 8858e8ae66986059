package app.jalvimex

import android.text.TextUtils
import app.contacts.ContactItem
import app.meet.BinderInteractor
import app.meet.ResultCallback
import app.meet.SessionManager
import app.model.BinderMember
import app.model.Item
import app.model.UserBinder
import app.pdfform.MeetInfo
import app.util.BinderUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The meet editor's presenter (JalviMexEditFragment): loads the meet into the view, says what the
 * user may change, and saves an edit through the meets service: a single meet in place
 * (UpdateNormalMeetInfo), a recurring one for the whole series (UpdateRecurringMeetAllCoroutine).
 */
internal class JalviMexEditPresenter : JalviMexEditPresenterImplNew(), MeetEditContract {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var saveType = 10
    private var invitees: List<ContactItem<*>> = emptyList()

    /** Set while a series update runs. */
    var isUpdating = false

    /** The series' meet (the one opened), the occurrence being edited, and the other meets of the series. */
    val mMeet: UserBinder get() = meet
    val currentMeet: UserBinder get() = meet
    var meetList: List<UserBinder>? = null

    override fun onMeetInfoChanged(view: JalviMexView) {
        bindView(view)
        loadAttendees()
        val me = SessionManager.getInstance().currentUser?.userId
        view.onMeetInfoLoaded(meet, isAutoRecordEnabled() || meet.board.isAutoRecording)
        view.onSettingsLoaded(meet.board)
        view.onContactsChanged(attendeeList.filter { it.userId != me })
        if (meet.isRecurringMeet && !TextUtils.isEmpty(meet.meetSessionKey)) {
            meets.searchBinders(meet.meetSessionKey, object : ResultCallback<Collection<UserBinder>> {
                override fun onSuccess(t: Collection<UserBinder>) {
                    meetList = ArrayList(t)
                }

                override fun onError3(errorCode: Int, message: String?) {
                    meetList = null
                }
            })
        }
    }

    override fun hasEditPermission(): Boolean = BinderUtil.canUpdateMeet(meet)

    override fun getOwnerName(): String = host?.displayName ?: meet.board.owner?.displayName ?: ""

    override fun isMeetInfoChanged(meetInfo: MeetInfo): Boolean = isRecurrenceChanged(meetInfo)

    override fun isMeetChanged(meetInfo: MeetInfo): Boolean = isRecurrenceChanged(meetInfo)

    override fun isAutoRecordEnabled(): Boolean = SessionManager.getInstance().org.isMeetAutoRecordingEnabled

    override fun toContactItems(members: List<BinderMember>): List<ContactItem<*>> = members.map { ContactItem(it) }

    override fun toMeetItems(members: List<BinderMember>): List<ContactItem<*>> = toContactItems(members)

    override fun getBinderId(): String? = meet.boardId

    override fun getMeetName(): String? = meet.meetTopic

    override fun setInvitees(invitees: List<ContactItem<*>>) {
        this.invitees = ArrayList(invitees)
    }

    override fun showMeetParticipants(participants: List<ContactItem<*>>) = setInvitees(participants)

    override fun getMembers(): List<Item> = ArrayList<Item>(attendeeList)

    override fun getMeetRecords(): List<BinderMember> = attendeeList

    override fun setMeetStatus(status: Int) {
        saveType = status
    }

    override fun canEditMeet(): Boolean = BinderUtil.canEditMeet(meet)

    override fun isMeetRecurring(): Boolean = meet.isRecurringMeet

    override fun isRepeating(): Boolean = meet.isRecurringMeet

    override fun isOriginalMeet(): Boolean = TextUtils.isEmpty(meet.originalSessionKey)

    /** Tags on the meet's board (the outside vendor's recording type ...). */
    override fun setMeetProperties(property: Map<String, String>) {
        BinderInteractor(meet.board).saveSettings(property, null)
    }

    override fun onMenuAction(key: Int) {
        if (key == 30) deleteMeet()
    }

    /** A single meet: the form's changes, the invitees removed and added. */
    override fun updateMeetDetails(
        meetInfo: MeetInfo, records: List<ContactItem<*>>, downloads: List<ContactItem<*>>, attachments: List<BinderMember>
    ) {
        with(UpdateNormalMeetInfo(meetInfo, this, ArrayList(downloads), ArrayList(attachments))) { scope.execute() }
    }

    /** A recurring meet: the change goes to every meet of the series. */
    override fun updateMeetView(updated: MeetInfo, recipients: List<ContactItem<*>>, records: List<BinderMember>, scope: Int) {
        this.scope.launch { UpdateRecurringMeetAllCoroutine(this@JalviMexEditPresenter, recipients, records, updated).invokeSuspend() }
    }

    override fun updateMeetRepeat(meetInfo: MeetInfo, participants: List<ContactItem<*>>, records: List<BinderMember>) =
        updateMeetView(meetInfo, participants, records, saveType)

    override fun deleteMeet() {
        scope.launch {
            view?.showProgress()
            deleteNormalMeetNew(meet)
            view?.hideProgress()
            view?.finish()
        }
    }

    override fun deleteRecurringMeet(saveType: Int) {
        scope.launch {
            view?.showProgress()
            meetList?.filter { it != meet }?.forEach { deleteNormalMeetNew(it) }
            deleteNormalMeetNew(meet)
            view?.hideProgress()
            view?.finish()
        }
    }

    fun buildMeetInfoChanges(meetInfo: MeetInfo): MeetInfo = buildMeetInfoChangesOf(this, meetInfo)

    suspend fun removeMembers(meet: UserBinder, members: List<BinderMember>) = removeMembersOf(this, meet, members)

    suspend fun inviteMembers(meet: UserBinder, contacts: List<ContactItem<*>>, direct: Boolean, silent: Boolean) =
        preInviteMemberOf(this, meet, contacts, direct, silent)

    suspend fun updateMeetInfoNew(meet: UserBinder, changes: MeetInfo, statusChecking: Boolean, silent: Boolean) =
        updateMeetInfoNewOf(this, meet, changes, statusChecking, silent)

    /** A meet that is no longer recurring leaves its series. */
    suspend fun updateOriginalSessionKey(meet: UserBinder, key: String) {
        BinderInteractor(meet.board).saveSettings(mapOf("original_session_key" to key), null)
    }

    /** Takes the meet off my list. */
    suspend fun deleteNormalMeetNew(meet: UserBinder) = suspendCoroutine<Unit> { cont ->
        meets.fetchBinder(meet, object : ResultCallback<UserBinder> {
            override fun onSuccess(t: UserBinder) = cont.resume(Unit)
            override fun onError3(errorCode: Int, message: String?) = cont.resume(Unit)
        })
    }

    /** The meet's board, to change its members; released by the caller. */
    fun openMeetBinder(meet: UserBinder): BinderInteractor = BinderInteractor(meet.board)

    suspend fun setUserRemind(interval: Long) = setUserRemindStatic(this, interval)

    override fun cleanup() {
        scope.cancel()
        super<JalviMexEditPresenterImplNew>.cleanup()
    }
}
