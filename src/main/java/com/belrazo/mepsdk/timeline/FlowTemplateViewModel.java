/*
 * Keeps the meets of a timeline screen and decides which of them to show, in what order, and when
 * to check again. Binder changes arrive through a listener and update meetsById and the session
 * groups in idsBySection; refreshDisplay then judges every meet with shouldDisplay, sorts the
 * shown ones with compareMeets and sends them to the attached view. It posts a delayed re-check on
 * the main handler for the nearest time at which a meet's visibility may change. Keyword search
 * goes through ItemService2 into a ChatListProvider, which reports to the mode presenter chosen by
 * setMode. attachView must run before search or getFilter, because it sets the first mode; detach
 * and destroy undo what attachView set up.
 */
package com.belrazo.mepsdk.timeline;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import app.chatsearch.ChatSearchContract;
import app.chatsearch.SearchFilterData;
import app.chatsearch.TimelineView;
import app.config.StringRes;
import app.meet.BinderApi;
import app.meet.BinderService;
import app.meet.ItemService2;
import app.meet.ResultCallback;
import app.model.UserBinder;
import app.user.User;
import app.util.DateFormatUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import badge.ChatBadgeManager;
import app.board.BoardUtils;
import call.MeetCallRequest;
import app.callback.CompletionListener;
import app.core.BinderCollectionListener;
import app.core.AppContext;
import app.mvp.BaseView;
import org.greenrobot.eventbus.Subscribe;
import app.session.MeetResult;
import session.CallSessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Besides the binder listener, the instance registers itself with the session registry and the
 * archived repository in attachView, and with MeetEventBus for meet events.
 */
public class FlowTemplateViewModel implements ChatSearchContract {
    /**
     * Offset of the next search page.
     */
    private int resultOffset = 0;
    /**
     * Time the meet list was last fetched.
     */
    private long lastRefreshTime = 0L;

    /**
     * Id of the running search request; a fresh search makes a new one, and load-more pages reuse
     * it, so the earlier request can be cancelled by this id.
     */
    private String searchId;
    /**
     * Starts at -1, which no mode uses, so the first setMode call always builds a handler.
     */
    private int currentMode;
    /**
     * Null until setMode first runs; search and getFilter call it without a null check, so a mode
     * must be set before them.
     */
    private TimelineModePresenter modeHandler;
    /**
     * Null while detached; callbacks read it again and check for null, because responses can
     * arrive after detach.
     */
    private TimelineView view;
    /**
     * Kept between load-more pages and replaced on each fresh search.
     */
    ItemService2.SearchCriteria searchCriteria;

    private final BinderApi binderApi;
    /**
     * Meet ids grouped by session key.
     */
    private final ArrayMap<String, TreeSet<String>> idsBySection;
    /**
     * Every known meet keyed by binder id; both display passes and idComparator read from it.
     */
    private final HashMap<String, MeetWrapper> meetsById;
    /**
     * Orders the ids inside each session group by looking up their wrappers, so a wrapper must be
     * in meetsById before its id is added to a group.
     */
    private final Comparator<String> idComparator;
    private final SessionListenerRegistry listenerRegistry;
    private final SdkArchivedChatRepository archivedRepository;
    /**
     * Built on the same registry; it takes search results and passes chat changes to whichever
     * mode handler is set as its listener.
     */
    private final ChatListProvider chatListProvider;
    private final ItemService2 itemService;
    private final BinderService binderService;
    /**
     * One shared instance, so removeCallbacks can cancel a pending delayed refresh before a new
     * one is posted.
     */
    private final Runnable refreshRunnable;
    /**
     * Registered with binderService in the constructor, so the meet cache follows binder changes
     * even before a view is attached.
     */
    private final BinderService.BinderListener binderListener;
    /**
     * Refilled from nothing on each refreshDisplay, in compareMeets order.
     */
    private final TreeSet<MeetWrapper> sortedMeets;
    private final Comparator<MeetWrapper> meetComparator;
    /**
     * Reacts to archived chats: created and updated chats with unread messages are passed to
     * binderApi.
     */
    private final BinderCollectionListener<ChatWrapper> collectionListener;

