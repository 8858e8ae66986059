/*
 * Saves edits to a meeting from the edit screen, either for an ordinary meeting or for one
 * occurrence of a recurring one. UpdateNormalMeetInfo launches its work on the main dispatcher.
 * For the owner, that work checks the duration limit, removes members, updates fields, invites
 * contacts and syncs the reminder interval; anyone else can only remove and invite.
 * UpdateRecurringMeetInfoWork instead schedules a new meet built from the current one, re-invites
 * its attendees, then applies removals, field changes and invites to that new meet. On success
 * both paths hide progress, disable saving and close the view.
 */
package app.jalvimex

import app.links.DialogUtils
import app.model.BinderMember
import app.contacts.ContactItem
import app.pdfform.MeetInfo
import app.util.UserCapUtil
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import event.BusEvent

internal open class JalviMexEditPresenterImplNew : BaseMeetPresenter() {
    /**
     * Holds the inputs for one save of an ordinary meeting: contactList holds the contacts to
     * invite and memberList the members to remove.
     */
    internal class UpdateNormalMeetInfo(
        private val meetInfo: MeetInfo,
        private val presenter: JalviMexEditPresenterImplNew,
        private val contactList: MutableList<ContactItem<*>>,
        private val memberList: MutableList<BinderMember>
    ) {
        private class UpdateNormalMeetInfoWork(
            private val meetInfo: MeetInfo,
            private val presenter: JalviMexEditPresenterImplNew,
            private val contactList: MutableList<ContactItem<*>>,
            private val memberList: MutableList<BinderMember>
        ) {
            suspend fun execute() {
                Log.d(
                    "JalviMexEditPresenterImpl",
                    "updateNormalMeetInfo(), meeting info = {}",
                    meetInfo
                )
                presenter.view?.showProgress()
                // Both lists are copied with the ArrayList copy constructor, so the steps below
                // use the contents as they were when the save began.
                val toAddList = ArrayList<ContactItem<*>>(contactList)
                val removeList = ArrayList<BinderMember>(memberList)
                // get the current meet
                val meet = presenter.meet ?: return
                // Only the owner may change meeting fields; other users take the member-only
                // branch below.
                if (meet.isOwner) {
                    // The limit is checked against the difference of the end and start time
                    // values. When it returns true, progress is hidden and the save stops, so
                    // nothing is removed or updated and the screen stays open.
                    if (UserCapUtil.checkMeetDurationLimit(meetInfo.endDate.time - meetInfo.startDate.time)) {
                        presenter.view?.hideProgress()
                        return
                    }
                    // remove members first
                    if (removeList.isNotEmpty()) {
                        removeMembersOf(presenter, meet, removeList)
                    }
                    // check the link
                    DialogUtils.checkLinks(meetInfo.links, meetInfo)
                    // whether the meet info is changed
                    val needStatusChecking =
                        presenter.isMeetChanged(meetInfo, false)
                    // update meet info
                    val updateMeetInfo = buildMeetInfoChangesOf(presenter, meetInfo)
                    // needStatusChecking is worked out before this update runs and is passed into
                    // it, together with the change set built just above.
                    updateMeetInfoNewOf(presenter, presenter.meet, updateMeetInfo, needStatusChecking, false)
                    // add new members
                    if (toAddList.isNotEmpty()) {
                        preInviteMemberOf(presenter, presenter.meet, toAddList, false, false)
                    }
                    // update user remind status
                    if (meetInfo.meetReminderInterval != presenter.meet.meetReminderInterval) {
                        // The reminder is only written when the edited interval differs from the
                        // meet's current one.
                        setUserRemindStatic(presenter, meetInfo.meetReminderInterval)
                    }
                } else {
                    // invite or remove members only
                    if (removeList.isNotEmpty()) {
                        removeMembersOf(presenter, meet, removeList)
                    }
                    // add new members
                    if (toAddList.isNotEmpty()) {
                        preInviteMemberOf(presenter, presenter.meet, toAddList, false, false)
                    }
                }
                // Reached from both branches once every call above has returned; finishing the
                // view ends the edit screen.
                presenter.view?.hideProgress()
                presenter.view?.setSaveEnabled(false)
                presenter.view?.finish()
            }
        }

        /**
         * Runs the work in a new coroutine on the main dispatcher of the receiving scope, so the
         * view calls inside it run on the main thread; the returned Job lets callers wait for it
         * or cancel it.
         */
        fun CoroutineScope.execute() = launch(Dispatchers.Main) {
            UpdateNormalMeetInfoWork(meetInfo, presenter, contactList, memberList).execute()
        }
    }

