/*
 * Applies an edit to every meet of a recurring series. The edited rule in meetInfo is compared
 * with the current meet's stored rule. If the rules differ, the original meet is rewritten with
 * cleared exception dates and every other meet in the list is deleted. Otherwise the exception
 * dates are adjusted for a changed date or time of day, and single exception meets that now fall
 * before the new start are deleted. The same remove-members, update, invite sequence is then run
 * on the original and on each remaining meet, and each of those meets' binder is opened and
 * released around the work. The presenter's isUpdating flag and the view's progress indicator
 * bracket the whole run.
 */
package app.jalvimex

import app.contacts.ContactItem
import app.pdfform.MeetInfo
import com.belrazo.binder.ui.vo.RepeatEntity
import com.belrazo.util.Log
import app.model.BinderMember
import app.links.DialogUtils
import java.util.Calendar
import java.util.Date
import app.text.StringUtil
import app.core.AppContext
import core.ICalFactory
import app.util.DateTimeUtils

/**
 * Bundles the edited values (meetInfo), the contacts to invite and the members to remove for one
 * "apply to all" update of the presenter's current meet.
 */
internal class UpdateRecurringMeetAllCoroutine(
    private val presenter: JalviMexEditPresenter,
    private val contacts: List<ContactItem<*>>,
    private val existingMembers: List<BinderMember>,
    private val meetInfo: MeetInfo
) {
    /**
     * Meant to run inside a coroutine, since it is a suspend function; it works on the presenter's
     * mMeet and meetList and reports completion through the view.
     */
    suspend fun invokeSuspend() {
        presenter.isUpdating = true
        presenter.view?.showProgress()
        var flag = false
        val localContactRef = ArrayList<ContactItem<*>>()
        localContactRef.addAll(contacts)
        val localMemberRef = ArrayList<BinderMember>()
        localMemberRef.addAll(existingMembers)
        val originalMeet = presenter.mMeet
        // all other meets of the series except the one being edited
        val meetListCopy = presenter.meetList?.filter { it != originalMeet }?.toMutableList()

        DialogUtils.bindRRule(presenter.mMeet.rRule, meetInfo)
        val iCalFactory: ICalFactory = AppContext.getInstance().icalFactory
        val rRuleInfo: RepeatEntity = iCalFactory.provider.fromRRule(presenter.mMeet.rRule)
        val existingRRule = iCalFactory.provider.toRRule(rRuleInfo)
        // This is evaluated before meetInfo.exDates is rewritten further down, so it reflects the
        // edit exactly as it was received.
        val isRecurrenceChanged = presenter.isRecurrenceChanged(meetInfo)
        val isRruleChange = existingRRule != meetInfo.rRule
        Log.d("JalviMexEditPresenterImpl", "updateRecurringMeetInfoWithTypeAll isRruleChange = " + isRruleChange)
        if (isRruleChange) {
            if (localMemberRef.isNotEmpty()) {
                presenter.removeMembers(originalMeet, localMemberRef)
            }
            // The old exception dates belong to the old rule and are dropped.
            meetInfo.exDates = ""
            // When the edit removes the rule entirely, the meet's original session key is also set
            // to empty.
            if (StringUtil.isEmpty(meetInfo.rRule)) {
                presenter.updateOriginalSessionKey(presenter.mMeet, "")
            }
            val meetInfoChanges = presenter.buildMeetInfoChanges(meetInfo)
            presenter.updateMeetInfoNew(originalMeet, meetInfoChanges, true, false)
            if (localContactRef.isNotEmpty()) {
                presenter.inviteMembers(originalMeet, localContactRef, false, false)
            }
            if (meetListCopy != null) {
                // a changed rule replaces the whole series, so the old exception meets go away
                for (cloneMeet in meetListCopy) {
                    if (presenter.currentMeet == cloneMeet) {
                        flag = true
                    }
                    presenter.deleteNormalMeetNew(cloneMeet)
                }
            }
        } else {
            // The day is compared with isSameDay. The time compares only hour and minute in the
            // default time zone, so 09:30:00 against 09:30:45 does not count as a time change.
            val isDateChanged = !DateTimeUtils.isSameDay(meetInfo.date.time, presenter.mMeet.scheduledStartTime)
            val calendar1 = Calendar.getInstance()
            calendar1.time = meetInfo.date
            val calendar2 = Calendar.getInstance()
            calendar2.time = Date(presenter.mMeet.scheduledStartTime)
            val isTimeChanged = !(calendar1.get(Calendar.HOUR_OF_DAY) == calendar2.get(Calendar.HOUR_OF_DAY) && calendar1.get(Calendar.MINUTE) == calendar2.get(Calendar.MINUTE))
            val exDateString = presenter.mMeet.meetExDate.replace("EXDATE:", "")
            var exDates: MutableList<String> = ArrayList()
            // Without this guard, splitting an empty string would yield one empty entry rather
            // than an empty list.
            if (exDateString.isNotEmpty()) {
                exDates = exDateString.split(",").toMutableList()
            }

            Log.d("JalviMexEditPresenterImpl", "updateRecurringMeetInfoWithTypeAll isDateChanged = " + isDateChanged + " isTimeChanged = " + isTimeChanged + " exDates = " + exDateString)
            if (isDateChanged) {
                // single exception meets that now lie before the new start of the series
                val badExDateMeets = presenter.meetList
                    ?.filter { it != originalMeet }
                    ?.filter { !it.isRecurringMeet }
                    ?.filter { it.scheduledStartTime < meetInfo.date.time }
                Log.d("JalviMexEditPresenterImpl", "updateRecurringMeetInfoWithTypeAll deleteExceptionMeets = " + badExDateMeets)
                // Meets that are about to be deleted are taken out of meetListCopy, so the update
                // loop below never touches them.
                if (badExDateMeets != null && meetListCopy != null) {
                    meetListCopy.removeAll(badExDateMeets)
                }

                if (badExDateMeets != null) {
                    for (deleteMeet in badExDateMeets) {
                        if (presenter.currentMeet == deleteMeet) {
                            flag = true
                        }

                        val dateString = DateTimeUtils.formatWithPattern(deleteMeet.scheduledStartTime, "yyyyMMdd")
                        // Drops every exception entry whose text begins with the deleted meet's
                        // yyyyMMdd date, whatever its time part.
                        exDates.removeAll(exDates.filter { it.startsWith(dateString) })
                        Log.d("JalviMexEditPresenterImpl", "$deleteMeet dateStr = $dateString")
                        presenter.deleteNormalMeetNew(deleteMeet)
                    }
                }

                // The result is written even if no meet was deleted; an empty list becomes an
                // empty string.
                meetInfo.exDates = exDates.joinToString(",")
                Log.d("JalviMexEditPresenterImpl", "updateRecurringMeetInfoWithTypeAll meetInfo.exDates = " + meetInfo.exDates)
            }

            // This runs on the list as already pruned by the date step. For example, with a new
            // start of 14:00, the entry yyyyMMddT093000 becomes yyyyMMddT140000.
            if (isTimeChanged) {
                // keep the date part of each exception date and move it to the new start time
                val timeString = DateTimeUtils.formatWithPattern(meetInfo.date.time, "HHmmss")
                Log.d("JalviMexEditPresenterImpl", "updateRecurringMeetInfoWithTypeAll timeStr = " + timeString)
                val newExDates = ArrayList<String>()
                for (exceptionString in exDates) {
                    val dateTime = exceptionString.substring(0, exceptionString.indexOf("T") + 1)
                    newExDates.add(dateTime + timeString)
                }
                meetInfo.exDates = newExDates.joinToString(",")
                Log.d("JalviMexEditPresenterImpl", "updateRecurringMeetInfoWithTypeAll meetInfo.exDates = " + meetInfo.exDates)
            }

            if (localMemberRef.isNotEmpty()) {
                presenter.removeMembers(originalMeet, localMemberRef)
            }

            // This is computed after meetInfo.exDates has been rewritten, so adjusted exception
            // dates are part of the comparison.
            val isScheduleChanged = presenter.isScheduleChanged(meetInfo, false)
            val meetInfoChanges = presenter.buildMeetInfoChanges(meetInfo)
            // Members are still removed and contacts still invited even when this update is
            // skipped.
            if (isRecurrenceChanged) {
                presenter.updateMeetInfoNew(originalMeet, meetInfoChanges, isScheduleChanged, false)
            }
            if (localContactRef.isNotEmpty()) {
                presenter.inviteMembers(originalMeet, localContactRef, false, false)
            }

            // The series' new length, which is reapplied on each meet's own date.
            val duration = meetInfo.endDate.time - meetInfo.date.time
            if (meetListCopy != null) {
                for (cloneMeet in meetListCopy) {
                    // The binder stays open for this meet's updates and is released at the end of
                    // the iteration.
                    val binderSession = presenter.openMeetBinder(cloneMeet)
                    if (localMemberRef.isNotEmpty()) {
                        presenter.removeMembers(cloneMeet, localMemberRef)
                    }
                    if (isScheduleChanged) {
                        // new time of day on the exception meet's own date, same duration
                        val calendar = Calendar.getInstance()
                        calendar.time = meetInfo.date
                        val meetCalendar = Calendar.getInstance()
                        meetCalendar.time = Date(cloneMeet.scheduledStartTime)
                        // Only year, month and day are replaced, so the time of day from
                        // meetInfo.date is kept. A meet on day B at 09:00, edited to start at
                        // 14:00 for one hour, becomes day B from 14:00 to 15:00.
                        calendar.set(meetCalendar.get(Calendar.YEAR), meetCalendar.get(Calendar.MONTH), meetCalendar.get(Calendar.DAY_OF_MONTH))
                        meetInfoChanges.startDate = calendar.time
                        meetInfoChanges.endDate = Date(meetInfoChanges.startDate!!.time + duration)
                        if (cloneMeet.isRecurringMeet && cloneMeet.meetExDate.isNotEmpty()) {
                            val timeString = DateTimeUtils.formatWithPattern(calendar.time.time, "HHmmss")
                            val newExDates = ArrayList<String>()
                            val meetExDateString = cloneMeet.meetExDate.replace("EXDATE:", "")
                            var meetExDates: List<String> = ArrayList()
                            if (meetExDateString.isNotEmpty()) {
                                meetExDates = meetExDateString.split(",").toMutableList()
                            }
                            for (exceptionString in meetExDates) {
                                val dateTime = exceptionString.substring(0, exceptionString.indexOf("T") + 1)
                                newExDates.add(dateTime + timeString)
                            }
                            meetInfoChanges.exDates = newExDates.joinToString(",")
                        } else {
                            meetInfoChanges.exDates = null
                        }
                    }
                    if (isRecurrenceChanged) {
                        presenter.updateMeetInfoNew(cloneMeet, meetInfoChanges, isScheduleChanged, false)
                    }
                    if (localContactRef.isNotEmpty()) {
                        presenter.inviteMembers(cloneMeet, localContactRef, false, false)
                    }
                    binderSession.release()
                }
            }
        }

        // The reminder is changed only when the edited value differs from the one on the current
        // meet.
        if (meetInfo.remindTime != presenter.mMeet.remindTime) {
            presenter.setUserRemind(meetInfo.remindTime)
        }

        // These lines clear the updating flag and the progress indicator and disable Save before
        // the view is told the update has finished.
        presenter.isUpdating = false
        presenter.view?.hideProgress()
        presenter.view?.setSaveEnabled(false)
        presenter.view?.onUpdateFinished()
    }
}
