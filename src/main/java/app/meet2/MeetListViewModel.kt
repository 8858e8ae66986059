/*
 * Holds the state behind a meet list screen for one binder and republishes everything it learns as
 * LiveData. It hears about the user's binders through a BinderService, about one binder's members
 * and connection through a RemoteApi, and about meet start/end events through the EventBus. The
 * constructor wires up the binder service and the calendar presenter. initialize must then be
 * called with the room before the per-binder calls work, since it sets binderId and opens the
 * repository. The refresh methods ask the binder service for meets in a time window and map
 * success or error into Resource states, and startTimer repeats three of them every five minutes;
 * onCleared tears all of this down.
 */
package app.meet2

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.meet.BinderInteractor
import app.meet.BinderService
import app.meet.RemoteApi
import app.meet.ResultCallback
import app.meet.UserMeetsInteractor
import app.model.BinderMember
import app.model.Flow
import app.model.Room
import app.model.UserBinder
import app.util.BinderUtil
import calendar.CalendarPresenter
import calendar.CalendarPresenterImpl
import app.core.AppContext
import event.BusEvent
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.data.Resource

/**
 * Implements BinderListener so the binder service created in init can push added, updated and
 * removed binders into the LiveData fields.
 */
class MeetListViewModel : ViewModel(), BinderService.BinderListener {

    /**
     * Created in init and released in onCleared; it is null afterwards, so calls made through it
     * do nothing.
     */
    private var binderService: BinderService? = null
    /**
     * Null until initialize runs; each initialize disconnects the previous one before replacing
     * it.
     */
    private var meetRepository: RemoteApi? = null

    /**
     * These three are set only from the BinderListener callbacks near the end of the class, always
     * with COMPLETED status.
     */
    val createdMeets = MutableLiveData<Resource<List<UserBinder>>>()
    val updatedMeets = MutableLiveData<Resource<List<UserBinder>>>()
    val listedMeets = MutableLiveData<Resource<List<UserBinder>>>()

    /**
     * Set by initialize; refreshTodaysMeetList does nothing while it is null or empty, and
     * containsBinderMeet matches against it.
     */
    private var binderId: String? = null
    private var ownerId = 0L
    /**
     * At most one timer exists: startTimer creates it only when this is null, and stopTimer clears
     * it.
     */
    private var timer: Timer? = null

    var meetActions: CalendarPresenter? = null
        private set
    val replyFlow = MutableLiveData<Resource<Flow>>()

    val members = MutableLiveData<List<BinderMember>>()
    private var binder: Room? = null

    val sessionEnded = MutableLiveData<Boolean>()

    var isMeetStatusChanged = false

    /**
     * Timer tasks run on the Timer's own thread, so their work is posted here because
     * LiveData.setValue must run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        binderService = UserMeetsInteractor().apply {
            addListener(this@MeetListViewModel)
            fetchAllBinders(null)
        }

        meetActions = CalendarPresenterImpl()
        meetActions!!.init(null)
    }

    /**
     * The room must have a non-null id, because fetchDetails receives binderId!! and throws
     * otherwise. Calling this again switches rooms: the old repository is disconnected first, so
     * its listener stops writing into members and sessionEnded.
     */
    fun initialize(binder: Room?) {
        Log.d(TAG, "init: ")
        this.binder = binder

        binderId = binder?.id
        ownerId = binder?.createdTime ?: 0L

        meetRepository?.disconnect()
        meetRepository = BinderInteractor(Room(binderId)).apply {
            addListener(object : RemoteApi.SyncListener {
                // The added, removed and loaded callbacks all replace members with the full list
                // they receive.
                override fun onMembersAdded2(members: MutableList<BinderMember>) {
                    this@MeetListViewModel.members.value = members
                }

                override fun onMembersRemoved2(members: MutableList<BinderMember>) {
                    this@MeetListViewModel.members.value = members
                }

                override fun onMembersLoaded(members: List<BinderMember>) {
                    this@MeetListViewModel.members.value = members
                }

                override fun onDisconnected() {
                    this@MeetListViewModel.sessionEnded.value = true
                }

                // Any connection change, online or offline, triggers a new fetch of online users.
                override fun onStateChanged(online: Boolean) {
                    meetRepository?.fetchOnlineUsers(null)
                }

                override fun onResume() {
                    Log.d(TAG, "onBinderSessionsUpdated: ")
                }

            })
            fetchDetails(binderId!!, null)
        }

        // The flag keeps repeated initialize calls from registering twice, which EventBus rejects
        // with an exception.
        if(!eventBusRegistered) {
            EventBus.getDefault().register(this)
            eventBusRegistered = true
        }
    }

