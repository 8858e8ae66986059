/*
 * Loads a calendar's meetings for a time window from two sources and passes the merged result on
 * to build the meeting list. `init` must run before `attachView`, because it creates the lateinit
 * board repository that both `attachView` and `loadScheduledWorkspaces` use. `loadFirstPage` sets
 * the window and calls `fetchMeets`, which awaits each callback-based load in turn through a
 * suspended continuation. Board change notifications from the repository go straight to the view.
 */
package calendar

import com.belrazo.util.Log
import event.BusEvent
import app.meet.BoardRepository
import app.meet.ResultCallback
import app.meet.SessionManager
import app.meet.UserScheduledWorkspacesInteractor
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.model.UserBinder
import org.greenrobot.eventbus.EventBus
import app.util.DateTimeUtils
import java.util.Date

class CalendarPresenterImpl : CalendarPresenter(), BoardRepository.BoardListener {
    /**
     * Created and given this presenter as listener in `init`; touching it before then throws an
     * uninitialized-property error.
     */
    private lateinit var mScheduledWorkspacesInteractor: BoardRepository

    /**
     * Turns a callback into a coroutine result: an error resumes with null, so a failed source
     * adds nothing instead of failing the whole fetch.
     */
    private class ContinuationWorkspacesCallback(private val continuation: CancellableContinuation<Collection<UserBinder>?>) :
        ResultCallback<Collection<UserBinder>?> {
        override fun onSuccess(boards: Collection<UserBinder>?) {
            continuation.resume(boards, null)
        }

        override fun onError3(errCode: Int, errMsg: String?) {
            continuation.resume(null, null)
        }
    }

    /**
     * Suspends until `fetchBindersByTime` reports for the current `reqStartTime`..`reqEndTime`
     * window.
     */
    private suspend fun loadCachedWorkspaces(): Collection<UserBinder>? {
        return suspendCancellableCoroutine { cont ->
            meetModel?.fetchBindersByTime(reqStartTime, reqEndTime,
                ContinuationWorkspacesCallback(cont)
            )
        }
    }

    private class ScheduledWorkspacesCallback(private val continuation: CancellableContinuation<Collection<UserBinder>?>) :
        ResultCallback<Collection<UserBinder>?> {
        override fun onSuccess(boards: Collection<UserBinder>?) {
            continuation.resume(boards, null)
        }

        override fun onError3(errCode: Int, errMsg: String?) {
            continuation.resume(null, null)
        }
    }

    /**
     * Same pattern as `loadCachedWorkspaces`, but asks the scheduled-workspaces repository for the
     * same window.
     */
    private suspend fun loadScheduledWorkspaces(): Collection<UserBinder>? {
        return suspendCancellableCoroutine { cont ->
            mScheduledWorkspacesInteractor.loadBoards(
                reqStartTime, reqEndTime, ScheduledWorkspacesCallback(cont)
            )
        }
    }

    override fun attachView(v: CalendarView?) {
        super.attachView(v)
        // Starts a full board load whose results arrive through the listener methods below, then
        // fetches the first page of meetings.
        mScheduledWorkspacesInteractor.loadAllBoards(null)
        loadFirstPage()
    }

    override fun init(args: Void?) {
        super.init(args)
        mScheduledWorkspacesInteractor = UserScheduledWorkspacesInteractor()
        mScheduledWorkspacesInteractor.addListener(this)
    }

    override fun onBoardsAdded(workspaces: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesUpdated")
        view?.updateBoards(workspaces)
    }

    override fun loadFirstPage() {
        currentDate = Date()
        // The window starts 30 days before the start of today and ends at `rangeEnd`, so recent
        // past meetings are included.
        reqStartTime = minusDays(todayStart, 30)
        reqEndTime = rangeEnd
        Log.d(
            TAG, "loadFirstPage mReqStartTime = {}, mReqEndTime = {}",
            DateTimeUtils.formatDateWithTime(reqStartTime),
            DateTimeUtils.formatDateWithTime(reqEndTime)
        )
        fetchMeets(true)
    }

    override fun onBoardsChanged(workspaces: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesCreated")
        // Marks each changed binder as caching before the view adds it.
        for (binder in workspaces) binder.caching = true
        view?.addBoards(workspaces)
    }

    override fun onBoardsRemoved(boards: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesDeleted")
        view?.removeBoards(boards)
        EventBus.getDefault()
            .post(BusEvent(boards, 239))
    }

    override fun fetchMeets(refresh: Boolean) {
        MainScope().launch {
            // Both loads run on the main dispatcher.
            launch(Dispatchers.Main) {
                val deferredList = mutableListOf<UserBinder>()
                // The second load starts only after the first resumes, so the two requests run one
                // after the other, not in parallel.
                val deferredFirst = loadCachedWorkspaces()
                val deferredSecond = loadScheduledWorkspaces()
                deferredFirst?.let { deferredList.addAll(it) }
                deferredSecond?.let { deferredList.addAll(it) }
                // When both sources are empty or failed, the window's end is checked against the
                // current user's created time: if the window ends after it, older meetings are
                // loaded; otherwise an empty list is built.
                if (deferredList.isNotEmpty()) {
                    buildMeetList(deferredList, refresh)
                } else {
                    if (reqEndTime > SessionManager.get().currentUser.createdTime) {
                        loadPreviousMeets(refresh)
                    } else {
                        buildMeetList(null, refresh)
                    }
                }
                // Hidden after either branch, so loading ends even when nothing was found.
                view?.hideLoading()
            }
        }
    }
}
