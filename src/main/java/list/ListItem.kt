package list

import app.contacts.ContactItem

/**
 * A row of a member list (a meeting request's participants): the contact rows the participant
 * screen (MeetRequestParticipantActivity) takes.
 */
typealias ListItem<T> = ContactItem<T>