    /**
     * Sets up the caches and callbacks, then registers the binder listener last, after every field
     * it touches has been assigned.
     */
    FlowTemplateViewModel(final BinderApi binderApi,
                          SessionListenerRegistry sessionListenerRegistry,
                          SdkArchivedChatRepository repository,
                          ItemService2 itemService,
                          BinderService binderService) {
        this.resultOffset = 0;
        this.lastRefreshTime = 0L;
        this.idsBySection = new ArrayMap<>();
        this.meetsById = new HashMap<>();
        this.idComparator = (o1, o2) -> compareIds(o1, o2);

        // Runs from the delayed post in refreshDisplay and redisplays only while a view is
        // attached.
        this.refreshRunnable = () -> refreshIfAttached();

        this.currentMode = -1;
        this.view = null;

        this.collectionListener = new BinderCollectionListener<ChatWrapper>() {
            // Collects the binder ids of chats with at least one unread message and sends them to
            // binderApi.addMembers in a single call.
            private void processArchived(Collection<ChatWrapper> collection) {
                ArrayList<String> arrayList = new ArrayList<>(collection.size());
                Iterator<ChatWrapper> it2 = collection.iterator();
                while (it2.hasNext()) {
                    ChatWrapper chatItem = it2.next();
                    if (chatItem.getUnreadCount() > 0) {
                        arrayList.add(chatItem.getBinder().getId());
                    }
                }
                // No call is made when none of the chats has unread messages, including for an
                // empty collection.
                if (!arrayList.isEmpty()) {
                    binderApi.addMembers(arrayList, false, null);
                }
            }

            @Override
            public void onCreated(Collection<ChatWrapper> collection) {
                Log.d("TimelinePresenter", "onCreated, archived size={}", Integer.valueOf(collection.size()));
                processArchived(collection);
            }

            @Override
            public void onUpdated(Collection<ChatWrapper> collection) {
                Log.d("TimelinePresenter", "onUpdated, archived size={}", Integer.valueOf(collection.size()));
                processArchived(collection);
            }

            // Removed archived chats need no action here.
            @Override
            public void onRemoved(Collection<ChatWrapper> collection) {
            }

            // The first snapshot is only logged; it is not passed to processArchived.
            @Override
            public void onInit(Collection<ChatWrapper> collection) {
                Log.d("TimelinePresenter", "onInit, archived size={}", Integer.valueOf(collection.size()));
            }
        };

        // Each callback updates the cache for the whole batch and then redisplays once.
        this.binderListener = new BinderService.BinderListener() {
            @Override
            public void onBindersAdded(List<UserBinder> list) {
                Log.d("TimelinePresenter", "onMeetsCreated: " + list);
                Iterator<UserBinder> it2 = list.iterator();
                while (it2.hasNext()) {
                    addMeetWrapper(it2.next());
                }
                refreshDisplay();
            }

            @Override
            public void onBindersRemoved(List<UserBinder> list) {
                Log.d("TimelinePresenter", "onMeetsDeleted: " + list);
                Iterator<UserBinder> it2 = list.iterator();
                while (it2.hasNext()) {
                    removeMeet(it2.next());
                }
                refreshDisplay();
            }

            @Override
            public void onBindersUpdated(List<UserBinder> list) {
                Log.d("TimelinePresenter", "onMeetsUpdated: " + list);
                for (UserBinder userBinder: list) {
                    // Removing before adding takes the id out of whatever group it was in, so a
                    // rebuilt wrapper whose hidden flag or session key changed moves to the right
                    // group or to none.
                    removeMeet(userBinder);
                    addMeetWrapper(userBinder);
                }
                refreshDisplay();
            }
        };

        this.meetComparator = (left, right) -> compareMeets(left, right);
        this.sortedMeets = new TreeSet<>(this.meetComparator);

        this.binderApi = binderApi;
        this.listenerRegistry = sessionListenerRegistry;
        this.archivedRepository = repository;
        this.chatListProvider = new ChatListProvider(sessionListenerRegistry);
        this.itemService = itemService;
        this.binderService = binderService;
        binderService.addListener(this.binderListener);
    }

    /**
     * Milliseconds until the invite's last message time, when it stops being shown. A time already
     * reached gives Long.MAX_VALUE, which refreshDisplay treats as no wake-up. Example: last
     * message time now + 90,000 returns 90,000.
     */
    private static long inviteHideDelay(MeetWrapper meetWrapper, long now) {
        long lastTime = meetWrapper.getLastMessageTime() - now;
        Log.d("TimelinePresenter", "update meets, invite meet({}) will be hidden in {}ms", meetWrapper, Long.valueOf(lastTime));
        return lastTime <= 0 ? Long.MAX_VALUE : lastTime;
    }

    /**
     * Milliseconds until the meet's last activity time, when it can start to show as ongoing;
     * Long.MAX_VALUE if that time has already passed.
     */
    private static long ongoingShowDelay(MeetWrapper meetWrapper, long now) {
        long lastTime = meetWrapper.getLastActivityTime() - now;
        Log.d("TimelinePresenter", "update meets, ignore meet({}), will be shown ongoing in {}ms", meetWrapper, Long.valueOf(lastTime));
        return lastTime <= 0 ? Long.MAX_VALUE : lastTime;
    }

    /**
     * Milliseconds until an ongoing meet's last message time, when it stops being shown;
     * Long.MAX_VALUE if that time has already passed.
     */
    private static long ongoingHideDelay(MeetWrapper meetWrapper, long now) {
        long lastTime = meetWrapper.getLastMessageTime() - now;
        Log.d("TimelinePresenter", "update meets, ongoing meet({}) will be hidden in {}ms", meetWrapper, Long.valueOf(lastTime));
        return lastTime <= 0 ? Long.MAX_VALUE : lastTime;
    }

    /**
     * Milliseconds until the meet's elapsed time, when it can first be shown; Long.MAX_VALUE if
     * that time has already passed.
     */
    private static long showDelay(MeetWrapper meetWrapper, long now) {
        long elapsedTime = meetWrapper.getElapsedTime() - now;
        Log.d("TimelinePresenter", "update meets, ignore meet({}), will be shown in {}ms", meetWrapper, Long.valueOf(elapsedTime));
        return elapsedTime <= 0 ? Long.MAX_VALUE : elapsedTime;
    }

