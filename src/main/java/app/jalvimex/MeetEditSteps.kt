package app.jalvimex

import app.contacts.ContactItem
import app.flow2.ChatSearchRequest
import app.meet.BinderInteractor
import app.meet.ResultCallback
import app.model.BinderMember
import app.model.Team
import app.model.User
import app.model.UserBinder
import app.pdfform.MeetInfo
import app.util.DateTimeUtils
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// The meet editor's steps against the meets service, each waiting for the service's answer (a
// failed step answers null and the next step goes on).

private suspend fun <T> await(call: (ResultCallback<T>) -> Unit): T? = suspendCoroutine { cont ->
    var done = false
    call(object : ResultCallback<T> {
        override fun onSuccess(t: T) {
            if (!done) { done = true; cont.resume(t) }
        }

        override fun onError3(errorCode: Int, message: String?) {
            if (!done) { done = true; cont.resume(null) }
        }
    })
}

/** The edited fields to send: what the form holds, over the meet's saved values. */
fun buildMeetInfoChangesOf(presenter: BaseMeetPresenter, meetInfo: MeetInfo): MeetInfo {
    val changes = buildMeetInfoOf(presenter, presenter.meet)
    changes.name = meetInfo.name
    changes.agenda = meetInfo.agenda
    changes.startDate = meetInfo.startDate
    changes.endDate = meetInfo.endDate
    changes.timeZoneId = meetInfo.timeZoneId
    meetInfo.rrule?.let { changes.rrule = it }
    meetInfo.exdate?.let { changes.exdate = it }
    changes.remindOffset = meetInfo.remindOffset
    changes.isInternalOnly = meetInfo.isInternalOnly
    changes.isApprovalRequired = meetInfo.isApprovalRequired
    changes.isPasscodeRequired = meetInfo.isPasscodeRequired
    changes.isMuteOnEntry = meetInfo.isMuteOnEntry
    changes.isAutoRecord = meetInfo.isAutoRecord
    return changes
}

/** A meet's saved values as a MeetInfo. */
fun buildMeetInfoOf(presenter: BaseMeetPresenter, meet: UserBinder): MeetInfo {
    val info = MeetInfo()
    info.boardId = meet.boardId
    info.sessionKey = meet.meetSessionKey
    info.name = meet.meetTopic
    info.agenda = meet.meetAgenda
    info.startDate = Date(meet.scheduledStartTime)
    info.endDate = Date(meet.scheduledEndTime)
    info.timeZoneId = meet.meetTimezone
    info.rrule = meet.rrule
    info.exdate = meet.exdate
    info.remindOffset = meet.reminderInterval
    info.isInternalOnly = meet.isInternalOnly
    info.isApprovalRequired = meet.isApprovalRequired
    info.isPasscodeRequired = meet.isPasscodeRequired
    return info
}

/** Saves the changes on meet; statusChecking asks the invitees again (the time moved). */
suspend fun updateMeetInfoNewOf(
    presenter: BaseMeetPresenter, meet: UserBinder?, changes: MeetInfo, statusChecking: Boolean, silent: Boolean
): UserBinder? {
    meet ?: return null
    return await { cb ->
        presenter.meets.updateBinder(
            meet, null, changes.name, changes.startDate.time, changes.endDate.time, changes.timeZoneId,
            changes.agenda, changes.isAutoRecord, changes.rrule, changes.exdate, statusChecking, silent, null, null,
            changes.remindOffset, changes.isMuteOnEntry, changes.isInternalOnly, changes.isPasscodeRequired,
            changes.isApprovalRequired, cb
        )
    }
}

/** Invites the contacts picked (people by user id or email, teams by id) to meet. */
suspend fun preInviteMemberOf(
    presenter: BaseMeetPresenter, meet: UserBinder?, contacts: List<ContactItem<*>>, direct: Boolean,
    silent: Boolean, originalBoardId: String? = null
) {
    meet ?: return
    val request = ChatSearchRequest()
    val userIds = ArrayList<String>()
    val emails = ArrayList<String>()
    val teamIds = ArrayList<String>()
    for (contact in contacts) {
        when (val o = contact.entity) {
            is Team -> o.teamId?.let { teamIds.add(it) }
            is User -> if (!o.userId.isNullOrEmpty()) userIds.add(o.userId) else if (!o.email.isNullOrEmpty()) emails.add(o.email)
        }
    }
    if (userIds.isEmpty() && emails.isEmpty() && teamIds.isEmpty()) return
    request.setUserIds(userIds)
    request.setEmails(emails)
    request.setTeamIds(teamIds)
    await<Void> { cb ->
        presenter.meets.updateBinderInfo(meet, meet.meetTopic, request, direct, silent, originalBoardId, cb)
    }
}

/** Takes members off meet's board. */
suspend fun removeMembersOf(presenter: BaseMeetPresenter, meet: UserBinder?, members: List<BinderMember>) {
    meet ?: return
    val board = BinderInteractor(meet.board)
    for (member in members) {
        await<Void> { cb -> board.removeUser(member, cb) }
    }
    board.release()
}

/** My own reminder for the meet. */
suspend fun setUserRemindStatic(presenter: BaseMeetPresenter, interval: Long) {
    val meet = presenter.meet ?: return
    await<Void> { cb -> presenter.meets.updateBinderTime(meet, interval, cb) }
}

/** Schedules a new meet from info (an occurrence split off its series). */
suspend fun scheduleMeetNewOf(presenter: BaseMeetPresenter, info: MeetInfo): UserBinder? = await { cb ->
    presenter.meets.createMeetBinder(
        info.name, info.startDate.time, info.endDate.time, info.timeZoneId, info.boardId, info.agenda,
        info.isAutoRecord, info.rrule, info.remindOffset, info.isInternalOnly, info.isPasscodeRequired,
        info.isApprovalRequired, null, null, cb
    )
}

/**
 * Marks this occurrence as changed in its series: its start goes into the series' exception
 * dates, so the series no longer holds it.
 */
suspend fun tagOriginalRecurringMeetDateOf(presenter: BaseMeetPresenter, updated: Boolean) {
    val meet = presenter.meet ?: return
    if (!updated) return
    val date = DateTimeUtils.formatWithPattern(meet.scheduledStartTime, "yyyyMMdd'T'HHmmss")
    val old = meet.meetExDate.replace("EXDATE:", "")
    val changes = buildMeetInfoOf(presenter, meet)
    changes.exdate = if (old.isEmpty()) date else "$old,$date"
    updateMeetInfoNewOf(presenter, meet, changes, false, true)
}
