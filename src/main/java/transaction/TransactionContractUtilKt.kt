/*
 * Builds the member list and meet details that a TransactionPresenter shows for a meet-request
 * transaction. queryMeetRequestInfo is the entry point: it parses the action details from
 * baseObject.customData, gathers the owner, first-step assignee and participant ids, then branches
 * on requestCode. For code 100 it only maps ids to role labels from the arguments; for other codes
 * it launches a coroutine that, depending on baseObject.status, either resolves ids to contacts
 * and may fetch scheduled users, or loads the meet binder. The private suspend helpers wrap
 * callback loaders with suspendCancellableCoroutine so the coroutine can await them in sequence.
 * Results reach the screen through TransactionView.showRequestInfo, which can be called twice in
 * one pass.
 */
package transaction

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import app.callback.CompletionListener
import app.core.AppContext
import com.belrazo.binder.ui.chat.ChatController
import app.meet.ResultCallback
import app.meet.SessionManager
import app.model.BinderUpdate
import app.model.Room
import app.model.User
import app.model.UserBinder
import app.model.WorkflowRole
import parcel.ParcelUtils
import app.contacts.ContactItem
import app.schedule.ActionDetailsModel
import app.schedule.ScheduledUsersLoader
import app.schedule.ScheduledUser
import app.text.StringUtil
import app.user.BinderMapper
import app.util.WorkflowUtil
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Calendar

/**
 * Returns the room's users whose userId is in unfindIds, in the room's order; a null allUsers
 * yields an empty list. Ids with no matching user are simply absent, so callers compare sizes to
 * tell whether every id was matched.
 */
private fun findMembersByIds(
    binderObject: Room,
    unfindIds: List<String>
): MutableList<User> {
    val foundUsers: MutableList<User> = ArrayList()
    binderObject.allUsers?.filter { unfindIds.contains(it.userId) }?.let { foundUsers.addAll(it) }
    return foundUsers
}

/**
 * Suspends until the contact directory answers; a successful list is returned as is, while any
 * error resumes with null instead of throwing, so callers treat null as nothing found.
 */
private suspend fun queryUsersByIds(members: List<String>): List<BinderUpdate>? {
    return suspendCancellableCoroutine { continuation ->
        AppContext.getInstance().contactDirectory.fetchUsersByIds(
            members,
            object : ResultCallback<List<BinderUpdate>> {
                override fun onSuccess(results: List<BinderUpdate>) {
                    continuation.resume(results, null)
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    continuation.resume(null, null)
                }
            })
    }
}

/**
 * Returns a MeetWrapper on both outcomes: the loaded binder on completion, which may itself be
 * null, or a null binder on error with the canceled flag taken from the error code.
 */
private suspend fun TransactionPresenter.queryMeetByMeetId(meetId: String): MeetWrapper {
    return suspendCancellableCoroutine { continuation ->
        BinderMapper.loadMeetByMeetId(meetId, object : CompletionListener<UserBinder> {
            override fun onCompleted(userBinder: UserBinder?) {
                Log.i("TransactionContractUtil", "queryMeetByMeetId: completed")
                continuation.resume(
                    MeetWrapper(
                        binder = userBinder
                    ),
                    null
                )
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(
                    "TransactionContractUtil",
                    "queryMeetByMeetId: errorCode={}, errorMsg={}",
                    errorCode,
                    message
                )
                // error code 7: the meet was canceled
                if (errorCode == 7) {
                    continuation.resume(MeetWrapper(null, true), null)
                } else {
                    continuation.resume(MeetWrapper(null, false), null)
                }

            }
        })
    }

}

/**
 * Asks ScheduledUsersLoader about the users over a window that starts two hours after now and ends
 * at the last millisecond of the day containing start plus the meet duration. Example: now 10:00
 * and a 90 minute duration give start 12:00 and end 13:30, so maxEndTime becomes 23:59:59.999 of
 * that day. coroutineScope is forced with !! at the call.
 */