    private void refreshIfAttached() {
        TimelineView view = this.view;
        if (view != null) {
            refreshDisplay();
        }
    }

    /**
     * Checks every group, because the key the id was filed under is not worked out again here;
     * groups left empty stay in the map and the display pass skips them.
     */
    private void removeMeet(UserBinder userBinder) {
        Iterator<TreeSet<String>> it2 = this.idsBySection.values().iterator();
        while (it2.hasNext()) {
            TreeSet<String> next = it2.next();
            // Ids leave the groups while the wrapper is still in meetsById: the group comparator
            // looks up wrappers to find where the id sits, and without the wrapper the lookup
            // could miss it.
            next.remove(userBinder.getId());
        }
        this.meetsById.remove(userBinder.getId());
    }

    // Returns 0 only for the same id, so distinct ids with equal times are all kept in the set.
    private int compareIds(String left, String right) {
        if (left.equals(right)) {
            return 0;
        }
        MeetWrapper meetWrapper = this.meetsById.get(left);
        MeetWrapper meetWrapper2 = this.meetsById.get(right);
        // Ids with no wrapper sort after those that have one; otherwise the earlier last activity
        // time comes first.
        if (meetWrapper == null) {
            return 1;
        }
        if (meetWrapper2 == null) {
            return -1;
        }
        int compare = Long.compare(meetWrapper.getLastActivityTime(), meetWrapper2.getLastActivityTime());
        return compare != 0 ? compare : -1;
    }

    /**
     * Re-check delay for a meet in the reminder slot, cut down to the next whole hour or minute of
     * the countdown. Example: 7,500,000 ms left (2 h 5 min) gives 7,500,000 % 3,600,000 = 300,000;
     * 330,000 ms left gives 330,000 % 60,000 = 30,000; 45,000 ms is kept as it is.
     */
    private static long remindRefreshDelay(MeetWrapper meetWrapper, long now) {
        long lastTime = meetWrapper.getLastActivityTime() - now;
        if (lastTime > 3600000) {
            lastTime %= 3600000;
        } else if (lastTime > 60000) {
            lastTime %= 60000;
        }
        Log.d("TimelinePresenter", "update meets, remind meet({}) will be refresh in {}ms", meetWrapper, Long.valueOf(lastTime));
        return lastTime <= 0 ? Long.MAX_VALUE : lastTime;
    }

    /**
     * Sorts by display slot in ascending order, so slot 0 comes before 1 and 1 before 2. Within a
     * slot it uses a slot-specific key, then the later end time, and finally returns -1, so
     * distinct meets never compare equal and all of them stay in the TreeSet.
     */
    private static int compareMeets(MeetWrapper left, MeetWrapper right) {
        int compareIds = 0;
        if (left.getSelectedIndex() < right.getSelectedIndex()) {
            return -1;
        }
        if (left.getSelectedIndex() > right.getSelectedIndex()) {
            return 1;
        }
        if (left.getSelectedIndex() == 0) {
            // Slot 0: the later elapsed time comes first. Example: with elapsed times 1,000 (left)
            // and 2,000 (right), Long.compare(2000, 1000) = 1, so the 2,000 meet sorts first.
            compareIds = Long.compare(right.getElapsedTime(), left.getElapsedTime());
        } else if (left.getSelectedIndex() == 1) {
            // Slot 1: in descending order, read-only meets are keyed by getLimit() and the others
            // by last activity time.
            compareIds = Long.compare(right.isReadOnly() ? right.getLimit() : right.getLastActivityTime(), left.isReadOnly() ? left.getLimit() : left.getLastActivityTime());
        } else {
            // Other slots: meets without remaining time come before meets that have it; if both
            // match, the end-time tie-break decides.
            if (left.hasRemainingTime() && !right.hasRemainingTime()) {
                return 1;
            }
            if (!left.hasRemainingTime() && right.hasRemainingTime()) {
                return -1;
            }
        }
        if (compareIds != 0) {
            return compareIds;
        }
        // Later end time first; equal end times give -1 rather than 0.
        int compareIds2 = Long.compare(right.getEndTime(), left.getEndTime());
        return compareIds2 != 0 ? compareIds2 : -1;
    }