    fun joinAudioCall(meet: UserBinder) {
        Log.d(TAG, "joinAudioCall: ")
        meetActions?.joinAudioCall(meet)
    }

    fun joinMeet(meet: UserBinder) {
        Log.d(TAG, "joinMeet: ")
        meetActions?.joinMeet(meet)
    }

    /**
     * Counts today's meets for the badge, over a window from 00:00:00.000 to 23:59:59.000 of the
     * current local day, and writes the count to highlightedCount.
     */
    fun refreshMeetBadgeCount() {
        Log.d(TAG, "refreshMeetBadgeCount: ")
        viewModelScope.launch {
            val currentTime = Calendar.getInstance()
            val startTime = currentTime.clone() as Calendar
            startTime[Calendar.HOUR_OF_DAY] = 0
            startTime.clear(Calendar.MINUTE)
            startTime.clear(Calendar.SECOND)
            startTime.clear(Calendar.MILLISECOND)

            val endTime = currentTime.clone() as Calendar
            endTime[Calendar.HOUR_OF_DAY] = 23
            endTime[Calendar.MINUTE] = 59
            endTime[Calendar.SECOND] = 59
            endTime.clear(Calendar.MILLISECOND)
            binderService?.fetchBindersUpdatedSince(startTime.timeInMillis, endTime.timeInMillis, binderId, object : ResultCallback<Collection<UserBinder>?> {
                override fun onSuccess(result: Collection<UserBinder>?) {
                    // meets that can still be restarted within their session group
                    val restartedMeets: MutableList<UserBinder> = ArrayList()
                    result?.let { meetList ->

                        val restartable = meetList.filter { meet ->
                            val group = meetList.filter { it.meetSessionKey == meet.meetSessionKey }
                            // Each meet is judged against its group, meaning all fetched meets
                            // that share its meetSessionKey, itself included. For example, keys k,
                            // k and m give groups of two, two and one.
                            BinderUtil.canRestartMeet(meet, group)
                        }
                        restartedMeets.addAll(restartable)
                    } ?: kotlin.run {
                        restartedMeets.addAll(emptyList())
                    }

                    // badge counts unexpired or restartable meets whose status is not 20
                    val unVisitedMeets = result?.filter { BinderUtil.isNotExpired(it) || restartedMeets.contains(it) }?.filter {it.rsvpStatus != 20}?.size ?: 0
                    // Example: A (unexpired, status 0), B (expired but restartable, status 0) and
                    // C (unexpired, status 20) give a count of 2. A null result gives 0, and so
                    // does an error.
                    highlightedCount.value = unVisitedMeets
                }

                override fun onError3(errorCode: Int, errorText: String?) {
                    highlightedCount.value = 0
                }

            })
        }
    }

    /**
     * The window is the whole month containing c, from day 1 at 00:00:00.000 to the last day at
     * 23:59:59.000. REQUESTING is set synchronously, before the fetch starts.
     */
    fun refreshMonthlyHighlightedMeets(c: Calendar) {
        Log.d(TAG, "refreshMonthlyHighlightedMeets: ")
        highlightedMeets.value = Resource(Resource.Status.REQUESTING)
        viewModelScope.launch {
            binderService?.fetchBindersUpdatedSince(calcStartOfDayMillis(c), calcEndOfDayMillis(c), binderId, object : ResultCallback<Collection<UserBinder>?> {
                override fun onSuccess(result: Collection<UserBinder>?) {
                    highlightedMeets.value = Resource(result?.toList(), Resource.Status.COMPLETED)
                }

                override fun onError3(errorCode: Int, errorText: String?) {
                    highlightedMeets.value = Resource(Resource.Status.FAILED)
                }

            })
        }
    }

    /**
     * Uses the month of selectedDate, or the current month when no date is selected.
     */
    fun refreshMonthlyMeetList() {
        Log.d(TAG, "refreshMonthlyMeetList: ")
        monthlyMeets.value = Resource(Resource.Status.REQUESTING)
        viewModelScope.launch {
            val currentMonth = selectedDate ?: Calendar.getInstance()
            binderService?.fetchBindersUpdatedSince(calcStartOfDayMillis(currentMonth), calcEndOfDayMillis(currentMonth), binderId, object : ResultCallback<Collection<UserBinder>?> {
                override fun onSuccess(result: Collection<UserBinder>?) {
                    monthlyMeets.value = Resource(result?.toList(), Resource.Status.COMPLETED)
                }

                override fun onError3(errorCode: Int, errorText: String?) {
                    monthlyMeets.value = Resource(Resource.Status.FAILED)
                }

            })
        }
    }