    /**
     * Saves edits to a single occurrence of a recurring meeting by moving that occurrence into a
     * newly scheduled meet.
     */
    private class UpdateRecurringMeetInfoWork(
        private val presenter: JalviMexEditPresenterImplNew,
        private val meetInfo: MeetInfo?,
        private val contactList: MutableList<ContactItem<*>>,
        private val memberList: MutableList<BinderMember>
    ) {
        suspend fun execute() {
            // A missing host, meet or meetInfo ends the save silently, before progress is shown.
            presenter.host ?: return
            val meet = presenter.meet ?: return
            meetInfo ?: return
            Log.d(
                "JalviMexEditPresenterImpl",
                "updateRecurringMeetInfoWithTypeThis(), meeting info = {}",
                meetInfo
            )
            // A duration over the limit also returns before progress is shown, so there is nothing
            // to hide.
            if (UserCapUtil.checkMeetDurationLimit(meetInfo.endDate.time - meetInfo.startDate.time)) {
                return
            }

            // copy contact and member lists
            val toAddList = ArrayList<ContactItem<*>>(contactList)
            val removeList = ArrayList<BinderMember>(memberList)
            // Set before the new meet is scheduled and restored if scheduling fails; it stays true
            // even if a later step returns early.
            val wasRecurringUpdated = presenter.recurringUpdated
            presenter.recurringUpdated = true
            presenter.view?.showProgress()
            // create a new meet
            val newMeetInfo = buildMeetInfoOf(presenter, meet)
            // With boardId and sessionKey cleared, the scheduled copy does not carry the current
            // meet's board or session.
            newMeetInfo.boardId = null
            newMeetInfo.sessionKey = ""
            // A null result means scheduling failed: the flag goes back to its earlier value and
            // progress is hidden, so the screen stays usable.
            val newMeet = scheduleMeetNewOf(presenter, newMeetInfo) ?: run {
                presenter.recurringUpdated = wasRecurringUpdated
                presenter.view?.hideProgress()
                return
            }
            // invite all current attendees of this occurrence, except hosts and removed users
            val audioMembers = ArrayList<ContactItem<*>>()
            val videoMembers = ArrayList<ContactItem<*>>()
            for (member in presenter.attendeeList) {
                if (!member.isHost && !member.isRemoved) {
                    // Attendees are split into audio-only, when video is off and either type check
                    // matches, and video for all others. The two groups are invited separately
                    // with different flags.
                    if (!member.isVideoOn && (member.attendeeType() == 0 || member.joinType() == 10)) {
                        audioMembers.add(ContactItem(member))
                    } else {
                        videoMembers.add(ContactItem(member))
                    }
                }
            }

            // Both groups are invited to the new meet, passing the current meet's boardId.
            preInviteMemberOf(presenter, newMeet, audioMembers, true, true, presenter.meet.boardId)
            preInviteMemberOf(presenter, newMeet, videoMembers, false, true, presenter.meet.boardId)

            // remove attendee list first
            if (removeList.isNotEmpty()) {
                // Removals act on the new meet, so users removed in the editor are dropped from
                // the attendees just re-invited.
                removeMembersOf(presenter, newMeet, removeList)
            }
            // update the meet info
            if (presenter.isRecurrenceChanged(meetInfo)) {
                // check if status changed
                val needStatusChecking =
                    presenter.isMeetChanged(meetInfo, false)
                // Field changes are applied only when isRecurrenceChanged reports a difference.
                // The description and recurrence rule are cleared in the change set, so the new
                // meet takes on neither.
                val updateMeetInfo = buildMeetInfoChangesOf(presenter, meetInfo)
                // clear description
                updateMeetInfo.setDescription(null)
                // clear rrule
                updateMeetInfo.setRecurrenceRule("")
                updateMeetInfoNewOf(presenter, newMeet, updateMeetInfo, needStatusChecking, false)
            }
            if (toAddList.isNotEmpty()) {
                preInviteMemberOf(presenter, newMeet, toAddList, false, false)
            }
            // mark this occurrence is updated
            tagOriginalRecurringMeetDateOf(presenter, true)
            // After the original occurrence is tagged, the new meet is posted on the default
            // EventBus with event code 211.
            EventBus.getDefault().post(
                BusEvent(
                    newMeet,
                    211
                )
            )
            // Same closing steps as the ordinary save, run only after every step above has
            // completed.
            presenter.view?.hideProgress()
            presenter.view?.setSaveEnabled(false)
            presenter.view?.finish()
        }
    }

}
