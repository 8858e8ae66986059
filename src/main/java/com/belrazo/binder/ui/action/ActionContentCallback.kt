package com.belrazo.binder.ui.action

import app.contacts.ContactItem
import com.belrazo.binder.model.entity.ActionTemplate
import meetrequest.DetailItem
import meetrequest.MeetRequestDetails

/** The meeting-request side of the action details screen. */
interface ActionContentCallback : CommitListener {
    /** The assignee picked this start time (ms): the meeting is scheduled for it. */
    fun onProgress(subApiTaskId: Long)

    /** Opens the list of the request's participants. */
    fun onItemsLoaded(participants: List<ContactItem<*>>?)

    fun onDetailsLoaded(
        details: MeetRequestDetails?, items: List<DetailItem>?, template: ActionTemplate?, canEditTemplate: Boolean,
        isExternal: Boolean, participants: List<ContactItem<*>>?, canViewParticipants: Boolean
    )

    override fun confirmTime(time: Long) = onProgress(time)

    override fun showMembers(items: List<ContactItem<*>>?) = onItemsLoaded(items)
}