    /**
     * Decides whether a meet is shown and sets its display slot (0 = reminder, 1 = ongoing, 2 = invite).
     * refreshTime[0] is lowered to the earliest delay after which the decision may change.
     */
    private static boolean shouldDisplay(MeetWrapper wrapper, long now, long[] refreshTime) {
        // Pinned and pending meets are never shown, whatever their times, and no re-check is
        // scheduled for them.
        if (wrapper.isPinned()) {
            Log.d("TimelinePresenter", "update meets, ignore meet({}), ended", wrapper);
            return false;
        }
        if (wrapper.isPending()) {
            Log.d("TimelinePresenter", "update meets, ignore meet({}), declined", wrapper);
            return false;
        }
        // The read-only branch does not check whether the last message time has passed; only its
        // own flags and times decide.
        if (wrapper.isReadOnly()) {
            if (wrapper.isLimitReached()) {
                Log.d("TimelinePresenter", "update meets, ignore meet({}), dismissed", wrapper);
                return false;
            }
            // Shown as ongoing with no wake-up scheduled, so it stays until another event triggers
            // a redisplay.
            if (wrapper.isArchived2() || LiveMeetManager.isCurrentMeet(wrapper.getSessionKey())) {
                Log.d("TimelinePresenter", "update meets, show ongoing meet({})", wrapper);
                wrapper.setSelectedIndex(1);
                return true;
            } else if (wrapper.isJoinable()) {
                refreshTime[0] = Math.min(refreshTime[0], inviteHideDelay(wrapper, now));
                wrapper.setSelectedIndex(2);
                return true;
            } else {
                // With a first timestamp and the elapsed time reached, the meet is ongoing. With a
                // timestamp still in the future, a wake-up is set for it. With no timestamp, it
                // stays hidden and nothing is scheduled.
                if (wrapper.hasFirstTimestamp() && wrapper.getElapsedTime() <= now) {
                    Log.d("TimelinePresenter", "update meets, show ongoing JBH meet({})", wrapper);
                    wrapper.setSelectedIndex(1);
                    return true;
                } else if (wrapper.hasFirstTimestamp()) {
                    refreshTime[0] = Math.min(refreshTime[0], showDelay(wrapper, now));
                }
                Log.d("TimelinePresenter", "update meets, ignore meet({}), JBH without reached reminder", wrapper);
                return false;
            }
        } else if (wrapper.getLastMessageTime() <= now) {
            Log.d("TimelinePresenter", "update meets, ignore meet({}), schedule time expired", wrapper);
            return false;
        } else if (wrapper.isJoinable()) {
            refreshTime[0] = Math.min(refreshTime[0], inviteHideDelay(wrapper, now));
            wrapper.setSelectedIndex(2);
            return true;
        } else if (wrapper.getLastActivityTime() <= now) {
            if (wrapper.isLimitReached()) {
                Log.d("TimelinePresenter", "update meets, ignore meet({}), dismissed", wrapper);
                return false;
            } else if (!wrapper.hasFirstTimestamp()) {
                Log.d("TimelinePresenter", "update meets, ignore meet({}), schedule time up without reminder", wrapper);
                return false;
            } else {
                refreshTime[0] = Math.min(refreshTime[0], ongoingHideDelay(wrapper, now));
                wrapper.setSelectedIndex(1);
                return true;
            }
        } else if (!wrapper.hasFirstTimestamp()) {
            refreshTime[0] = Math.min(refreshTime[0], ongoingShowDelay(wrapper, now));
            return false;
        } else if (wrapper.getElapsedTime() < now) {
            refreshTime[0] = Math.min(refreshTime[0], remindRefreshDelay(wrapper, now));
            wrapper.setSelectedIndex(0);
            return true;
        } else {
            refreshTime[0] = Math.min(refreshTime[0], showDelay(wrapper, now));
            return false;
        }
    }

    /**
     * Two passes fill sortedMeets. Each non-hidden meet is judged on its own; hidden meets are
     * judged through their session groups, where at most one per group is shown. Both passes share
     * one refreshTime, so a single delayed refresh covers the nearest change of any meet.
     */
    private void refreshDisplay() {
        Log.d("TimelinePresenter", "update meets, count={}", Integer.valueOf(this.meetsById.size()));
        this.sortedMeets.clear();
        long currentTimeMillis = System.currentTimeMillis();
        // A one-element array lets shouldDisplay lower the shared minimum; Long.MAX_VALUE means no
        // re-check is needed.
        long[] refreshTime = {Long.MAX_VALUE};
        Iterator<MeetWrapper> it2 = this.meetsById.values().iterator();
        while (it2.hasNext()) {
            MeetWrapper next = it2.next();
            // isHidden is checked first, so hidden meets are judged only in the group pass below.
            if (!next.isHidden() && shouldDisplay(next, currentTimeMillis, refreshTime)) {
                this.sortedMeets.add(next);
            }
        }
        // From each session group only the first displayable meet is shown.
        Iterator<TreeSet<String>> it3 = this.idsBySection.values().iterator();
        while (it3.hasNext()) {
            Iterator<String> it4 = it3.next().iterator();
            while (true) {
                if (!it4.hasNext()) {
                    break;
                }
                MeetWrapper meetWrapper = this.meetsById.get(it4.next());
                // Groups are sorted by ascending last activity time, so the shown meet is the
                // earliest displayable one of its session; ids whose wrapper is gone are skipped.
                if (meetWrapper != null && shouldDisplay(meetWrapper, currentTimeMillis, refreshTime)) {
                    this.sortedMeets.add(meetWrapper);
                    break;
                }
            }
        }
        Log.d("TimelinePresenter", "update meets, meets({})  displaying...", this.sortedMeets);
        TimelineView timelineView = this.view;
        if (timelineView != null) {
            // A new list is passed because sortedMeets is cleared and refilled on the next pass.
            timelineView.showMeets(new ArrayList<>(this.sortedMeets));
        }
        // Nothing is scheduled when no meet needs a re-check or the delay is not positive; any
        // earlier pending refresh is then left in place.
        if (0 >= refreshTime[0] || refreshTime[0] >= Long.MAX_VALUE) {
            return;
        }
        Log.d("TimelinePresenter", "update meets, final refresh in {}ms", Long.valueOf(refreshTime[0]));
        // The previous pending refresh is removed so that only the nearest one stays posted.
        AppExecutors.mainHandler().removeCallbacks(this.refreshRunnable);
        AppExecutors.mainHandler().postDelayed(this.refreshRunnable, refreshTime[0]);
    }

