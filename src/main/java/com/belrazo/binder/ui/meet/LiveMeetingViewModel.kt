/*
 * Holds the waiting-room state of a live meeting and sends admit and block decisions through
 * RemoteApi. subscribeRoomUsers registers a listener for added, changed and removed participants,
 * then fetches the full roster. Both paths keep roomUsers and pendingUsers in step and push each
 * batch to its own LiveData. approveWaitingRoomUsers2 and blockWaitingRoomUser2 send a status
 * through uploadPages and report REQUESTING, then COMPLETED or FAILED, on their result LiveData.
 * The UI reads through the getters and the meet-screen aliases, and onCleared ends the RemoteApi
 * connection.
 */
package com.belrazo.binder.ui.meet

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.meet.RemoteApi
import app.meet.ResultCallback
import app.model.SessionParticipant
import com.belrazo.util.Log
import app.data.Resource
import livedata.EventLiveData
import status.WaitingStatus

class LiveMeetingViewModel constructor(binderInteractor: RemoteApi) : ViewModel() {

    private val interactor: RemoteApi = binderInteractor
    /**
     * Every participant the listener or the full fetch has reported, minus those later removed;
     * onPagesChanged never touches this list.
     */
    private val roomUsers = ArrayList<SessionParticipant>()
    /**
     * Subset of participants whose waitingUserStatus is pending; contains and remove rely on
     * SessionParticipant's own equality.
     */
    private val pendingUsers = ArrayList<SessionParticipant>()
    private val waitingRoomUsersLiveData = MutableLiveData<List<SessionParticipant>>()
    private val roomUsersCreated = EventLiveData<List<SessionParticipant>>()
    private val roomUsersUpdatedLiveData = MutableLiveData<List<SessionParticipant>>()
    private val roomUsersDeletedLiveData = MutableLiveData<List<SessionParticipant>>()
    private val approveResultLiveData =
        MutableLiveData<Resource<List<SessionParticipant>>>()
    private val blockResultLiveData =
        MutableLiveData<Resource<SessionParticipant>>()

    /**
     * Posts REQUESTING before the call so observers can show progress, then COMPLETED carrying the
     * same rosterList on success, or FAILED with the error code and message. Every participant in
     * the list gets WaitingStatus.approved in one upload.
     */
    fun approveWaitingRoomUsers2(rosterList: List<SessionParticipant>) {
        Log.d(Companion.TAG, "approveWaitingRoomUsers()")
        approveResultLiveData.setValue(
            Resource(
                Resource.Status.REQUESTING
            )
        )
        interactor.uploadPages(rosterList, WaitingStatus.approved, object : ResultCallback<Void?> {
            override fun onSuccess(v: Void?) {
                Log.d(Companion.TAG, "approveWaitingRoomUsers() onCompleted")
                approveResultLiveData.setValue(
                    Resource(
                        rosterList,
                        Resource.Status.COMPLETED
                    )
                )
            }

            override fun onError3(i: Int, message: String?) {
                Log.e(Companion.TAG, "approveWaitingRoomUsers() onError, errorCode=$i, message=$message")
                approveResultLiveData.setValue(
                    Resource(
                        Resource.Status.FAILED,
                        i,
                        message
                    )
                )
            }

        })
    }

    /**
     * Same request flow as approval, but for one participant with WaitingStatus.blocked; the
     * COMPLETED result carries that participant rather than a list.
     */
    fun blockWaitingRoomUser2(sessionRoster: SessionParticipant) {
        Log.d(Companion.TAG, "blockWaitingRoomUser()")
        blockResultLiveData.setValue(
            Resource(
                Resource.Status.REQUESTING
            )
        )
        // uploadPages takes a list, so the single participant is wrapped in a one-element list.
        val list = mutableListOf<SessionParticipant>()
       list.add(sessionRoster)
        interactor.uploadPages(list, WaitingStatus.blocked, object : ResultCallback<Void?> {
            override fun onSuccess(v: Void?) {
                Log.d(Companion.TAG, "blockWaitingRoomUser() onCompleted")
                blockResultLiveData.setValue(
                    Resource(
                        sessionRoster,
                        Resource.Status.COMPLETED
                    )
                )
            }

            override fun onError3(i: Int, message: String?) {
                Log.e(Companion.TAG, "blockWaitingRoomUser() onError, errorCode=$i, message=$message")
                blockResultLiveData.setValue(
                    Resource(
                        Resource.Status.FAILED,
                        i,
                        message
                    )
                )
            }

        })
    }

    override fun onCleared() {
        super.onCleared()
        // Ends the RemoteApi connection when this ViewModel is cleared.
        interactor.disconnect()
    }