private suspend fun TransactionPresenter.queryUsersInMeetWindow(
    coroutineScope: CoroutineScope?,
    meetResultData: ActionDetailsModel,
    userIds: List<String>
): List<ScheduledUser>? {
    return suspendCancellableCoroutine { continuation ->
        // the window starts two hours from now
        val startTime = Calendar.getInstance().timeInMillis + 7200000
        // endTime only picks the calendar day; the fields set below move it to that day's end in
        // the device's default time zone.
        val endTime = meetResultData.duration + startTime
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = endTime
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        val maxEndTime = calendar.timeInMillis
        ScheduledUsersLoader.fetchUsersInWindow(
            coroutineScope!!, userIds,
            startTime, maxEndTime,
            meetResultData.timeZone, {
                // Results are passed on only while baseObject.status is still 10.
                if (baseObject.status == 10) {
                    continuation.resume(it, null)
                }
            }, { _, _ ->
                continuation.resume(null, null)
            }
        )
    }
}

/**
 * Returns userIds unchanged when there is no room, otherwise the ids minus the room's deleted
 * members; order is kept in both cases.
 */
suspend fun TransactionPresenter.excludeDeletedMemberIdsOrAll(
    userIds: List<String>,
    binderObject: Room?
): List<String> {
    val unFindIds = if (binderObject == null) {
        userIds
    } else {
        excludeDeletedMemberIds(binderObject, userIds)
    }
    return unFindIds

}

/**
 * Keeps each id that is not the userId of any deleted member, preserving order and duplicates;
 * when deletedMembers is null the check is never true, so every id is kept.
 */
private fun excludeDeletedMemberIds(binderObject: Room, members: List<String>): MutableList<String> {
    val unfindIds = ArrayList<String>()
    for (item in members) {
        val deletedList = binderObject.deletedMembers?.map {
            it.userId
        }
        if (deletedList?.contains(item) != true) {
            unfindIds.add(item)
        }
    }
    return unfindIds
}

/**
 * Produces ContactItems in this order: found users, then unnamed or participant-named LocalContact
 * placeholders for unresolved ids, then one GoogleContact per non-empty participant email and one
 * LocalContact per non-empty participant phone. Standard users resolve through the remote
 * directory query, others through local lookups; both paths then try the room's user list before
 * an id is counted as unresolved.
 */
