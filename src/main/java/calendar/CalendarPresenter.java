/*
 * Shows a calendar of meets: init creates a BinderService and subscribes to its add, remove and
 * update callbacks and to the default EventBus, and each change is forwarded to the CalendarView
 * while one is attached. Subclasses supply fetchMeets, and buildMeetList sorts meets, groups them
 * under one DateHeader per formatted day, and either replaces the view's lists or prepends older
 * ones. loadPreviousMeets pages backward in 60-day windows held in reqStartTime and reqEndTime.
 * Starting, joining, audio calls, updates and archiving show progress on the view and hide it from
 * their callbacks. release undoes what init registered.
 */
package calendar;

import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.pdfform.DateHeader;
import app.pdfform.MeetItem;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import app.model.BinderMember;
import app.model.UserBinder;

import com.belrazo.binder.ui.meet.MeetEventBus;

import app.meet.BinderService;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.UserMeetsInteractor;

import app.flow2.ChatSearchRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import permission.MeetPermission;

import app.launch.MeetLauncher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import event.BusEvent;

import app.callback.CompletionListener;

import app.session.MeetResult;

import app.core.AppContext;

import app.util.BinderUtil;
import app.util.DateFormats;
import app.util.DateTimeUtils;

import app.mvp.BaseView;

public abstract class CalendarPresenter implements MeetListContract, BinderService.BinderListener {
    protected static final String TAG = "n";
    /**
     * Null while detached; view calls below are guarded because service, meet and timer callbacks
     * can arrive after detachView.
     */
    protected CalendarView view;
    /**
     * Created by startRefreshTimer; non-null means the periodic refresh is running.
     */
    private Timer refreshTimer;
    /**
     * Built on the constructing thread, so refreshUi can move timer ticks from the Timer's
     * background thread back to that thread's looper.
     */
    private Handler handler = new Handler();
    protected BinderService meetModel;
    /**
     * Window of the last backward page; each loadPreviousMeets call makes the old start the new
     * end. Both begin at 0.
     */
    protected long reqStartTime = 0, reqEndTime = 0;
    /**
     * Date whose month and year form the title.
     */
    protected Date currentDate;
    /**
     * Ascending by BinderUtil.getSortTime; returns -1, 0 or 1 rather than the long difference,
     * which would not fit an int.
     */
    private Comparator<UserBinder> meetTimeComparator = new Comparator<UserBinder>() {
        public int compare(UserBinder r1, UserBinder r2) {
            long time1 = BinderUtil.getSortTime(r1);
            long time2 = BinderUtil.getSortTime(r2);
            if (time1 == time2)
                return 0;
            return time1 - time2 > 0 ? 1 : -1;
        }
    };

    /**
     * Ascending by the header date's millisecond value, with the same three-way result.
     */
    private Comparator<DateHeader> dateComparator = new Comparator<DateHeader>() {
        @Override
        public int compare(DateHeader r1, DateHeader r2) {
            long time1 = r1.getDate().getTime();
            long time2 = r2.getDate().getTime();
            if (time1 == time2)
                return 0;
            return time1 - time2 > 0 ? 1 : -1;
        }
    };

    public CalendarPresenter() {

    }