    fun subscribeRoomUsers() {
        // The listener is registered before the full fetch starts; when fetchAllPages succeeds it
        // clears and rebuilds both lists, replacing whatever the listener added in between.
        interactor.setBoardListener(object : RemoteApi.PageListener {
            override fun onPagesAdded(added: List<SessionParticipant>?) {
                Log.d(Companion.TAG, "onRoomUsersCreated()")
                // A null or empty batch is ignored and nothing is emitted. Added participants go
                // into roomUsers with no duplicate check, and only those already pending join
                // pendingUsers; for example, a batch of three with one pending grows pendingUsers
                // by one.
                if (added != null && added.isNotEmpty()) {
                    roomUsers.addAll(added)
                    for (roster in added) {
                        if (roster.waitingUserStatus == WaitingStatus.pending) {
                            pendingUsers.add(roster)
                        }
                    }
                    roomUsersCreated.postValue(
                        added
                    )
                }
            }

            override fun onPagesChanged(changed: List<SessionParticipant>?) {
                Log.d(Companion.TAG, "onRoomUsersUpdated()")
                if (changed != null) {
                    // Only pendingUsers is adjusted: a participant now pending is added once, and
                    // one with any other status, such as approved, is dropped if present. An empty
                    // list still emits; a null one does not.
                    for (roster in changed) {
                        if (roster.waitingUserStatus == WaitingStatus.pending) {
                            if (!pendingUsers.contains(roster)) {
                                pendingUsers.add(roster)
                            }
                        } else {
                            if (pendingUsers.contains(roster)) {
                                pendingUsers.remove(roster)
                            }
                        }
                    }
                }
                if (changed != null) {
                    roomUsersUpdatedLiveData.setValue(
                        changed
                    )
                }
            }

            override fun onPagesRemoved(deleted: List<SessionParticipant>?) {
                Log.d(Companion.TAG, "onRoomUsersDeleted()")
                if (deleted != null) {
                    // Each removed participant is taken out of both lists if found; the batch is
                    // then emitted as is, even if none of it was present.
                    for (roster in deleted) {
                        if (roomUsers.contains(roster)) {
                            roomUsers.remove(roster)
                        }
                        if (pendingUsers.contains(roster)) {
                            pendingUsers.remove(roster)
                        }
                    }
                }
                if (deleted != null) {
                    roomUsersDeletedLiveData.setValue(
                        deleted
                    )
                }
            }
        })
        interactor.fetchAllPages(object : ResultCallback<List<SessionParticipant>> {
            override fun onSuccess(users: List<SessionParticipant>) {
                Log.d(Companion.TAG, "subscribeWaitingRoomUsers() onCompleted")
                // A successful fetch replaces both lists: with five users of whom two are pending,
                // roomUsers ends with five entries and pendingUsers with two.
                roomUsers.clear()
                pendingUsers.clear()
                roomUsers.addAll(users)
                for (roster in roomUsers) {
                    if (roster.waitingUserStatus == WaitingStatus.pending) {
                        pendingUsers.add(roster)
                    }
                }
                waitingRoomUsersLiveData.setValue(users)
            }

            override fun onError3(i: Int, message: String?) {
                Log.e(Companion.TAG, "subscribeWaitingRoomUsers() errorCode=$i, message=$message")
                // On error observers get an empty list, while roomUsers and pendingUsers keep
                // their previous contents.
                waitingRoomUsersLiveData.setValue(emptyList())
            }

        })
    }

    fun getApproveResultLiveData(): MutableLiveData<Resource<List<SessionParticipant>>> {
        return approveResultLiveData
    }

    fun getBlockResultLiveData():  MutableLiveData<Resource<SessionParticipant>> {
        return blockResultLiveData
    }

    fun getWaitingRoomUsersLiveData(): MutableLiveData<List<SessionParticipant>> {
        return waitingRoomUsersLiveData
    }

    /**
     * Returns the backing list itself, so callers see later additions and removals made by the
     * callbacks.
     */
    fun getPendingUsers(): List<SessionParticipant> {
        return pendingUsers
    }

    fun getRoomUsersCreated(): EventLiveData<List<SessionParticipant>> {
        return roomUsersCreated
    }

    fun getRoomUsersUpdatedLiveData():  MutableLiveData<List<SessionParticipant>> {
        return roomUsersUpdatedLiveData
    }

    fun getRoomUsersDeletedLiveData(): MutableLiveData<List<SessionParticipant>> {
        return roomUsersDeletedLiveData
    }

    /**
     * Passes the id to fetchDetails with null as the second argument; no result of this call is
     * reported through any LiveData here.
     */
    fun connectBinder(binderId: String) {
        interactor.fetchDetails(binderId,null)
    }

    // The meet screen's names for the lists and steps above.

    fun getPendingUserList(): List<SessionParticipant> = getPendingUsers()

    /** Users who came into the room (each batch once). */
    fun getNewPendingUsers(): EventLiveData<List<SessionParticipant>> = getRoomUsersCreated()

    /**
     * Emits each batch of changed participants from onPagesChanged, not the full roster.
     */
    fun getRoomUsers(): MutableLiveData<List<SessionParticipant>> = getRoomUsersUpdatedLiveData()

    /**
     * Emits each batch reported by onPagesRemoved.
     */
    fun getLeftUsers(): MutableLiveData<List<SessionParticipant>> = getRoomUsersDeletedLiveData()

    /** Lets the waiting users into the meet. */
    fun admitUsers(users: List<SessionParticipant>) = approveWaitingRoomUsers2(users)

    /**
     * Starts both the listener and the full fetch; calling it again calls setBoardListener again
     * and refetches the roster.
     */
    fun loadWaitingUsers() = subscribeRoomUsers()

    fun setRoomId(binderId: String) = connectBinder(binderId)

    companion object {
        private const val TAG = "LiveMeetingViewModel"
    }
}