suspend fun TransactionPresenter.queryUserObjectByIds(
    meetResultData: ActionDetailsModel,
    userIds: List<String>,
    binderObject: Room
): List<ContactItem<*>> {
    val contactObjects = ArrayList<ContactItem<*>>()
    // ids that could not be resolved to a user object
    val unfindMembers = ArrayList<String>()
    if (userIds.isNotEmpty()) {
        val foundObjects = ArrayList<User>()
        // Non-standard users resolve locally: the current user is matched by id directly, other
        // ids are tried as user id, then email, then phone, and the first non-null result is used.
        if (!SessionManager.getInstance().currentUser.isStandardUser) {
            for (item in userIds) {
                val userObject =
                    if (item == SessionManager.getInstance().currentUser.userId) {
                        SessionManager.getInstance().currentUser
                    } else {
                        AppContext.getInstance().contactDirectory.findUserById(item)
                            ?: AppContext.getInstance().contactDirectory.findUserByEmail(item)
                            ?: AppContext.getInstance().contactDirectory.findUserByPhone(item)
                    }
                if (userObject != null) {
                    foundObjects.add(userObject)
                }
            }

            // Runs only when fewer objects than ids were found; missing ids are then worked out by
            // comparing against found userIds, so an id that matched by email or phone also lands
            // in unfindIds because its userId differs.
            if (foundObjects.size < userIds.size) {
                val unfindIds = ArrayList<String>()
                for (items in userIds) {
                    if (!foundObjects.map { it.userId }.contains(items)) {
                        unfindIds.add(items)
                    }
                }

                // Ids still missing are looked up among the room's users before being treated as
                // unresolved.
                val foundMembers = findMembersByIds(binderObject, unfindIds)

                if (foundMembers.size == unfindIds.size) {
                    foundObjects.addAll(foundMembers)
                } else {
                    foundObjects.addAll(foundMembers)
                    val unFindIds = ArrayList<String>()
                    for (items in unfindIds) {
                        if (!foundMembers.map { it.userId }.contains(items)) {
                            unFindIds.add(items)
                        }
                    }
                    // Only ids that are neither matched nor deleted members become placeholders;
                    // deleted members are left out of the result.
                    unfindMembers.addAll(excludeDeletedMemberIds(binderObject, unFindIds))
                }
            }
        } else {
            // A null result, which means the query failed, leaves every id unresolved and sends
            // all of them to the room lookup below.
            val results = queryUsersByIds(userIds)

            // Equal size is taken as every id having come back; otherwise partial results are kept
            // and the missing ids are found by userId.
            if (results != null && results.size == userIds.size) {
                foundObjects.addAll(results)
            } else {
                if (results != null) {
                    foundObjects.addAll(results)
                }
                val unfindIds = ArrayList<String>()
                for (item in userIds) {
                    if (results?.map { it.userId }?.contains(item) != true) {
                        unfindIds.add(item)
                    }
                }
                val unFindObjects = findMembersByIds(binderObject, unfindIds)

                if (unFindObjects.size == unfindIds.size) {
                    foundObjects.addAll(unFindObjects)
                } else {
                    foundObjects.addAll(unFindObjects)

                    val unfindIdsI = ArrayList<String>()
                    for (items in unfindIds) {
                        if (!unFindObjects.map { it.userId }.contains(items)) {
                            unfindIdsI.add(items)
                        }
                    }

                    unfindMembers.addAll(excludeDeletedMemberIds(binderObject, unfindIdsI))
                }
            }
        }
        // Directory or remote matches come first, then room matches, each wrapped as a
        // ContactItem.
        for (item in foundObjects) {
            contactObjects.add(ContactItem.wrap(item))
        }
    }
    // Email and phone entries come from all participants, whether or not those participants were
    // also resolved above, so one person can appear both as a user and as an email or phone entry.
    val email =
        meetResultData.participants?.map { it.email }?.filter { it.isNullOrEmpty() != true }
    val phone =
        meetResultData.participants?.map { it.phoneNumber }?.filter { it.isNullOrEmpty() != true }

    // show the contacts that could not be resolved
    for (item in unfindMembers) {
        // The placeholder takes its name and userId from the owner when the id matches, otherwise
        // from the participant with that userId; with no match both fall back to an empty string.
        val owner = meetResultData.owner
        val participant = if (owner?.userId == item) {
            meetResultData.owner
        } else {
            meetResultData.participants?.find { it.userId == item }
        }
        val unknownItem = LocalContact()

        unknownItem.name = if (!participant?.name.isNullOrEmpty()) {

            participant?.name ?: ""

        } else {
            ""
        }

        unknownItem.userId = participant?.userId ?: ""

        val contactItem = ContactItem.wrap(unknownItem)
        contactObjects.add(contactItem)
        Log.i("TransactionContractUtil", "queryUserObjectByIds: unFindIds -> ${unknownItem.name}")
    }
    email?.forEach {
        val emailItem = GoogleContact()
        emailItem.email = it
        val contactItem = ContactItem.wrap(emailItem)
        contactObjects.add(contactItem)
        Log.i("TransactionContractUtil", "queryUserObjectByIds: email -> $it")
    }
    phone?.forEach {
        val phoneItem = LocalContact()
        phoneItem.phoneNum = it
        val contactItem = ContactItem.wrap(phoneItem)
        contactObjects.add(contactItem)
        Log.i("TransactionContractUtil", "queryUserObjectByIds: phone -> $it")
    }
    return contactObjects
}

/**
 * Ids are collected unique and in order: owner if non-empty, then the first step's assignee, then
 * each non-empty participant id. Request code 100 is handled synchronously at the end; any other
 * code launches the coroutine below and returns at once. baseObject is forced with !! and steps[0]
 * is read, so both must be present.
 */
