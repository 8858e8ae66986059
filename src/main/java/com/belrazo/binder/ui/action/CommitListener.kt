package com.belrazo.binder.ui.action

import app.contacts.ContactItem

/** What a meeting request's header asks its screen to do. */
interface CommitListener {
    /** The assignee confirmed this start time (ms): the meeting is scheduled. */
    fun confirmTime(time: Long)

    /** Lists the people the meeting request is for. */
    fun showMembers(items: List<ContactItem<*>>?)
}
