/*
 * Skips inviting assignees for a null or empty list, but always invites team members, then runs
 * the callback.
 */
package com.belrazo.binder.ui.action

suspend fun ActionViewModel<*>.sendInviteRequest(
    emails: List<String>?,
    callback: (() -> Unit)?
) {

    if (!emails.isNullOrEmpty()) {
        inviteAssignees(emails)
    }

    inviteTeamMembersAsIndividual(emails)

    callback?.invoke()
}