fun TransactionPresenter.queryMeetRequestInfo(
    coroutineScope: CoroutineScope,
    requestCode: Int,
    arguments: Bundle) {
    val meetRequestData =
        ChatController.parseActionDetails(baseObject!!.customData)
    val userIds = ArrayList<String>()
    meetRequestData.owner?.userId?.let {
        if (it.isNotEmpty()) {
            userIds.add(it)
        }
    }
    // Unlike owner and participant ids, the assignee id is added without an emptiness check.
    val assignee = baseObject.steps[0].assignee
    val assigneeId = assignee.userId
    val myselfAssigned = assignee.isMyself()
    if (!userIds.contains(assigneeId)) {
        userIds.add(assigneeId)
    }
    meetRequestData.participants?.forEach {
        val userId = it.userId ?: ""
        if (userId.isNotEmpty() && !userIds.contains(userId)) {
            userIds.add(userId)
        }
    }
    if (requestCode != 100) {
        // For code 101 each collected id is replaced by the user assigned to the first role key
        // the id contains; ids containing no key, or whose key maps to null, are dropped. Example:
        // ids [a, x_roleA] with key roleA keep only roleA's assigned user id, provided a contains
        // no key.
        if (requestCode == 101) {
            // role keys are replaced by the ids of the users assigned to them
            val roleNames = ParcelUtils.unwrap(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    arguments.getParcelable(
                        "workflow_assigned_roles",
                        Parcelable::class.java
                    )
                else
                    arguments.getParcelable<Parcelable>("workflow_assigned_roles")
            ) as Map<String, UserObjectVO>?
            val assignedUserIds = ArrayList<String>()
            // When the unwrapped map is null no id is kept, so userIds ends up empty.
            for (item in userIds) {
                if (roleNames != null) {
                    for (key in roleNames.keys) {
                        if (!StringUtil.isEmpty(item) && item.contains(key)) {
                            val userObjectVO = roleNames[key]
                            if (userObjectVO != null) {
                                val user = userObjectVO.toUserObject()
                                assignedUserIds.add(user.userId)
                            }
                            break
                        }
                    }
                }
            }
            userIds.clear()
            userIds.addAll(assignedUserIds)
        }
        // notMember is computed after the code 101 substitution, so it checks the assigned user
        // ids, not the original ones.
        val myId = SessionManager.getInstance().currentUser.userId
        var notMember = false
        if (!userIds.contains(myId)) {
            notMember = true
        }
        coroutineScope.launch {
            // Only statuses 10 and 30 are handled; any other status returns without touching the
            // view.
            val status = baseObject.status
            if (status == 10) {
                // queryAvailability starts from whether the current user is the assignee, is
                // cleared when the last workflow's status is not 10, the object is closed, or the
                // current step's status is 50, and is forced on for code 101.
                var queryAvailability = myselfAssigned
                val workflow = binder2.lastWorkflow
                if (workflow != null) {
                    if (workflow.status != 10 || baseObject.isClosed || baseObject.currentStep.status == 50) {
                        queryAvailability = false
                    }
                }
                if (requestCode == 101) {
                    queryAvailability = true
                }
                // Ids recognized as variable names are removed before the contact lookup and
                // instead matched by containment against the last workflow's roles; a variable
                // with no matching role adds nothing.
                val variableNames = userIds.filter { WorkflowUtil.isVariableName(it) }
                userIds.removeAll(variableNames)
                val memberItems = ArrayList<ContactItem<*>>()
                memberItems.addAll(queryUserObjectByIds(meetRequestData, userIds, binder2))
                val roles = ParcelUtils.unwrap(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        arguments.getParcelable(
                            "workflow_role_labels",
                            Parcelable::class.java
                        )
                    else
                        arguments.getParcelable<Parcelable>("workflow_role_labels")
                ) as Map<String, String>?
                for (variableName in variableNames) {
                    val lastWorkflow = binder2.lastWorkflow
                    if (lastWorkflow != null) {
                        val contact = lastWorkflow.roles.find { variableName.contains(it.roleId) }
                        if (contact != null) {
                            memberItems.add(ContactItem.wrap(contact))
                        }
                    }
                }
                if (requestCode == 102) {
                    // unnamed local contacts take the label of the role their id refers to
                    for (contactItem in memberItems) {
                        // Only LocalContacts with a null or empty name are relabelled; the first
                        // role label key contained in the contact's userId supplies the name.
                        if (contactItem.data is LocalContact) {
                            val name = (contactItem.data as LocalContact).name
                            if (name.isNullOrEmpty()) {
                                val roleLabels: Map<String, String> = binder2.lastWorkflow?.roleLabels ?: emptyMap()
                                for (key in roleLabels.keys) {
                                    val roleId = (contactItem.data as LocalContact).userId
                                    if (!StringUtil.isEmpty(roleId)) {
                                        if (roleId.contains(key)) {
                                            (contactItem.data as LocalContact).name = roleLabels[key]
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                (view as TransactionView).showRequestInfo(
                    meetRequestData,
                    emptyList(),
                    null,
                    false,
                    notMember,
                    memberItems,
                    !queryAvailability
                )
                // The first showRequestInfo call above passes no scheduled users and the inverse
                // of queryAvailability as its last flag; when availability is wanted, a second
                // call follows with the scheduled users, or null on error, and the flag true.
                if (queryAvailability) {
                    // userIds no longer holds variable names here, so only real user ids go to the
                    // availability query.
                    val scheduledUsers = queryUsersInMeetWindow(coroutineScope, meetRequestData, userIds)
                    (view as TransactionView).showRequestInfo(
                        meetRequestData,
                        scheduledUsers,
                        null,
                        false,
                        notMember,
                        memberItems,
                        true
                    )
                }
                return@launch
            }
            if (status != 30) {
                return@launch
            }
            // The status 30 path forces meetingSettings and its meetId with !!, so both must be
            // present in the parsed details.
            val meetId = meetRequestData.meetingSettings!!.meetId!!
            val meetWrapper = queryMeetByMeetId(meetId)
            // The user counts as a member only if the loaded meet binder lists the current user; a
            // null binder, from an error or cancellation, gives notMember true.
            notMember = if (meetWrapper.binder != null) {
                meetWrapper.binder?.members?.find {
                    it.userId == SessionManager.getInstance().currentUser.userId
                } == null
            } else {
                true
            }
            (view as TransactionView?)?.showRequestInfo(
                meetRequestData, null,
                meetWrapper.binder, meetWrapper.isMeetCanceled,
                notMember, null, true
            )
            // setCurrentAction runs only when a view is attached and the meet binder loaded.
            if (view != null && meetWrapper.binder != null) {
                setCurrentAction(meetWrapper.binder!!)
            }
        }
        return
    }
    // Request code 100 does no lookups: each id containing a role key from the arguments becomes a
    // WorkflowRole with that key's label, the first matching key per id winning, and notMember is
    // passed as false.
    val memberItems = ArrayList<ContactItem<*>>()
    val roles = ParcelUtils.unwrap(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arguments.getParcelable(
                "workflow_role_labels",
                Parcelable::class.java
            )
        else
            arguments.getParcelable<Parcelable>("workflow_role_labels")
    ) as Map<String, String>?
    for (item in userIds) {
        if (roles != null) {
            for (key in roles.keys) {
                if (!StringUtil.isEmpty(item) && item.contains(key)) {
                    // The !! relies on the matched key having a non-null label in the map.
                    memberItems.add(ContactItem.wrap(WorkflowRole(key, roles[key]!!, null)))
                    break
                }
            }
        }
    }
    (view as TransactionView).showRequestInfo(
        meetRequestData,
        null,
        null,
        false,
        false,
        memberItems,
        true
    )
}