    /**
     * Pair with release: init subscribes this object to the service and to the default EventBus.
     */
    @Override
    public void init(Void args) {
        meetModel = createMeetModel();
        meetModel.addListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void release() {
        // The guard lets release run again after the service has already been cleaned up.
        if (meetModel != null) {
            meetModel.cleanup();
            meetModel = null;
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Progress is shown before any data exists; loading starts here only if init has already
     * created the service.
     */
    @Override
    public void attachView(CalendarView view) {
        this.view = view;
        if (view != null) {
            view.showProgress();
        }

        if (meetModel != null) {
            meetModel.loadMeets(null);
        }
    }

    /** A banner that follows the meets this presenter starts and joins. */
    public void attachBanner(CalendarView banner) {
        attachView(banner);
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Each added meet is marked for caching before the view receives the list.
     */
    @Override
    public void onBindersAdded(List<UserBinder> binders) {
        Log.d(TAG, "onMeetsCreated");
        for (UserBinder meet : binders) {
            meet.setCaching(true);
        }
        if (view != null) {
            view.onMeetsAdded(binders);
        }
    }

    @Override
    public void onBindersRemoved(List<UserBinder> binders) {
        Log.d(TAG, "onMeetsDeleted");
        if (view != null) {
            view.onMeetsRemoved(binders);
        }
    }

    @Override
    public void onBindersUpdated(List<UserBinder> binders) {
        Log.d(TAG, "onMeetsUpdated");
        if (view != null) {
            view.onMeetsUpdated(binders);
        }
    }

    @Override
    public Date getCurrentDate() {
        return currentDate;
    }

    /**
     * The field is stored even while detached; FORMAT_NO_MONTH_DAY with FORMAT_SHOW_DATE and
     * FORMAT_SHOW_YEAR yields a month-and-year title.
     */
    private void setCurrentDate(Date date) {
        currentDate = date;
        if (view != null) {
            String str = DateUtils.formatDateTime(AppContext.getContext(), date.getTime(),
                    DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            view.setTitle(str);
        }
    }

    /**
     * Package-private factory that a subclass in this package can override to supply another
     * service.
     */
    BinderService createMeetModel() {
        return new UserMeetsInteractor();
    }

    /**
     * Re-applies the stored date only to push the title to the view again.
     */
    @Override
    public void getTitle() {
        setCurrentDate(currentDate);
    }

    @Override
    public void onDateChanged(Date date) {
        currentDate = date;
        setCurrentDate(date);
    }

    /**
     * A window [S, E) becomes [S minus 60 calendar days, S). Calendar arithmetic keeps wall-clock
     * time across a daylight-saving change.
     */
    @Override
    public void loadPreviousMeets(boolean fromCache) {
        reqEndTime = reqStartTime;
        reqStartTime = minusDays(reqEndTime, 60);
        Log.d(TAG, "loadPreviousMeets mReqStartTime = {}, mReqEndTime = {}", DateTimeUtils.formatDateWithTime(reqStartTime), DateTimeUtils.formatDateWithTime(reqEndTime));
        // Paging stops once the window ends at or before the current user's creation time;
        // buildMeetList then runs with no meets and takes fromCache as its loadFuture flag, so
        // true replaces the lists and false prepends nothing.
        if (reqEndTime > SessionManager.getInstance().getCurrentUser().getCreatedTime()) {
            fetchMeets(fromCache);
        } else {
            buildMeetList(null, fromCache);
            if (view != null) {
                view.onNoMorePreviousMeets();
            }
        }
    }

    /**
     * Last millisecond of the local day 60 days from now, e.g. now plus 60 days at 23:59:59.999;
     * buildMeetList drops meets whose sort time lies after it.
     */
    @Override
    public long getRangeEnd() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 60);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }

    /**
     * Subtracts calendar days in the default time zone, not a fixed days times 24 hours.
     */
    protected long minusDays(long time, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c.getTimeInMillis();
    }

    protected long getTodayStart() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * A null or non-meet binder is ignored.
     */
    @Override
    public void startMeet(UserBinder meet, final boolean audioOnly) {
        if (meet == null || !meet.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");

            return;
        }
        // A meet already started is joined instead; a new start is refused while another meet is
        // in progress.
        if (meet.isMeetStarted()) {
            joinMeet(meet);
        } else {
            if (LiveMeetManager.isMeetInProgress()) {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
                return;
            }
            BinderMember peer = BinderUtil.findOtherParticipant(meet);
            Log.i(TAG, "startScheduledMeet: peer={}", peer);
            startMeetingNow(meet, audioOnly);
        }
    }

    /**
     * While a meet is live, only the same session is brought back to the screen through
     * MeetLauncher; a different one is refused. A meet without a session key is ignored before
     * progress is shown.
     */
    @Override
    public void joinMeet(UserBinder meet) {
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
                MeetLauncher launcher = MeetLauncher.getInstance();
                launcher.showMeet();
            } else {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
            }
            return;
        }
        Log.d("CalendarPresenterImpl", "joinMeet meetId" + meet.getMeetSessionKey());
        if (TextUtils.isEmpty(meet.getMeetSessionKey())) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        // Progress is hidden on both failure and success; on success the flags are set with false
        // as the second argument, whereas startMeetingNow passes a value that depends on video
        // permission.
        LiveMeetManager.getInstance().joinMeet(meet.getMeetSessionKey(), new LiveMeetManager.JoinMeetCallback() {
            @Override
            public void onFailed(int code, String msg) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onJoined(String sessionKey) {
                LiveMeetManager.getInstance().setMeetFlagsFor(true, false);
                if (view != null) {
                    view.onMeetReady(sessionKey);
                    view.hideProgress();
                }
            }

            @Override
            public void onMeetInfo(LiveMeetManager.MeetInfo info) {

            }
        }, null);
    }

    /**
     * Does nothing while the service is absent, not even showing progress.
     */
    @Override
    public void updateMeetRecord(UserBinder meet, ChatSearchRequest request) {
        if (meetModel != null) {
            if (view != null) {
                view.showProgress();
            }
            meetModel.updateMeet(meet, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideProgress();
                        // The view gets back the same request object passed to this method.
                        view.onMeetUpdated(request);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {

                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Needs no service, unlike the update and archive actions.
     */
    @Override
    public void joinAudioCall(UserBinder meet) {
        if (view != null) {
            view.showProgress();
        }

        MeetPermission permission = new MeetPermission(meet);
        LiveMeetManager.getInstance().joinAudioCall(permission, new CompletionListener<MeetResult>() {
            @Override
            public void onCompleted(MeetResult result) {
                Log.i(TAG, "joinAudioCall: completed");
                // The result is re-posted on MeetEventBus before the view is told.
                MeetEventBus.getInstance().post(result);
                if (view != null) {
                    view.hideProgress();
                    view.onAudioCallJoined(meet);
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", i, s);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Returns true when no service exists, so the list keeps offering more until a service reports
     * otherwise.
     */
    @Override
    public boolean hasMore() {
        if (meetModel != null) {
            return meetModel.hasMore();
        }

        return true;
    }

    @Override
    public void archiveMeet(UserBinder meet) {
        if (meetModel != null) {
            if (view != null) {
                view.showProgress();
            }
            meetModel.archiveMeet(meet, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * A second call while running does nothing. The first refresh fires 5 × 60 × 1000 = 300000 ms
     * after start, then every 300000 ms at fixed rate, on the Timer's thread.
     */
    @Override
    public void startRefreshTimer() {
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    refreshUi();
                }
            }, 5 * 60 * 1000, 5 * 60 * 1000);
        }
    }

    /**
     * Precondition: the timer is running. Afterwards startRefreshTimer can create a fresh one.
     */
    @Override
    public void stopRefreshTimer() {
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    /**
     * Receives each BusEvent posted on the default bus while registered. Types 146 and 147 pass
     * null to onMeetsUpdated, type 211 carries the changed UserBinder, and any other type is
     * ignored.
     */
    @Subscribe
    public void onSubscribeEvent(final BusEvent event) {
        switch (event.getType()) {
            case 146:
            case 147:
                if (view != null) {
                    view.onMeetsUpdated(null);
                }
                break;
            case 211:
                UserBinder meet = (UserBinder) event.getData();
                if (view != null) {
                    view.onMeetChanged(meet);
                }
                break;
        }
    }

    /**
     * The null check runs when the posted task executes, so a view detached between tick and
     * execution is skipped.
     */
    private void refreshUi() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.refresh();
                }
            }
        });
    }

    /**
     * Shows the starting state first; progress is hidden only from the callback.
     */
    private void startMeetingNow(UserBinder meet, final boolean audioOnly) {
        if (view != null) {
            view.showStartingMeet();
        }

        LiveMeetManager.getInstance().startScheduledMeet2(meet, null, audioOnly, new LiveMeetManager.StartMeetCallback() {
            @Override
            public void onStarted(String meetID) {
                if (view != null) {
                    MeetPermission permission = new MeetPermission(meet);
                    // The second flag is true only when video is allowed for this meet and the
                    // meet has host video on.
                    if (permission.getVideoPermission().isAllowed() && meet.isHostVideoOn()) {
                        LiveMeetManager.getInstance().setMeetFlagsFor(true, true);
                    } else {
                        LiveMeetManager.getInstance().setMeetFlagsFor(true, false);
                    }
                    view.onMeetReady(meetID);
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                BaseView baseView = view;
                if (baseView != null) {
                    baseView.hideProgress();
                    // the meet no longer exists on the server
                    if (errorCode == 404) {
                        view.onMeetNotFound();
                    }
                }
            }
        });
    }

    /**
     * Called by loadPreviousMeets while the window still ends after the user's creation time.
     */
    protected abstract void fetchMeets(boolean fromCache);

    /**
     * Sorts the given list in place, skips null entries and meets after getRangeEnd, and adds one
     * header with true per new date string, in first-seen order, plus one item per kept meet.
     */
    protected void buildMeetList(List<UserBinder> binders, boolean loadFuture) {
        List<String> dateArray = new ArrayList<>();
        List<DateHeader> headerArray = new ArrayList<>();
        List<MeetItem> itemArray = new ArrayList<>();
        if (binders != null) {
            Collections.sort(binders, meetTimeComparator);
            for (UserBinder br : binders) {
                if (br == null)
                    continue;
                br.setCaching(true);
                long bt = BinderUtil.getSortTime(br);
                if (bt > getRangeEnd())
                    continue;
                // Formatting then parsing reduces the time to what DateFormats keeps, so meets
                // with equal date strings share equal Dates.
                String date = DateFormats.formatDate(bt);
                Date d = DateFormats.parseDate(date);
                if (!dateArray.contains(date)) {
                    dateArray.add(date);
                    headerArray.add(new DateHeader(d, true));
                }
                MeetItem item = new MeetItem(d, date, br);
                itemArray.add(item);
            }
        }
        if (loadFuture) {
            // add a header for every day from today on that has no meets yet
            GregorianCalendar calendar = new GregorianCalendar();
            // Walks 61 days starting now, e.g. today through today plus 60, matching the 60-day
            // range end; days that already have a meet header are skipped.
            Date startTime = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, 61);
            Date endTime = calendar.getTime();
            Date day = startTime;
            while (day.before(endTime)) {
                calendar.setTime(day);
                String date = DateFormats.formatDate(day.getTime());
                if (!dateArray.contains(date)) {
                    dateArray.add(date);
                    // day == startTime compares references and is true only on the first pass,
                    // before day is replaced; so only today, when it has no meets but the list is
                    // not empty, gets an item with no meet.
                    if (day == startTime && binders != null && binders.size() > 0) {
                        itemArray.add(new MeetItem(day, date, null));
                    }
                    headerArray.add(new DateHeader(day, false));
                }
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                day = calendar.getTime();
            }
            // Needed because empty-day headers were appended after meet headers, e.g. meets on
            // days 3 and 10 give headers 3, 10, 0, 1, 2, 4 before sorting.
            Collections.sort(headerArray, dateComparator);
            if (view != null) {
                // This path replaces the view's lists, starting at index 0.
                view.setDateHeaders(headerArray, 0);
                view.setMeetItems(itemArray, 0);
                setCurrentDate(currentDate);
            }
        } else {
            // Older pages are inserted in front of what the view already shows, then the view
            // scrolls back to the current date.
            if (view != null) {
                view.prependDateHeaders(headerArray, 0);
                view.prependMeetItems(itemArray, 0);
                view.scrollToDate(currentDate);
                setCurrentDate(currentDate);
            }
        }
    }
}