    /**
     * Unlike the other refreshes, this one checks binderId first and does nothing at all, not even
     * posting a state, until initialize has supplied an id.
     */
    fun refreshTodaysMeetList() {
        Log.d(TAG, "refreshTodaysMeetList: ")
        if (TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "refreshTodaysMeetList: no original binderId, ignore it!")
            return
        }
        viewModelScope.launch {
            val currentTime = Calendar.getInstance()

            val startTime = currentTime.clone() as Calendar
            startTime[Calendar.HOUR_OF_DAY] = 0
            startTime.clear(Calendar.MINUTE)
            startTime.clear(Calendar.SECOND)
            startTime.clear(Calendar.MILLISECOND)

            val endTime = currentTime.clone() as Calendar
            endTime[Calendar.HOUR_OF_DAY] = 23
            endTime[Calendar.MINUTE] = 59
            endTime[Calendar.SECOND] = 59
            endTime.clear(Calendar.MILLISECOND)
            binderService?.fetchBindersUpdatedSince(startTime.timeInMillis, endTime.timeInMillis, binderId, object : ResultCallback<Collection<UserBinder>?> {
                override fun onSuccess(result: Collection<UserBinder>?) {
                    todaysMeets.value = Resource(result?.toList(), Resource.Status.COMPLETED)
                }

                override fun onError3(errorCode: Int, errorText: String?) {
                    todaysMeets.value = Resource(Resource.Status.FAILED)
                }

            })
        }
    }

    fun startMeet(meet: UserBinder, isHost: Boolean) {
        Log.d(TAG, "startAcmeMeet: ")
        meetActions?.startMeet(meet, isHost)
    }

    /**
     * The initial delay of 0 runs all three refreshes at once, then again every 300000 ms. Calling
     * this while a timer exists does nothing.
     */
    fun startTimer() {
        Log.d(TAG, "startTimer: ")
        if (timer == null) {
            Log.d(TAG, "startTimer: create timer")
            timer = Timer().apply {
                scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {

                        mainHandler.post {
                            refreshMonthlyMeetList()
                            refreshMeetBadgeCount()
                            refreshTodaysMeetList()
                        }

                    }

                }, 0, (5 * 60 * 1000).toLong()) // every 5 minutes
            }
        }
    }

    /**
     * Setting timer to null lets a later startTimer create a fresh Timer, since a cancelled Timer
     * cannot schedule again.
     */
    fun stopTimer() {
        Log.d(TAG, "stopTimer: ")
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
            timer = null
        }
    }

    /**
     * Accepting forwards to the presenter's archiveMeet, and declining forwards to
     * updateMeetRecord with a null second argument.
     */
    fun acceptMeet(meet: UserBinder) {
        Log.d(TAG, "acceptMeet: ")
        meetActions?.archiveMeet(meet)
    }

    fun declineMeet(meet: UserBinder) {
        Log.d(TAG, "declineMeet: ")
        meetActions?.updateMeetRecord(meet, null)
    }

    /**
     * Moves from REQUESTING to COMPLETED with the Flow, or to FAILED with the error code and text.
     * Before initialize, meetRepository is null, so no request is sent and the state stays
     * REQUESTING.
     */
    fun fetchReplyFlow(entity: UserBinder) {
        replyFlow.value = Resource(Resource.Status.REQUESTING)
        meetRepository?.loadPageAt(entity, 60, object : ResultCallback<Flow> {
            override fun onSuccess(result: Flow) {
                replyFlow.value = Resource(result, Resource.Status.COMPLETED)
            }

            override fun onError3(errorCode: Int, errorText: String?) {
                Log.e(TAG, "fetchReplyFlow: code=$errorCode, message=$errorText")
                replyFlow.value = Resource(Resource.Status.FAILED, errorCode, errorText)
            }

        })
    }

    /**
     * These hold the results of the refresh methods: the badge count, the month highlights, the
     * month list and today's list.
     */
    val highlightedCount = MutableLiveData<Int>()
    val highlightedMeets = MutableLiveData<Resource<List<UserBinder>>>()
    val monthlyMeets = MutableLiveData<Resource<List<UserBinder>>>()
    val todaysMeets = MutableLiveData<Resource<List<UserBinder>>>()

    /**
     * True when any meet's meetOriginalBoardId equals binderId. The return inside forEach exits
     * the whole function because forEach is inline. A null or empty list gives false.
     */
    private fun containsBinderMeet(list: List<UserBinder>?): Boolean {
        var result = false
        list?.forEach {
            if (binderId == it.meetOriginalBoardId) {
                result = true
                return result
            }
        }
        return false
    }

    /**
     * Added binders are published only when at least one belongs to the current binder, but the
     * whole list is passed on unfiltered.
     */
    override fun onBindersAdded(binders: List<UserBinder>?) {
        val notify = containsBinderMeet(binders)
        Log.d(TAG, "onMeetsCreated: notify=$notify")
        if (notify) {
            createdMeets.value = Resource(binders, Resource.Status.COMPLETED)
        }
    }

    /**
     * Updates are always published, with no binder filter.
     */
    override fun onBindersUpdated(binders: List<UserBinder>?) {
        listedMeets.value = Resource(binders, Resource.Status.COMPLETED)
    }

    /**
     * Removed binders are published to updatedMeets, under the same filter as onBindersAdded.
     */
    override fun onBindersRemoved(binders: List<UserBinder>?) {
        val notify = containsBinderMeet(binders)
        Log.d(TAG, "onMeetsUpdated: notify=$notify")
        if (notify) {
            updatedMeets.value = Resource(binders, Resource.Status.COMPLETED)
        }
    }

    /**
     * Returns false when binder or its sessions is null, and true only for a non-empty sessions
     * collection.
     */
    fun hasMembers() = (binder?.sessions?.isNotEmpty() ?: false)

    /**
     * Stopping the timer first ends further ticks. Services are nulled after release, so any later
     * call through them does nothing.
     */
    override fun onCleared() {
        stopTimer()
        binderService?.release()
        binderService = null

        meetRepository?.disconnect()
        meetRepository = null

        meetActions?.release()

        EventBus.getDefault().unregister(this)
        eventBusRegistered = false

        isMeetStatusChanged = false//clear tag
        super.onCleared()
    }

    private var eventBusRegistered = false

    /**
     * With the default POSTING mode, this runs on the poster's thread. Actions 146 and 147 set
     * isMeetStatusChanged, which stays set until a caller clears it or onCleared resets it; all
     * other actions are ignored.
     */
    @Subscribe
    fun onSubscribeEvent(e: BusEvent) {
        when (e.action) {
            146, 147 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_MEET_STARTED or ACTION_MEET_ENDED")
                isMeetStatusChanged = true
            }
        }
    }

    /**
     * Returns the last day of current's month at 23:59:59.000, so a 30-day month ends on day 30.
     * The input calendar is cloned and left unchanged.
     */
    private fun calcEndOfDayMillis(current: Calendar): Long {
        val endOfDay = current.clone() as Calendar
        endOfDay[Calendar.DAY_OF_MONTH] = current.getActualMaximum(Calendar.DAY_OF_MONTH)
        endOfDay[Calendar.HOUR_OF_DAY] = 23
        endOfDay[Calendar.MINUTE] = 59
        endOfDay[Calendar.SECOND] = 59
        endOfDay.clear(Calendar.MILLISECOND)
        return endOfDay.timeInMillis
    }

    /**
     * Returns day 1 of current's month at 00:00:00.000, from a clone of the input.
     */
    private fun calcStartOfDayMillis(current: Calendar): Long {
        val startOfDay = current.clone() as Calendar
        startOfDay[Calendar.DAY_OF_MONTH] = current.getActualMinimum(Calendar.DAY_OF_MONTH)
        startOfDay[Calendar.HOUR_OF_DAY] = 0
        startOfDay.clear(Calendar.MINUTE)
        startOfDay.clear(Calendar.SECOND)
        startOfDay.clear(Calendar.MILLISECOND)
        return startOfDay.timeInMillis
    }

    /**
     * True while either a meeting is in progress or a call is active in the app-wide capability
     * state.
     */
    val isInMeet: Boolean get() {
        val appContext = AppContext.getInstance()
        return appContext.capabilityState.isMeetingInProgress || appContext.capabilityState.isCallActive
    }

    /**
     * Returns false when there is no binder; otherwise BinderUtil decides.
     */
    val isBinderValid get() = if(binder == null) false else BinderUtil.isAvailableChannel(binder!!)

    //properties
    var selectedDate: Calendar? = null
    var selectedEndDate: Calendar? = null
    var currentMonthCalendar: Calendar? = null

    companion object {
        private const val TAG = "MeetListViewModel"
    }
}