    /**
     * Wraps the binder and stores it under its id; a wrapper for the same id is replaced and a
     * warning is logged. Hidden meets are also filed under their session key, and a group is
     * created the first time its key appears.
     */
    private void addMeetWrapper(UserBinder userBinder) {
        MeetWrapper box = MeetWrapper.create(userBinder);
        // The map is filled before the group add, because the group comparator looks up both ids
        // in meetsById.
        MeetWrapper prev = this.meetsById.put(userBinder.getId(), box);
        if (prev != null) {
            Log.w("TimelinePresenter", "addMeetWrapper, two meets has same item id, new={}, old={}", box, prev);
        }
        if (box.isHidden()) {
            String sessionKey = box.getSessionKey();
            TreeSet<String> treeSet = this.idsBySection.get(sessionKey);
            if (treeSet == null) {
                treeSet = new TreeSet<>(this.idComparator);
                this.idsBySection.put(sessionKey, treeSet);
            }
            treeSet.add(userBinder.getId());
        }
    }

    /**
     * Fetches meets at most once every 24 hours (86,400,000 ms), for the window from one day ago
     * to 30 days ahead (2,592,000,000 ms). lastRefreshTime starts at 0 and is reset to 0 by
     * detach, so the next call after either fetches. It is set only on success, so a failed fetch
     * can be retried on the next call.
     */
    private void refreshMeetData() {
        long now = System.currentTimeMillis();
        // Math.abs also counts a clock moved back by less than a day as recent.
        if (Math.abs(now - this.lastRefreshTime) < 86400000) {
            Log.d("TimelinePresenter", "refreshMeetData cancelled, last refreshed at {}", DateFormatUtils.formatDefaultDateTime(this.lastRefreshTime));
            return;
        }
        Log.d("TimelinePresenter", "retrieveMeetList...");
        this.binderService.fetchBindersByTime(now - 86400000, now + 2592000000L, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> collection) {
                Log.d("TimelinePresenter", "retrieveMeetList, count={}", collection);
                // The whole cache is replaced by the fetched list, so meets outside the window
                // disappear.
                FlowTemplateViewModel.this.sortedMeets.clear();
                FlowTemplateViewModel.this.idsBySection.clear();
                FlowTemplateViewModel.this.meetsById.clear();
                FlowTemplateViewModel.this.lastRefreshTime = now;
                Iterator<UserBinder> it2 = collection.iterator();
                while (it2.hasNext()) {
                    FlowTemplateViewModel.this.addMeetWrapper(it2.next());
                }
                FlowTemplateViewModel.this.refreshDisplay();
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.d("TimelinePresenter", "retrieveMeetList failed, code={}, msg={}", Integer.valueOf(errorCode), errorMsg);
            }
        });
    }

    /**
     * showProgress and hideProgress do nothing while no view is attached.
     */
    private void showProgress() {
        BaseView baseView = this.view;
        if (baseView != null) {
            baseView.showProgress();
        }
    }

    private void hideProgress() {
        BaseView baseView = this.view;
        if (baseView != null) {
            baseView.hideProgress();
        }
    }

    /**
     * Does nothing while a meet is in progress or the binder has no meet session key; progress is
     * shown only after these checks pass. onJoined and onError hide it again, and onWaiting does
     * nothing.
     */
    @Override
    public void startScheduledMeet(UserBinder binder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w("TimelinePresenter", "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d("TimelinePresenter", "joinMeet meetId" + binder.getMeetSessionKey());
        if (TextUtils.isEmpty(binder.getMeetSessionKey())) {
            return;
        }
        BaseView baseView = this.view;
        if (baseView != null) {
            baseView.showProgress();
        }
        LiveMeetManager.getInstance().joinMeet(binder.getMeetSessionKey(), new LiveMeetManager.MeetJoinCallback() {
            @Override
            public void onWaiting(LiveMeetManager.JoinWaitState state) {
            }

            @Override
            public void onJoined(String sessionKey) {
                // The meet flags are set before the meet screen opens, even if the view has since
                // detached.
                LiveMeetManager.getInstance().setMeetFlagsFor(true, false);
                if (FlowTemplateViewModel.this.view != null) {
                    FlowTemplateViewModel.this.view.openMeet(sessionKey);
                    FlowTemplateViewModel.this.view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (FlowTemplateViewModel.this.view != null) {
                    FlowTemplateViewModel.this.view.hideProgress();
                }
            }
        });
    }

    /**
     * Refuses while the device is in a system phone call, showing a message and no progress. On
     * success the meet result becomes the active call before the audio call screen opens. The peer
     * user, built from the binder's board info, goes into the bundle under "call_peer_user".
     */
    @Override
    public void joinMeet(final UserBinder binder) {
        if (AndroidUtils.isPhoneInUse(AppContext.getContext())) {
            Log.w("TimelinePresenter", "joinMeet: in system phone call, cannot start/join call");
            TimelineView timelineView = this.view;
            if (timelineView != null) {
                timelineView.showMessage(AppContext.getString(StringRes.STRING_PHONE_CALL_IN_PROGRESS));
            }
            return;
        }
        showProgress();
        final MeetCallRequest aRequest = new MeetCallRequest(binder);
        LiveMeetManager.getInstance().joinAudioCall(aRequest, new CompletionListener<MeetResult>() {
            @Override
            public void onSuccess(MeetResult meetResult) {
                Log.i("TimelinePresenter", "joinAudioCall: completed");
                CallSessionManager.getInstance().setActiveCall(meetResult);
                FlowTemplateViewModel.this.hideProgress();
                Bundle bundle = new Bundle();
                bundle.putParcelable("call_peer_user", new User(binder.getBoardInfo()));
                if (FlowTemplateViewModel.this.view != null) {
                    FlowTemplateViewModel.this.view.showAudioCall(aRequest, bundle);
                }
            }

            @Override
            public void onError(int i, String str) {
                Log.e("TimelinePresenter", "joinAudioCall: errorCode={}, errorMsg={}", Integer.valueOf(i), str);
                FlowTemplateViewModel.this.hideProgress();
            }
        });
    }

    /**
     * Replaces the mode handler: codes 150, 200, 300 and 400 pick their own presenter, and any
     * other code, including 100 from attachView, picks ArchivedChatSearchPresenter. The new
     * handler gets the current view, so modes set before attachView get a null view. The
     * provider's listener is then switched to it.
     */
    @Override
    public void setMode(int i) {
        // Setting the mode already active only logs a warning and keeps the current handler.
        if (i == this.currentMode) {
            Log.w("TimelinePresenter", "set mode from {} to {}", Integer.valueOf(this.currentMode), Integer.valueOf(i));
            return;
        }
        Log.d("TimelinePresenter", "set mode from {} to {}", Integer.valueOf(this.currentMode), Integer.valueOf(i));
        this.currentMode = i;
        TimelineModePresenter modeHandler = this.modeHandler;
        if (modeHandler != null) {
            // The old handler is detached before the new one is built, so two handlers are never
            // attached at once.
            modeHandler.detach();
        }
        switch (this.currentMode) {
            case 150:
                this.modeHandler = new GroupedTimelinePresenter(this.view, this.chatListProvider);
                break;
            case 200:
                this.modeHandler = new ChatSectionListPresenter(this.view, this.chatListProvider);
                break;
            case 300:
                this.modeHandler = new FlatTimelinePresenter(this.view, this.chatListProvider);
                break;
            case 400:
                this.modeHandler = new TitledSearchPresenter(this.view, this.chatListProvider, AppContext.getString(StringRes.STRING_ARCHIVED_TITLE));
                break;
            default:
                this.modeHandler = new ArchivedChatSearchPresenter(this.view, this.chatListProvider);
                break;
        }
        this.chatListProvider.setListener(this.modeHandler);
    }

    /**
     * keyword must not be null. A false loadMore starts a fresh search at offset 0 and cancels the
     * previous request; a true one asks for the next page under the same search id. Progress is
     * shown only for a fresh search.
     */
    @Override
    public void search(final String str, final boolean z) {
        Log.d("TimelinePresenter", "search: keyword={}, loadMore={}", str, Boolean.valueOf(z));
        // An empty keyword sends no request; it only clears the provider's search when a keyword
        // is set there.
        if (str.isEmpty()) {
            if (!this.chatListProvider.getKeyword().isEmpty()) {
                this.chatListProvider.clearSearch();
                return;
            }
            return;
        }
        if (!z) {
            this.resultOffset = 0;
            if (!TextUtils.isEmpty(this.searchId)) {
                this.itemService.cancelRequest(this.searchId);
            }
            this.searchId = UUID.randomUUID().toString();
            this.searchCriteria = new ItemService2.SearchCriteria(this.searchId);
            showProgress();
        } else if (this.searchCriteria == null) {
            this.searchCriteria = new ItemService2.SearchCriteria(this.searchId);
        }
        // The handler is captured so that results arriving after a mode change can be recognised
        // and dropped.
        final TimelineModePresenter modeHandler = this.modeHandler;
        // resultOffset is passed as the page number; the page size comes from the current mode,
        // and category and data source are fixed.
        this.searchCriteria.setKeyword(str).setPageNumber(this.resultOffset).setPageSize(modeHandler.getPageSize()).setCategory("member").setDataSource("timeline_boards");
        this.itemService.search(this.searchCriteria, new ResultCallback<ItemService2.SearchResult>() {
            @Override
            public void onSuccess(ItemService2.SearchResult searchResult) {
                FlowTemplateViewModel.this.hideProgress();
                // Results for a mode that is no longer active are dropped.
                if (searchResult == null || modeHandler != FlowTemplateViewModel.this.modeHandler) {
                    return;
                }
                // The offset grows by getTotalCount() of each result. Example: a result with total
                // count 20 makes the next load more ask for page number 20.
                FlowTemplateViewModel.this.resultOffset += searchResult.getTotalCount();
                // The last argument tells the provider whether this was a fresh search.
                FlowTemplateViewModel.this.chatListProvider.search(str, searchResult.getItems(), !z);
            }

            @Override
            public void onError3(int i, String str2) {
                if (FlowTemplateViewModel.this.view != null) {
                    // Errors for a fresh search are shown through showError; a load-more error
                    // only hides progress.
                    if (!z) {
                        FlowTemplateViewModel.this.view.showError(str2);
                    } else {
                        FlowTemplateViewModel.this.view.hideProgress();
                    }
                }
                Log.e("TimelinePresenter", "errorCode==" + i + ",message=" + str2);
            }
        });
    }

    /**
     * Asks binderService to set the binder's time; on success it hides progress and redisplays
     * from the current cache, and on error it only hides progress.
     */
    @Override
    public void updateMeetTime(MeetWrapper meetWrapper, long time) {
        BaseView baseView = this.view;
        if (baseView != null) {
            baseView.showProgress();
        }
        this.binderService.updateBinderTime(meetWrapper.getBinder(), time, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void r2) {
                if (FlowTemplateViewModel.this.view != null) {
                    FlowTemplateViewModel.this.view.hideProgress();
                }
                FlowTemplateViewModel.this.refreshDisplay();
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                if (FlowTemplateViewModel.this.view != null) {
                    FlowTemplateViewModel.this.view.hideProgress();
                }
            }
        });
    }

    /**
     * Does nothing while a meet is in progress. Otherwise it starts a meet from the binder's name
     * and board id. On start, the second meet flag is true only when the call request's config is
     * enabled and isBoardType100() holds.
     */
    @Override
    public void startMeet(MeetWrapper meetWrapper) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w("TimelinePresenter", "startMeet(), a meet in progress!");
            return;
        }
        BaseView baseView = this.view;
        if (baseView != null) {
            baseView.showProgress();
        }
        final UserBinder finalBinder = meetWrapper.getBinder();
        LiveMeetManager.getInstance().startMeetWithKey(finalBinder.getName(), finalBinder.getBoardId(), new LiveMeetManager.StartSessionCallback() {
            @Override
            public void onStarted(String sessionKey) {
                LiveMeetManager.getInstance().setMeetFlagsFor(true, new MeetCallRequest(finalBinder).getConfig().isEnabled() && finalBinder.isBoardType100());
                if (FlowTemplateViewModel.this.view != null) {
                    FlowTemplateViewModel.this.view.openMeet(sessionKey);
                    FlowTemplateViewModel.this.view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (FlowTemplateViewModel.this.view != null) {
                    FlowTemplateViewModel.this.view.hideProgress();
                }
            }
        });
    }

    /**
     * The view is set first, so the handler built by setMode(100) at the end gets it. The
     * listeners, the archived-chat callbacks and the event bus are registered here, and
     * binderService is asked for all binders with no callback.
     */
    @Override
    public void attachView(TimelineView timelineView) {
        this.view = timelineView;
        Log.d("TimelinePresenter", "retrieve UserBinder list...");
        this.listenerRegistry.addListener(this);
        this.listenerRegistry.addCollectionListener(this.chatListProvider);
        this.archivedRepository.addListener(this);
        this.archivedRepository.addCollectionListener(this.collectionListener);
        this.binderService.fetchAllBinders(null);
        MeetEventBus.register(this);
        this.setMode(100);
    }

    /**
     * Marks the chat read through deleteBinder2 and hides progress in both outcomes.
     */
    @Override
    public void clearUnread(final ChatWrapper item) {
        this.showProgress();
        final UserBinder binder = item.getBinder();
        // A binder never accessed (accessed time 0) that still needs default notification settings
        // gets them applied first, with no callback.
        if (binder.getAccessedTime() == 0 && BoardUtils.needsDefaultNotifications(binder)) {
            Log.i("TimelinePresenter", "clearUnread: already joined, but default notification settings not applied. Apply now.");
            binderApi.updateBinder(binder, null);
        }
        this.binderApi.deleteBinder2(binder, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void r1) {
                FlowTemplateViewModel.this.hideProgress();
                Log.i("TimelinePresenter", "Mark chat[id={}] as read successfully!", binder.getBoardId());
            }

            @Override
            public void onError3(int i, String str) {
                FlowTemplateViewModel.this.hideProgress();
                Log.i("TimelinePresenter", "Mark chat[id={}] as read failed!", binder.getBoardId());
            }
        });
        // The badge is marked read at once, without waiting for the request's result.
        ChatBadgeManager.getInstance().markRead(binder.getBoardId());
    }

    /**
     * Cancels the pending refresh, drops the view, unregisters the listeners, releases the
     * services and clears the meet cache. lastRefreshTime goes back to 0, so the next
     * setVisible(true) fetches again. Pending searches are cancelled through cancelAll.
     */
    @Override
    public void detach() {
        AppExecutors.mainHandler().removeCallbacks(this.refreshRunnable);
        this.view = null;
        this.listenerRegistry.removeListener(this);
        this.listenerRegistry.removeCollectionListener(this.chatListProvider);
        this.archivedRepository.removeListener(this);
        this.archivedRepository.removeCollectionListener(this.collectionListener);
        this.binderApi.disconnect();
        this.binderService.release();
        this.sortedMeets.clear();
        this.idsBySection.clear();
        this.meetsById.clear();
        this.lastRefreshTime = 0L;
        this.itemService.cancelAll();
    }

    /**
     * Unregisters from the event bus that attachView registered with, then runs detach.
     */
    @Override
    public void destroy() {
        MeetEventBus.unregister(this);
        detach();
    }

    /**
     * Only event codes 257 and 259 cause a redisplay; every other code is ignored.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.DualMeetEvent meetEvent) {
        int intCode = meetEvent.getCode();
        if ((intCode != 257) && (intCode != 259)) {
            return;
        }
        refreshDisplay();
    }

    /**
     * Only becoming visible has an effect: badges refresh and the meet list is fetched again,
     * subject to the 24-hour limit in refreshMeetData.
     */
    @Override
    public void setVisible(boolean isVisible) {
        if (isVisible) {
            ChatBadgeManager.getInstance().refresh();
        }
        if (isVisible) {
            refreshMeetData();
        }
    }

    /**
     * Recurring meets send a duplicate of the binder to deleteBinder instead of the binder itself.
     * On success it hides progress, redisplays and shows the accepted toast; the log uses the
     * wrapper's own binder id.
     */
    @Override
    public void acceptMeet(final MeetWrapper meetWrapper) {
        this.showProgress();
        UserBinder userBinder = meetWrapper.getBinder();
        if (userBinder.isRecurringMeet()) {
            userBinder = userBinder.duplicate();
        }
        this.binderService.deleteBinder(userBinder, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void r2) {
                FlowTemplateViewModel.this.hideProgress();
                FlowTemplateViewModel.this.refreshDisplay();
                if (FlowTemplateViewModel.this.view != null) {
                    FlowTemplateViewModel.this.view.showToast(StringRes.STRING_MEET_ACCEPTED);
                }
                Log.i("TimelinePresenter", "Accept meet[id={}] successfully!", meetWrapper.getBinder().getBoardId());
            }

            @Override
            public void onError3(int i, String str) {
                FlowTemplateViewModel.this.hideProgress();
                Log.i("TimelinePresenter", "Accept meet[id={}] failed!", meetWrapper.getBinder().getBoardId());
            }
        });
    }

    /**
     * Does nothing until a mode handler exists.
     */
    @Override
    public void setFilter(SearchFilterData filterData) {
        Log.d("TimelinePresenter", "set filter {}", filterData);
        TimelineModePresenter modeHandler = this.modeHandler;
        if (modeHandler != null) {
            modeHandler.applyFilter(filterData);
        }
    }

    /**
     * Asks binderService to leave the meet's binder; on success it hides progress and redisplays,
     * and on error it only hides progress.
     */
    @Override
    public void leaveMeet(MeetWrapper meetWrapper) {
        BaseView baseView = this.view;
        if (baseView != null) {
            baseView.showProgress();
        }
        this.binderService.leaveBinder(meetWrapper.getBinder(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void r2) {
                if (FlowTemplateViewModel.this.view != null) {
                    FlowTemplateViewModel.this.view.hideProgress();
                }
                FlowTemplateViewModel.this.refreshDisplay();
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                if (FlowTemplateViewModel.this.view != null) {
                    FlowTemplateViewModel.this.view.hideProgress();
                }
            }
        });
    }

    /**
     * Same flow as acceptMeet but calls restoreBinder: recurring meets use a duplicate binder, and
     * success shows the declined toast.
     */
    @Override
    public void declineMeet(final MeetWrapper meetWrapper) {
        this.showProgress();
        UserBinder binder = meetWrapper.getBinder();
        if (binder.isRecurringMeet()) {
            binder = binder.duplicate();
        }
        this.binderService.restoreBinder(binder, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void r2) {
                FlowTemplateViewModel.this.hideProgress();
                FlowTemplateViewModel.this.refreshDisplay();
                if (FlowTemplateViewModel.this.view != null) {
                    FlowTemplateViewModel.this.view.showToast(StringRes.STRING_MEET_DECLINED);
                }
                Log.i("TimelinePresenter", "Decline meet[id={}] successfully!", meetWrapper.getBinder().getBoardId());
            }

            @Override
            public void onError3(int i, String str) {
                FlowTemplateViewModel.this.hideProgress();
                Log.i("TimelinePresenter", "Decline meet[id={}] failed!", meetWrapper.getBinder().getBoardId());
            }
        });
    }

    /**
     * Returns -1 until setMode has run once.
     */
    @Override
    public int getMode() {
        return this.currentMode;
    }

    /**
     * Needs a mode handler, so setMode or attachView must have run first.
     */
    @Override
    public SearchFilterData getFilter() {
        return this.modeHandler.getFilter();
    }

}
