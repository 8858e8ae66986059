/*
 * Drives a dashboard screen. It gathers relations, binders, meets, inbox items, pending invites,
 * processing counts and quick links from app-wide managers, and pushes sorted, truncated slices to
 * an ActionItemListView. initialize builds the data sources and registers the collection
 * listeners. onViewCreate then attaches the view, registers the session, presence, invite,
 * processing and tag listeners and starts the first loads. cleanup unregisters and releases them.
 * onDetach only drops the view, so every callback checks view for null first. The section lists
 * are refilled by distributeBinders and patched by the binder callbacks, which re-render only the
 * sections they touched, and a Timer started by showLoading re-fetches meets every five minutes
 * until showEmpty stops it.
 */
package app.flows;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import call.MeetCallRequest;
import event.BusEvent;
import app.callback.CompletionListener;
import app.callback.ListChangeListener;
import app.chat.ChatBinderRef;
import app.core.ClientFactory;
import app.config.AppServices;
import app.config.ClientDelegateApi;
import app.config.FeatureConfig;
import app.config.FeatureFlags;
import app.core.AppContext;
import app.core.BinderCollectionListener;
import app.core.CapabilityState;
import app.core.ChannelManager;
import app.core.ContactDirectory;
import app.core.FeedManager;
import app.core.InviteManager;
import app.data.CollectionChangeListener;
import app.meet.PresenceManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import app.inbox.InboxManager;
import app.links.ActionItemSectionBuilder;
import app.links.QuickLinksUtil;
import app.meet.BinderApi;
import app.meet.BinderService;
import app.meet.PresenceApi;
import app.meet.RelationInteractorImpl;
import app.meet.ResultCallback;
import app.meet.SessionController;
import app.meet.SessionManager;
import app.meet.SrChannelLoader;
import app.meet.StoredValue;
import app.meet.UserBinderInteractorImpl;
import app.meet.UserMeetsInteractor;
import app.model.BinderMember;
import app.model.Contact;
import app.model.Feed;
import app.model.Room;
import app.model.Transaction2;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import app.modules.ModuleManager;
import app.chat.ChatParams;
import app.prefetch.Prefetcher;
import tn.QrScannerApi;
import app.qrscanner.QrScanner;
import app.session.MeetResult;
import app.steps.ProcessingManager;
import app.util.BinderUtil;
import app.util.ConnectionMonitor;
import app.util.LinkUtils;
import livechat.ClientDelegate;
import livechat.MepChat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The presenter itself is registered as a listener with the invite, presence and processing
 * managers, the session manager, the user provider and, through dataLoader and meetManager, the
 * binder loaders. Its callbacks can therefore arrive from any of these sources, interleaved with
 * the view's own calls.
 */
public class DashboardPresenter
    implements ActionItemPresenter, BinderApi.ListListener, BinderService.BinderListener, PresenceManager.PresenceListener, SessionController.SessionListener,
    CollectionChangeListener<Transaction2>, ProcessingManager.ProcessingListener, CapabilityState.CapabilityListener,
    SessionController.TagListener {
    private static final String TAG = "DashboardPresenter";
    /**
     * Size of each truncated section (relations, upcoming meets, instant meets). Entries past this
     * index are not shown. They are only counted, and their feed unread counts are summed, for the
     * view's "more" indicator.
     */
    private static final int MAX_NUM_ITEMS = 3;
    /**
     * Used as the fixed-rate period, in milliseconds, of the refresh timer that showLoading
     * starts; that timer's first run is immediate.
     */
    private static final int MEETS_REFRESH_PERIOD = 5 * 60 * 1000; // 5 minutes
    /**
     * Non-null only between showLoading and showEmpty. showLoading checks it, so a second call
     * while the timer exists starts nothing new.
     */
    private Timer refreshTimer;
    /**
     * Package-private so ConfirmRelationCallback and QueryBinderCallback can reach it. It is set
     * by onViewCreate and cleared by onDetach, which is why every use is guarded by a null check.
     */
    ActionItemListView view;
    private BinderApi dataLoader;
    private PresenceManager presenceManager;
    private BinderService meetManager;
    private ConnectionMonitor connectionMonitor;
    private ResultCallback<Integer> connectionStatusCallback;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the presenter.
     * Timer ticks are posted through it so refreshMeetList runs on that thread instead of the
     * Timer's background thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * Meets that have started and whose RSVP status is not 20. Filled by refreshMeetList,
     * onBindersAdded and onBindersUpdated, pruned by refreshOngoingMeets and shown through
     * view.showLater. It is final and always modified in place.
     */
    private final List<UserBinder> ongoingMeets = new ArrayList<>();
    /**
     * Section lists filled by distributeBinders and patched by the user-binder callbacks. Plain
     * boards go here, board-type-100 binders go to instantMeets and inbox binders go to
     * teamBinders.
     */
    private List<UserBinder> upcomingMeets = new ArrayList<>();
    private List<UserBinder> instantMeets = new ArrayList<>();
    private List<UserBinder> teamBinders = new ArrayList<>();
    /**
     * Null until the first refreshRelationList. After each rebuild it holds at most MAX_NUM_ITEMS
     * entries, and refreshPresence and onPresenceUpdated read exactly those shown entries.
     */
    private List<PageEntry> dashboardRelations;
    private RelationInteractorImpl relationConfirmer;
    /**
     * Any add, change or update in the contact directory rebuilds the whole relation section;
     * removals trigger nothing here.
     */
    private final BinderCollectionListener<UserRelation> relationObserver = new BinderCollectionListener<UserRelation>() {
        @Override
        public void onAdded(Collection<UserRelation> items) {
            refreshRelationList();
        }

        @Override
        public void onRemoved(Collection<UserRelation> items) {
        }

        @Override
        public void onChanged(Collection<UserRelation> items) {
            refreshRelationList();
        }

        @Override
        public void onUpdated(Collection<UserRelation> items) {
            refreshRelationList();
        }
    };
    private ContactDirectory relationManager;
    private ChannelManager binderStore;
    /**
     * Registered on the channel manager, so binder changes there also rebuild the relation
     * section, re-pairing relations with their binders. Removals are again ignored.
     */
    private final BinderCollectionListener<UserBinder> meetObserver = new BinderCollectionListener<UserBinder>() {
        @Override
        public void onAdded(Collection<UserBinder> items) {
            refreshRelationList();
        }

        @Override
        public void onRemoved(Collection<UserBinder> items) {
        }

        @Override
        public void onChanged(Collection<UserBinder> items) {
            refreshRelationList();
        }

        @Override
        public void onUpdated(Collection<UserBinder> items) {
            refreshRelationList();
        }
    };
    /**
     * Orders relation entries in three steps. Unrestricted binders come before restricted ones,
     * then larger sort times come first, then, when both entries have a contact, the lower order
     * number comes first. Example: times 100 and 200 give 200, 100; equal times with order numbers
     * 3 and 1 give 1, 3.
     */
    private final Comparator<PageEntry> dashboardRelationComparator = new Comparator<PageEntry>() {

        @Override
        public int compare(PageEntry lhs, PageEntry rhs) {
            UserBinder lhsBinder = lhs.getBinder();
            UserBinder rhsBinder = rhs.getBinder();

            boolean isLhsBinderRestricted = false;
            boolean isRhsBinderRestricted = false;
            if (lhsBinder != null) {
                isLhsBinderRestricted = BinderUtil.isRestrictedBinder(lhsBinder);
            }
            if (rhsBinder != null) {
                isRhsBinderRestricted = BinderUtil.isRestrictedBinder(rhsBinder);
            }

            // put restricted binders to end of list
            if (isLhsBinderRestricted && !isRhsBinderRestricted) {
                // A positive result moves lhs after rhs, so a restricted lhs sinks below an
                // unrestricted rhs.
                return 1;
            }
            if (!isLhsBinderRestricted && isRhsBinderRestricted) {
                return -1;
            }

            long endTimeLhs = sortTimeOf(lhs);
            long endTimeRhs = sortTimeOf(rhs);
            // Returning 1 when lhs has the smaller time puts the most recent entry first, a
            // descending order.
            if (endTimeLhs < endTimeRhs) {
                return 1;
            } else if (endTimeLhs > endTimeRhs) {
                return  -1;
            } else {
                // Ties fall through to the contacts' order numbers. If either entry has no contact
                // the result is 0, and the stable sort keeps their current order.
                UserRelation contactLhs = lhs.getContact();
                UserRelation contactRhs = rhs.getContact();
                if (contactLhs != null && contactRhs != null) {
                    int orderNumLhs = contactLhs.getOrderNumber();
                    int orderNumRhs = contactRhs.getOrderNumber();
                    if (orderNumLhs > orderNumRhs) {
                        return 1;
                    } else if (orderNumLhs < orderNumRhs) {
                        return -1;
                    }
                }
                return 0;
            }
        }

        // An entry with a binder uses the binder's effective end time, and a binder-less contact
        // uses its creation time. An entry with neither gets 0, so it sorts after all positive
        // times.
        public long sortTimeOf(PageEntry dashboardRelation) {
            UserBinder binder = dashboardRelation.getBinder();
            User user = dashboardRelation.getContact();
            if (binder != null) {
                return BinderUtil.getEffectiveEndTime(binder);
            } else if (user != null) {
                return user.getCreatedTime();
            }
            return 0;
        }
    };
    /**
     * Active binders come before inactive ones, then the later effective end time comes first.
     * Equal times return 0, and Collections.sort is stable, so those binders keep their existing
     * relative order.
     */
    private final Comparator<UserBinder> meetComparator = new Comparator<UserBinder>() {

        @Override
        public int compare(UserBinder lhs, UserBinder rhs) {
            boolean lhsInactive = lhs.isInactive();
            boolean rhsInactive = rhs.isInactive();

            // put inactive binders to end of list
            if (lhsInactive && !rhsInactive) {
                return 1;
            }
            if (!lhsInactive && rhsInactive) {
                return -1;
            }

            long endTimeLhs = BinderUtil.getEffectiveEndTime(lhs);
            long endTimeRhs = BinderUtil.getEffectiveEndTime(rhs);

            if (endTimeLhs < endTimeRhs) {
                return 1;
            } else if (endTimeLhs > endTimeRhs) {
                return -1;
            } else {
                return 0;
            }
        }
    };
    /**
     * Latest channel list delivered to inboxLoadCallback by statusWatcher. updateInboxState
     * removes hidden items from this list in place.
     */
    private List<Contact> inboxItems;
    /**
     * Forwards the inbox manager's reset, insert and remove notifications to three different view
     * methods, each with the changed items, while a view is attached.
     */
    ListChangeListener<Contact> inboxCallback = new ListChangeListener<Contact>() {

        @Override
        public void onReset(List<Contact> items) {
            if (view != null) {
                view.showLinks(items);
            }
        }

        @Override
        public void onInserted(List<Contact> items) {
            if (view != null) {
                view.showChats(items);
            }
        }

        @Override
        public void onRemoved(List<Contact> items) {
            if (view != null) {
                view.showNotes(items);
            }
        }
    };
    private InboxManager inboxManager;
    private SrChannelLoader statusWatcher;
    /**
     * Watches the app-wide binder collection. Adds and updates only ask the view to redraw links
     * with null. A full change re-pairs inbox contacts with binders through attachBindersToInbox.
     */
    CollectionChangeListener<UserBinder> ongoingObserver = new CollectionChangeListener<UserBinder>() {

        @Override
        public void onAdded(Collection<UserBinder> items) {
            if (view != null) {
                view.showLinks(null);
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> items) {
            if (view != null) {
                view.showLinks(null);
            }
        }

        @Override
        public void onChanged(Collection<UserBinder> items) {
            attachBindersToInbox();
        }

    };

    /**
     * Pairs each inbox contact with the binder whose board id matches the contact's binder id,
     * then hands the inbox list to view.showAttachments. It runs only when both inboxManager and a
     * view exist. The nested loop is binders times contacts, and when several binders match one
     * contact the last one in binder order wins.
     */
    private void attachBindersToInbox() {
        if (inboxManager != null && view != null) {
            List<UserBinder> binders = AppContext.getInstance().getBinderCollection().getBinders();
            List<Contact> collectionBinders = inboxManager.getItems();

            if (binders != null && collectionBinders.size() > 0) {
                for (UserBinder binder : binders) {
                    for (Contact collectionBinder : collectionBinders) {
                        if (LinkUtils.isEqualSequence(binder.getBoardId(), collectionBinder.getBinderId())) {
                            collectionBinder.setBinder(binder);
                        }
                    }
                }
            }
            // Called even when no binders were available, so the view still receives the current
            // inbox list, paired or not.
            view.showAttachments(collectionBinders);
        }
    }

    /**
     * The three counts go to showCounts in the same positions that onProcessResult uses for total,
     * completed and pending. When the first equals the sum of the other two, for example 5 = 3 +
     * 2, the view is given 0, 0, 0 instead. Otherwise it gets the raw counts.
     */
    private void refreshProcessingInfo() {
        Log.d(TAG, "getProcessingInfo");
        int[] info = processingManager.getCounts();
        if (info[0] == (info[1] + info[2])) {
            if (view != null) {
                view.showCounts(0, 0, 0);
            }
        } else {
            if (view != null) {
                view.showCounts(info[0], info[1], info[2]);
            }
        }
    }

    private ProcessingManager processingManager;
    private InviteManager inviteManager;
    private UserBinderListener binderListener;
    private MeetListListener meetListener;

    /**
     * Must run before onViewCreate. It creates dataLoader and meetManager and looks up the shared
     * managers that later methods use directly, such as inviteManager in refreshBinderList and
     * binderStore in refreshRelationList. It also registers the collection listeners that cleanup
     * removes.
     */
    @Override
    public void initialize(Void data) {
        Log.i(TAG, "initialize");
        dataLoader = new UserBinderInteractorImpl();
        dataLoader.setListener(this);
        presenceManager = AppContext.getInstance().getPresenceManager();
        meetManager = new UserMeetsInteractor();
        meetManager.addListener(this);
        connectionMonitor = new ConnectionMonitor();
        inviteManager = AppContext.getInstance().getInviteManager();
        processingManager = ProcessingManager.getInstance();
        relationManager = AppContext.getInstance().getContactDirectory();
        relationManager.addListener(relationObserver);
        binderStore = AppContext.getInstance().getChannelManager();
        binderStore.addListener(meetObserver);
        relationConfirmer = new RelationInteractorImpl();
        relationConfirmer.init(ClientFactory.getDefault(), null);
        inboxManager = new InboxManager();
        inboxManager.addListener(inboxCallback);
        AppContext.getInstance().getBinderCollection().addListener(ongoingObserver);
        binderListener = new UserBinderListener();
        AppContext.getInstance().getFeedProvider().addListener(binderListener);
        AppContext.getInstance().getFeedProvider().addFeedListener(binderListener);
        meetListener = new MeetListListener();
        AppContext.getInstance().getMeetProvider().addListener(meetListener);
        AppContext.getInstance().getMeetProvider().addMeetListener(meetListener);
        // Checked once here. If meets are enabled later, statusWatcher stays null and
        // registerStatusWatcher does nothing.
        if (AppContext.getInstance().getAccount().getPreferences().isMeetEnabled()) {
            statusWatcher = new SrChannelLoader();
        }
    }

    /**
     * Sorts upcomingMeets in place with meetComparator. At most MAX_NUM_ITEMS meets are shown as
     * they are. Beyond that, the first three are shown and the rest are counted and their unread
     * totals summed. Example: five sorted meets with unread counts 0, 1, 2, 4, 6 give three items,
     * nMoreItems 2 and nMoreUnread 10.
     */
    private void refreshUpcomingMeets() {
        Log.i(TAG, "handleProjectDataChange");
        sortMeetsByPriority(upcomingMeets);
        if (upcomingMeets.size() <= MAX_NUM_ITEMS) {
            if (view != null) {
                view.showRange(upcomingMeets, 0, 0);
            }
        } else {
            List<UserBinder> items = new ArrayList<UserBinder>();
            int nMoreItems = 0;
            int nMoreUnread = 0;
            for (int i = 0; i < upcomingMeets.size(); i++) {
                UserBinder item = upcomingMeets.get(i);
                if (i < MAX_NUM_ITEMS) {
                    items.add(item);
                } else {
                    nMoreItems++;
                    nMoreUnread += item.getFeedUnreadCount();
                }
            }
            if (view != null) {
                view.showRange(items, nMoreItems, nMoreUnread);
            }
        }
    }

    /**
     * Re-renders the four binder-based sections from the current lists. The relation section is
     * not part of this and has its own rebuild in refreshRelationList.
     */
    private void refreshAllData() {
        refreshInstantMeets();
        refreshInbox();
        refreshUpcomingMeets();
        refreshOngoingMeets();
    }

    /**
     * The local defaults are loaded synchronously before the fetch. On success they are appended
     * after the fetched links; on error the defaults alone are shown.
     */
    private void loadFeatureCards() {
        final List<QuickLink> defaults = QuickLinksUtil.loadQuickLinks(1);
        QuickLinksUtil.fetchSubscriptionQuickLinks(new ResultCallback<List<QuickLink>>() {

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showRequests(defaults);
                }
            }

            @Override
            public void onSuccess(List<QuickLink> result) {
                // A null result skips the append and is passed to the view as null, without
                // defaults.
                if (result != null) {
                    result.addAll(defaults);
                }
                if (view != null) {
                    view.showRequests(result);
                }
            }

        });
    }

    /**
     * Rebuilds the relation section from scratch. Each relation is paired with a binder. Disabled
     * contacts with a binder, restricted binders and unpaired binders go to inactiveRelations,
     * which is counted but never shown. Visible entries are sorted and cut to MAX_NUM_ITEMS, and
     * presence is then queried for what remains.
     */
    private void refreshRelationList() {
        Log.i(TAG, "handleRelationDataChange");

        if (dashboardRelations == null) {
            dashboardRelations = new ArrayList<>();
        }
        // Cleared before the manager check, so a null relationManager leaves an empty list rather
        // than stale entries.
        dashboardRelations.clear();
        ContactDirectory relationManager = this.relationManager;
        if (relationManager == null) {
            return;
        }

        List<PageEntry> inactiveRelations = new ArrayList<>();
        List<UserRelation> relations = relationManager.getRelations();

        // allBinders acts as a working set. Binders paired with a relation by peer id are removed
        // from it, so the loop after the relations only sees binders that no relation claimed by
        // peer id.
        Collection<UserBinder> allBinders = binderStore.getBinders();
        if (relations != null) {
            for (UserRelation contact : relations) {
                PageEntry dashboardRelation = new PageEntry();
                dashboardRelation.setContact(contact);
                // get binder by peer id
                UserBinder binder = binderStore.getBinderByPeerId(contact.getUserId());
                if (binder != null) {
                    dashboardRelation.setBinder(binder);
                    allBinders.remove(binder);
                } else {
                    // Fallback pairing by user id. A binder found this way is not removed from
                    // allBinders, so it also takes part in the unpaired loop below.
                    UserBinder container = binderStore.getBinderByUserId(contact.getUserId());
                    if (container != null) {
                        dashboardRelation.setBinder(container);
                    }
                }

                // handle inactive contact user.
                if (contact.isDisabled()) {
                    // binder exists: put to bottom list. contact user without binder is dropped.
                    if (dashboardRelation.getBinder() != null) {
                        inactiveRelations.add(dashboardRelation);
                    }
                } else {
                    // isVisibleBinder(null) is true, so an active contact without any binder is
                    // still listed; only an archived binder hides it.
                    if (isVisibleBinder(dashboardRelation.getBinder())) {
                        dashboardRelations.add(dashboardRelation);
                    }
                }
            }

            // Binders that no relation claimed are never shown from this loop, only counted.
            // Inactive ones are skipped entirely when the configuration hides inactive relation
            // chats.
            for (UserBinder binder : allBinders) {
                if (FeatureConfig.isInactiveRelationChatHidden() && binder.isInactive()) {
                    continue;
                }
                if (!isVisibleBinder(binder)) {
                    continue;
                }
                PageEntry dashboardRelation = new PageEntry();
                dashboardRelation.setBinder(binder);
                inactiveRelations.add(dashboardRelation);
            }
        }

        // Runs even when relations is null. A binder whose board user is known but has no peer
        // binder is skipped. Every other visible binder is shown, or counted as inactive when
        // restricted.
        for (UserBinder binder : binderStore.getBinderList()) {
            User user = AppContext.getInstance().getUserDirectory().getUserById(binder.getBoardInfo().getUserId());
            if (user != null && binderStore.getBinderByPeerId(user.getUserId()) == null) {
                continue;
            }

            if (!isVisibleBinder(binder)) {
                continue;
            }

            PageEntry dashboardRelation = new PageEntry();
            dashboardRelation.setBinder(binder);
            if (BinderUtil.isRestrictedBinder(binder)) {
                inactiveRelations.add(dashboardRelation);
            } else {
                dashboardRelations.add(dashboardRelation);
            }
        }

        sortRelations(dashboardRelations);

        // When the shown list fits, only inactive entries count as more. Otherwise the overflow
        // binders' unread counts are summed, and overflow plus inactive entries are counted.
        // Example: 5 visible and 2 inactive gives nMoreItems = (5 - 3) + 2 = 4.
        int nMoreItems = 0;
        int nMoreUnread = 0;
        if (dashboardRelations.size() <= MAX_NUM_ITEMS) {
            nMoreItems = inactiveRelations.size();
        } else {
            for (int i = MAX_NUM_ITEMS; i < dashboardRelations.size(); i++) {
                UserBinder binder = dashboardRelations.get(i).getBinder();
                if (binder != null) {
                    nMoreUnread += binder.getFeedUnreadCount();
                }
            }
            int nMoreBinders = dashboardRelations.size() - MAX_NUM_ITEMS;
            nMoreItems = nMoreBinders + inactiveRelations.size();
            // subList returns a view over the sorted list. That view becomes the field, so
            // refreshPresence, onPresenceUpdated and the next rebuild's clear() all operate on it.
            dashboardRelations = dashboardRelations.subList(0, MAX_NUM_ITEMS);
        }

        if (view != null) {
            view.showPage(dashboardRelations, nMoreItems, nMoreUnread);
            // Re-evaluates the loading flag, because updateInboxState decides it differently
            // depending on whether any relation entries are shown.
            if (inboxItems != null) {
                updateInboxState();
            }
        }

        // Runs even without a view, so presence is queried for the newly shown entries whenever
        // the list is rebuilt.
        refreshPresence();
    }

    /**
     * Returns before sorting when there is no view. Unlike refreshUpcomingMeets, it tells the view
     * only whether more items exist, not how many.
     */
    private void refreshInstantMeets() {
        if (view == null) {
            return;
        }
        sortMeetsByPriority(instantMeets);
        int nMoreUnread = 0;
        List<UserBinder> items = new ArrayList<UserBinder>(MAX_NUM_ITEMS);
        for (int i = 0; i < instantMeets.size(); i++) {
            UserBinder item = instantMeets.get(i);
            if (i < MAX_NUM_ITEMS) {
                items.add(item);
            } else {
                nMoreUnread += item.getFeedUnreadCount();
            }
        }
        // Example: four instant meets give three items, hasMoreItems true, and nMoreUnread equal
        // to the fourth meet's unread count.
        boolean hasMoreItems = instantMeets.size() > MAX_NUM_ITEMS;
        view.showGroup(items, hasMoreItems, nMoreUnread);
    }

    /**
     * Passes the meet collection's current binders to view.showFilters without sorting or
     * filtering.
     */
    private void refreshUserBinders() {
        List<UserBinder> binders = AppContext.getInstance().getMeetCollection().getBinders();

        if (view != null) {
            view.showFilters(binders);
        }
    }

    /**
     * A null or empty list returns before anything is cleared, so the existing sections survive an
     * empty load. This method and refreshAllData are called from the active-binder load in
     * onViewCreate.
     */
    private void distributeBinders(List<UserBinder> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // The three section lists are cleared before they are refilled here.
        upcomingMeets.clear();
        instantMeets.clear();
        teamBinders.clear();
        // Each binder lands in at most one list. The checks run in the order inbox, board type
        // 100, plain board, and archived binders or ones matching none are dropped.
        for (UserBinder model : list) {
            if (model.isArchive()) {
                continue;
            }
            if (model.isInbox()) {
                teamBinders.add(model);
            } else if (model.isBoardType100()) {
                instantMeets.add(model);
            } else if (model.isPlainBoard()) {
                upcomingMeets.add(model);
            }
        }
        refreshAllData();
    }

    /**
     * Removes, in place from the caller's list, every meet whose scheduled start time is 0, and
     * returns that same list. Null or empty input is returned unchanged.
     */
    private List<UserBinder> filterInstantMeets(List<UserBinder> meets) {
        if (meets != null && !meets.isEmpty()) {
            Log.d(TAG, "filterInstantMeet meets:" + meets.size());
            Iterator<UserBinder> it = meets.iterator();
            while (it.hasNext()) {
                UserBinder meet = it.next();
                if (meet.getScheduledStartTime() == 0) {
                    it.remove();
                    Log.d(TAG, "filterInstantMeet remove instant meet: " + meet);
                }
            }
            Log.d(TAG, "filterInstantMeet meets:" + meets.size());
        }
        return meets;
    }

    /**
     * Scans the session tags for key qrcode_url. With that tag and the scanner module loaded, the
     * tag value is rendered as a QR thumbnail. With the tag but no module and an installer
     * present, an install is requested and this method re-runs once it completes. No tag hides the
     * thumbnail, and with neither scanner nor installer the view is left untouched.
     */
    private void updateQrScannerEntry() {
        StoredValue qrcodeEntry = null;
        for (StoredValue value : SessionManager.getInstance().listTags()) {
            if ("qrcode_url".equals(value.getKey())) {
                qrcodeEntry = value;
                break;
            }
        }

        if (qrcodeEntry != null) {
            QrScanner scanner = (QrScanner) ModuleManager.getModule(QrScannerApi.class);
            if (ModuleManager.getInstaller() != null && scanner == null) {
                ModuleManager.getInstaller().requestInstall("QRScanner", new ModuleManager.InstallListener() {

                    @Override
                    public void onInstallStateUpdated(ModuleManager.InstallState state) {
                        Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
                        // Only the INSTALLED state re-enters this method; every other install
                        // state is only logged.
                        if (state == ModuleManager.InstallState.INSTALLED) {
                            updateQrScannerEntry();
                        }
                    }

                });
            } else if (scanner != null) {
                if (view != null) {
                    view.showThumbnail(scanner.generateQrCode(qrcodeEntry.getValue(), 600), true);
                }
            }
        } else {
            if (view != null) {
                view.showThumbnail(null, false);
            }
        }
    }

    /**
     * Marks every item as sorting for the duration of Collections.sort with meetComparator and
     * unmarks them afterwards. The sort reorders the caller's list in place.
     */
    private void sortMeetsByPriority(List<UserBinder> list) {
        for (UserBinder item : list) {
            item.setSorting(true);
        }
        Collections.sort(list, meetComparator);
        for (UserBinder item : list) {
            item.setSorting(false);
        }
    }

    /**
     * Same bracketing as sortMeetsByPriority, but only entries that carry a binder are marked,
     * since contact-only entries have no binder to flag.
     */
    private void sortRelations(List<PageEntry> list) {
        for (PageEntry dashboardRelation : list) {
            UserBinder item = dashboardRelation.getBinder();
            if (item != null) {
                item.setSorting(true);
            }
        }
        Collections.sort(list, dashboardRelationComparator);
        for (PageEntry dashboardRelation : list) {
            UserBinder item = dashboardRelation.getBinder();
            if (item != null) {
                item.setSorting(false);
            }
        }
    }

    /**
     * Package-private so QueryBinderCallback can call it once a binder exists. The binder's board
     * info is the peer. A null peer shows the empty state. Each path hides the busy indicator when
     * a view is attached, though the default-service path does so only once the call reports back.
     */
    final void startAudioCallWithPeer(final UserBinder binder, final UserRelation contact) {
        Log.d(TAG, "doStartAudioCall()");
        final BinderMember peer = binder.getBoardInfo();
        if (peer != null) {
            String serviceType = AppContext.getInstance().getAccount().getPreferences().getMeetServiceType();
            Log.d(TAG, "doStartAudioCall: meetServiceType={}", serviceType);
            // With the default service type the call is started here with audio on, no auto-join
            // and not muted. Any other type is handed to view.showAction together with the binder
            // and peer.
            if ("SERVICE_DEFAULT".equals(serviceType)) {
                ChatParams.ChatOptions options = new ChatParams.ChatOptions();
                options.audioEnabled = true;
                options.autoJoin = false;
                options.userId = AppContext.getInstance().getUserProvider().getCurrentUserId();
                options.binder = binder;
                options.muted = false;

                LiveMeetManager.getInstance().startAudioCall(null, new app.user.User(peer), options, new CompletionListener<MeetResult>() {

                    @Override
                    public void onComplete(MeetResult result) {
                        // The result is posted to MeetEventBus before the view is touched, so it
                        // is delivered even if no view is attached.
                        MeetEventBus.getInstance().post(result);
                        if (view != null) {
                            view.showBinder(peer);
                            view.hideBusy();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.w(TAG, "startAudioCall() onError, errorCode={}, message={}", errorCode, errorMsg);
                        if (view != null) {
                            // Error code 258 still hides the busy indicator but skips the empty
                            // state; every other code shows it.
                            if (errorCode != 258) {
                                view.showEmptyState();
                            }
                            view.hideBusy();
                        }
                    }

                });
            } else {
                if (view != null) {
                    view.showAction(serviceType, binder, peer);
                    view.hideBusy();
                }
            }
        } else {
            Log.w(TAG, "Peer is null.");
            if (view != null) {
                view.showEmptyState();
                view.hideBusy();
            }
        }
    }

    /**
     * Rebuilds the action sections from the invite manager's pending invites on every invite
     * change, building from a fresh ArrayList copy. inviteManager must already be set by
     * initialize.
     */
    public void refreshBinderList() {
        List<Transaction2> transactions = inviteManager.getPendingInvites();
        ActionItemSections binders = ActionItemSectionBuilder.buildSections(new ArrayList<>(transactions));
        if (view != null) {
            view.showSections(binders);
        }
    }

    /**
     * The progress indicator is hidden before the start call. The busy indicator is hidden only
     * when the call reports success or error.
     */
    private void startMeetNow(UserBinder binder) {
        if (view != null) {
            view.hideProgress();
        }
        LiveMeetManager.getInstance().startScheduledMeetWithConfig(binder, null, new LiveMeetManager.StartSessionCallback() {

            @Override
            public void onStarted(String contextTitle) {
                // On success, the same meet flags are set as when joining a started meet in
                // showItemDetail.
                LiveMeetManager.getInstance().setMeetFlagsFor(true, false);
                if (view != null) {
                    view.showTitle(contextTitle);
                    view.hideBusy();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideBusy();
                }
            }

        });
    }

    /**
     * Keeps meets scheduled from one day before now up to four months after now that are not
     * expired, removing the others from the caller's list in place. Example: a meet that started
     * 30 hours ago is removed, and one starting in 3 months is kept.
     */
    private List<UserBinder> filterMeetsOutOfTimeRange(List<UserBinder> meets) {
        if (meets != null && !meets.isEmpty()) {
            Log.d(TAG, "filterMeetOutOfTimeRange meets:" + meets.size());
            // The calendar is moved back one day for the start, then forward one day and four
            // months, so the end is measured from now rather than from the start.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1);
            long startTime = cal.getTimeInMillis();
            cal.add(Calendar.DATE, 1);
            cal.add(Calendar.MONTH, 4);
            long endTime = cal.getTimeInMillis();
            Iterator<UserBinder> it = meets.iterator();
            while (it.hasNext()) {
                UserBinder meet = it.next();
                if (meet.getScheduledStartTime() > endTime || meet.getScheduledStartTime() < startTime || BinderUtil.isExpired(meet)) {
                    it.remove();
                    Log.d(TAG, "filterMeetOutOfTimeRange remove instant meet: " + meet);
                }
            }
            Log.d(TAG, "filterMeetOutOfTimeRange meets:" + meets.size());
        }
        return meets;
    }

    /**
     * Collects the contact of each shown entry, or the binder's board user when there is no
     * contact, and asks the presence manager for their status. Entries with neither are skipped.
     */
    private void refreshPresence() {
        if (dashboardRelations == null) {
            return;
        }
        List<User> users = new ArrayList<>();
        for (PageEntry dashboardRelation : dashboardRelations) {
            if (dashboardRelation.getContact() != null) {
                users.add(dashboardRelation.getContact());
            } else if (dashboardRelation.getBinder() != null) {
                users.add(dashboardRelation.getBinder().getBoardInfo());
            }
        }

        // On success the view is told to clear its items; on error the failure is only logged and
        // the view is left as it is.
        presenceManager.queryPresence(users, new ResultCallback<Void>() {

            @Override
            public void onError3(int errorCode, String errorString) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorString);
            }

            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.clearItems();
                }
            }

        });
    }

    /**
     * Drops hidden inbox items in place, then sets the loading flag. With no relations shown,
     * loading is on whenever any inbox item remains. With relations shown, it is on only while
     * some item is not ready. Example: relations shown and items ready, ready, not ready give
     * loading true.
     */
    private void updateInboxState() {
        if (inboxItems != null) {
            for (Iterator<Contact> it = inboxItems.iterator(); it.hasNext(); ) {
                Contact item = it.next();
                if (item.isHidden()) {
                    it.remove();
                }
            }
        }

        if (view != null) {
            if (dashboardRelations == null || dashboardRelations.size() == 0) {
                boolean loading = inboxItems != null && inboxItems.size() > 0;
                view.setLoading(loading);
            } else {
                boolean loading = false;
                if (inboxItems != null) {
                    for (Contact item : inboxItems) {
                        if (!item.isReady()) {
                            loading = true;
                            break;
                        }
                    }
                }
                view.setLoading(loading);
            }
        }
    }

    /**
     * Passes teamBinders, unsorted, to view.showOverdue.
     */
    private void refreshInbox() {
        Log.i(TAG, "handleInboxDataChange");
        if (view != null) {
            view.showOverdue(teamBinders);
        }
    }

    /**
     * Prunes ongoingMeets in place. A meet stays only if it is a started meet with a non-empty
     * name and was dismissed before its meet start time.
     */
    private void refreshOngoingMeets() {
        Log.i(TAG, "handleOngoingMeetDataChange");
        for (Iterator<UserBinder> it = ongoingMeets.iterator(); it.hasNext(); ) {
            UserBinder item = it.next();
            if (item.isMeet() && item.isMeetStarted() && !TextUtils.isEmpty(item.getName()) && item.getDismissedTime() < item.getMeetStartTime()) {
                if (item.isRecurringMeet()) {
                    // skip duplicate ongoing meet
                    UserBinder duplicate = item.duplicate();
                    // A recurring meet with no duplicate is kept as it is.
                    if (duplicate == null) {
                        continue;
                    }
                    // A recurring meet is removed when its id differs from its duplicate's id, so
                    // only the occurrence matching the duplicate stays.
                    if (!item.getId().equals(duplicate.getId())) {
                        it.remove();
                    }
                }
            } else {
                it.remove();
            }
        }
        if (view != null) {
            view.showLater(ongoingMeets);
        }
    }

    /**
     * Fetches meets from two days before now to four months after now. The calendar is moved back
     * two days, then forward two days and four months. Errors are ignored, so ongoingMeets and the
     * today list keep their previous content.
     */
    private void refreshMeetList() {
        Log.i(TAG, "refreshMeetList");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -2);
        final long startTime = calendar.getTimeInMillis();

        calendar.add(Calendar.DATE, 2);
        calendar.add(Calendar.MONTH, 4);
        final long endTime = calendar.getTimeInMillis();

        if (meetManager != null) {
            meetManager.fetchBindersByTime(startTime, endTime, new ResultCallback<Collection<UserBinder>>() {

                @Override
                public void onError3(int errorCode, String errorMsg) {
                }

                @Override
                public void onSuccess(Collection<UserBinder> result) {
                    // Cleared inside the callback, so the previous ongoing list stays visible
                    // until a fresh result replaces it.
                    ongoingMeets.clear();
                    List<UserBinder> list = new ArrayList<>(result);
                    for (Iterator<UserBinder> it = list.iterator(); it.hasNext(); ) {
                        UserBinder item = it.next();
                        // The started check runs before the expiry check, so an expired started
                        // meet still enters ongoingMeets, and only refreshOngoingMeets' own rules
                        // prune it.
                        if (item.isMeetStarted() && item.getRsvpStatus() != 20) {
                            ongoingMeets.add(item);
                        }

                        if (BinderUtil.isExpired(item)) {
                            it.remove();
                        }
                    }
                    refreshOngoingMeets();
                    if (view != null) {
                        // The today list excludes expired meets and, through filterInstantMeets,
                        // meets without a scheduled start.
                        view.showToday(filterInstantMeets(list));
                    }
                }

            });
        }
    }

    /**
     * Subscribes to channel updates and retrieves the current channels with the same session key,
     * both reporting to inboxLoadCallback. It does nothing when meets were disabled at initialize
     * time.
     */
    private void registerStatusWatcher() {
        if (statusWatcher != null) {
            statusWatcher.subscribeChannels(SessionManager.getInstance().getSessionKey(), inboxLoadCallback);
            statusWatcher.retrieveChannels2(SessionManager.getInstance().getSessionKey(), inboxLoadCallback);
        }
    }

    /**
     * Declared after registerStatusWatcher but, as an instance field, it is initialized during
     * construction, before any method can use it. Success replaces inboxItems and recomputes
     * loading; an error only turns loading off.
     */
    private ResultCallback<List<Contact>> inboxLoadCallback = new ResultCallback<List<Contact>>() {

        @Override
        public void onError3(int errorCode, String message) {
            if (view != null) {
                view.setLoading(false);
            }
        }

        @Override
        public void onSuccess(List<Contact> result) {
            DashboardPresenter.this.inboxItems = result;
            updateInboxState();
        }
    };

    /**
     * Null counts as visible so binder-less contacts are kept; only archived binders are hidden.
     */
    private boolean isVisibleBinder(UserBinder binder) {
        if (binder == null) {
            return true;
        }
        return !binder.isArchive();
    }

    /**
     * Fetches subscription quick links without the local defaults that loadFeatureCards adds, and
     * shows them through view.showTransactions. Errors are only logged.
     */
    private void loadInboxSummary() {
        QuickLinksUtil.fetchSubscriptionQuickLinks(new ResultCallback<List<QuickLink>>() {
            @Override
            public void onError3(int code, String errorMsg) {
                Log.e(TAG, "onError: errorCode={}, message={}", code, errorMsg);
            }

            @Override
            public void onSuccess(List<QuickLink> notes) {
                if (view != null) {
                    view.showTransactions(notes);
                }
            }
        });
    }

    /**
     * Matches each incoming status to shown contacts by user id and copies the status sequence
     * into the contact. Only contacts are considered, not binder board users, and the view is
     * cleared only if at least one contact matched.
     */
    @Override
    public void onPresenceUpdated(Collection<PresenceApi.PresenceStatus>  infos) {
        if (infos == null || infos.isEmpty()) {
            Log.e(TAG, "onPresentitiesUpdated data is null or empty");
            return;
        }

        if (dashboardRelations == null) {
            return;
        }

        Log.i(TAG, "PresenceData: " + infos);
        List<User> users = new ArrayList<>();
        for (PageEntry dashboardRelation : dashboardRelations) {
            UserRelation contact = dashboardRelation.getContact();
            if (contact != null) {
                users.add(contact);
            }
        }

        // A matched user is removed from the candidate list, so each contact takes the sequence of
        // the first matching status in iteration order and ignores later ones.
        boolean updated = false;
        for (PresenceApi.PresenceStatus info : infos) {
            for (Iterator<User> it = users.iterator(); it.hasNext(); ) {
                User u = it.next();
                // Users with null or empty ids are skipped but remain in the candidate list.
                if (u == null || u.getUserId() == null || TextUtils.isEmpty(u.getUserId())) {
                    Log.e(TAG, "onPresentitiesUpdated user is null or userId is null");
                    continue;
                }

                if (info.userId.equals(u.getUserId())) {
                    u.setDisplaySequence(info.sequence);
                    it.remove();
                    updated = true;
                }
            }
        }

        if (updated && view != null) {
            Log.i(TAG, "updateRelationData");
            view.clearItems();
        }
    }

    /**
     * On session start, stores the session key in preferences, broadcasts
     * ACTION_SHOW_COLOR_MAIN_LOGO locally and reloads the inbox summary. It then repeats, per
     * enabled feature, the inbox and meet steps that onViewCreate skips while an upgrade is in
     * progress.
     */
    @Override
    public void onStarted() {
        AppContext.getInstance().getAccount().getPreferences().setSessionKey(SessionManager.getInstance().getSessionKey());
        // Display logo
        Intent intent = new Intent("ACTION_SHOW_COLOR_MAIN_LOGO");
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);

        loadInboxSummary();

        if (AppContext.getInstance().getAccount().getPreferences().isInboxEnabled()) {
            inboxManager.addListener(inboxCallback);
            attachBindersToInbox();
        }

        if (AppContext.getInstance().getAccount().getPreferences().isMeetEnabled()) {
            registerStatusWatcher();
            AppContext.getInstance().getMeetCollection().addListener(scheduledObserver);
            refreshUserBinders();
        }
    }

    /**
     * These session callbacks are required by the implemented listener interfaces and do nothing
     * here.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onReconnecting() {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onMessage(Room room) {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onClose() {

    }

    /**
     * Registered on the meet collection by onViewCreate, onStarted and onResume when meets are
     * enabled. Add, update and remove pass the changed collection to the matching view call.
     */
    CollectionChangeListener<UserBinder> scheduledObserver = new CollectionChangeListener<UserBinder>() {

        @Override
        public void onAdded(Collection<UserBinder> items) {
            if (view != null) {
                view.addItems(items);
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> items) {
            if (view != null) {
                view.updateItems(items);
            }
        }

        // A full change reloads the whole filter list instead of applying a delta.
        @Override
        public void onChanged(Collection<UserBinder> items) {
            refreshUserBinders();
        }

        @Override
        public void onRemoved(Collection<UserBinder> items) {
            if (view != null) {
                view.removeItems(items);
            }
        }

    };

    /**
     * Refreshes feature flags and prefetches, reloads quick links and the relation, instant and
     * inbox sections, then re-registers the inbox and meet listeners according to the enabled
     * features.
     */
    @Override
    public void onResume() {
        FeatureFlags.Reader reader = FeatureFlags.getReader();
        if (reader != null) {
            reader.refresh();
        }
        Prefetcher.prefetch();

        loadFeatureCards();

        refreshRelationList();
        refreshInstantMeets();
        refreshInbox();

        if (AppContext.getInstance().getAccount().getPreferences().isInboxEnabled()) {
            inboxManager.addListener(inboxCallback);
            attachBindersToInbox();
        } else {
            if (view != null) {
                view.showAttachments(null);
            }
        }

        // With meets enabled, loading starts true and is recomputed when inboxLoadCallback
        // receives the channels. With meets disabled it is forced false, since no channel result
        // will arrive.
        if (AppContext.getInstance().getAccount().getPreferences().isMeetEnabled()) {
            if (view != null) {
                view.setLoading(true);
            }

            registerStatusWatcher();
            AppContext.getInstance().getMeetCollection().addListener(scheduledObserver);
            refreshUserBinders();
        } else {
            if (view != null) {
                view.setLoading(false);
            }
        }
    }

    /**
     * Invite collection callbacks: any add, change or update rebuilds the sections from the full
     * pending-invite list rather than applying the delta.
     */
    @Override
    public void onAdded(Collection<Transaction2> items) {
        refreshBinderList();
    }

    @Override
    public void onChanged(Collection<Transaction2> items) {
        refreshBinderList();
    }

    @Override
    public void onUpdated(Collection<Transaction2> items) {
        refreshBinderList();
    }

    /**
     * Posts to the main looper so the view is updated on the main thread whatever thread reports
     * the result. Unlike refreshProcessingInfo, it shows the counts even when they add up.
     */
    @Override
    public void onProcessResult(final int total, final int completed, final int pending) {
        Log.d(TAG, "onProcessResult");
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (view != null) {
                    view.showCounts(total, completed, pending);
                }
            }

        });
    }

    /**
     * Joins the item's audio call. Busy is shown first, and both outcomes hide it. Success also
     * posts the result to MeetEventBus and shows the item.
     */
    @Override
    public void onEditItem(final UserBinder item) {
        if (view != null) {
            view.showBusy();
        }
        MeetCallRequest request = new MeetCallRequest(item);
        LiveMeetManager.getInstance().joinAudioCall(request, new CompletionListener<MeetResult>() {

            @Override
            public void onComplete(MeetResult data) {
                Log.i(TAG, "joinAudioCall: completed");
                MeetEventBus.getInstance().post(data);
                if (view != null) {
                    view.hideBusy();
                    view.showItem(item);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideBusy();
                }
            }

        });
    }

    /**
     * Joins an already started meet by its session key. It returns before showing busy when
     * another meet is in progress or the key is empty.
     */
    @Override
    public void showItemDetail(UserBinder item) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d(TAG, "joinMeet meetId" + item.getMeetSessionKey());
        if (TextUtils.isEmpty(item.getMeetSessionKey())) {
            return;
        }
        if (view != null) {
            view.showBusy();
        }
        LiveMeetManager.getInstance().joinMeet(item.getMeetSessionKey(), new LiveMeetManager.MeetJoinCallback() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideBusy();
                }
            }

            @Override
            public void onJoined(String contextTitle) {
                LiveMeetManager.getInstance().setMeetFlagsFor(true, false);
                if (view != null) {
                    view.showTitle(contextTitle);
                    view.hideBusy();
                }
            }

            // Because the waiting state is ignored, busy stays visible until onJoined or onError
            // arrives.
            @Override
            public void onWaiting(LiveMeetManager.JoinWaitState state) {
                // Ignore this state.
            }

        }, null);
    }

    /**
     * Releases the connection monitor's registration. Unlike cleanup, it keeps the field, so
     * showList can still call register on the same monitor.
     */
    @Override
    public void showAlert() {
        Log.d(TAG, "unregisterConnectionStatus: ");
        if (connectionMonitor != null) {
            connectionMonitor.release();
        }
    }

    /**
     * Null or non-meet binders are rejected. A started meet is joined through showItemDetail;
     * otherwise a new session is started with startMeetNow, unless another meet is already in
     * progress.
     */
    @Override
    public void onStartScheduledMeet(UserBinder meet) {
        if (meet == null || !meet.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }
        if (meet.isMeetStarted()) {
            showItemDetail(meet);
        } else {
            if (LiveMeetManager.isMeetInProgress()) {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
                return;
            }
            Log.i(TAG, "startScheduledMeet: peer={}", BinderUtil.getPeer(meet));
            startMeetNow(meet);
        }
    }

    /**
     * Shows busy, then asks meetManager to leave every ongoing meet. With no ongoing meets it
     * hides busy and prunes right away.
     */
    @Override
    public void hideLoading() {
        if (view != null) {
            view.showBusy();
        }
        if (!ongoingMeets.isEmpty()) {
            // Counts outstanding leave requests. Each callback, success or error, lowers it, and
            // the one that brings it to zero hides busy and re-prunes ongoingMeets. Example: two
            // meets raise it to 2, and the callback that reaches 0 does the refresh.
            final AtomicInteger count = new AtomicInteger(0);
            for (UserBinder binder : ongoingMeets) {
                count.incrementAndGet();
                meetManager.leaveBinder(binder, new ResultCallback<Void>() {

                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        if (count.decrementAndGet() <= 0) {
                            if (view != null) {
                                view.hideBusy();
                            }
                            refreshOngoingMeets();
                        }
                    }

                    @Override
                    public void onSuccess(Void result) {
                        if (count.decrementAndGet() <= 0) {
                            if (view != null) {
                                view.hideBusy();
                            }
                            refreshOngoingMeets();
                        }
                    }

                });
            }
        } else {
            if (view != null) {
                view.hideBusy();
            }
            refreshOngoingMeets();
        }
    }

    /**
     * Stops and drops the refresh timer. A cancelled java.util.Timer cannot be scheduled again, so
     * the field is set to null and the next showLoading creates a new one.
     */
    @Override
    public void showEmpty() {
        Log.i(TAG, "stopTimer");
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    /**
     * Adds started meets whose RSVP status is not 20 to ongoingMeets and re-prunes. It then sends
     * the new binders to view.showDone, minus those with no scheduled start and those expired or
     * out of range.
     */
    @Override
    public void onBindersAdded(List<UserBinder> binders) {
        Log.i(TAG, "onMeetsCreated: " + binders);
        for (UserBinder binder : binders) {
            if (binder.isMeetStarted() && binder.getRsvpStatus() != 20) {
                ongoingMeets.add(binder);
            }
        }

        refreshOngoingMeets();

        if (view != null) {
            // Both filters remove from the passed list in place, so the caller's list is reduced
            // as well.
            view.showDone(filterMeetsOutOfTimeRange(filterInstantMeets(binders)));
        }
    }

    /**
     * Moves each binder into or out of ongoingMeets by the same started and RSVP rule, relying on
     * UserBinder equality for contains and remove.
     */
    @Override
    public void onBindersUpdated(List<UserBinder> binders) {
        Log.i(TAG, "onMeetsUpdated: " + binders);
        for (UserBinder binder : binders) {
            if (ongoingMeets.contains(binder)) {
                if (!(binder.isMeetStarted() && binder.getRsvpStatus() != 20)) {
                    ongoingMeets.remove(binder);
                }
            } else {
                if (binder.isMeetStarted() && binder.getRsvpStatus() != 20) {
                    ongoingMeets.add(binder);
                }
            }
        }

        refreshOngoingMeets();

        // Same one-day-back, four-months-ahead window as filterMeetsOutOfTimeRange, computed here
        // so out-of-range meets can be reported separately instead of dropped.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        long startTime = cal.getTimeInMillis();
        cal.add(Calendar.DATE, 1);
        cal.add(Calendar.MONTH, 4);
        long endTime = cal.getTimeInMillis();


        if (view != null) {
            List<UserBinder> meets = new ArrayList<>();
            // Moves expired or out-of-range binders from the caller's list into meets. Example:
            // three binders with one expired give showCompleted one binder and showPending two.
            for (Iterator<UserBinder> it = binders.iterator(); it.hasNext(); ) {
                UserBinder meet = it.next();
                if (BinderUtil.isExpired(meet) || meet.getScheduledStartTime() > endTime || meet.getScheduledStartTime() < startTime) {
                    meets.add(meet);
                    it.remove();
                }
            }
            if (meets.size() > 0) {
                view.showCompleted(meets);
            }
            if (binders.size() > 0) {
                view.showPending(binders);
            }
        }
    }

    /**
     * Removed meets leave ongoingMeets and are reported through showCompleted, the same view call
     * used for out-of-range updates.
     */
    @Override
    public void onBindersRemoved(List<UserBinder> binders) {
        Log.i(TAG, "onMeetsDeleted: " + binders);
        for (UserBinder binder : binders) {
            ongoingMeets.remove(binder);
        }

        refreshOngoingMeets();

        if (view != null) {
            view.showCompleted(binders);
        }
    }

    /**
     * Patches the section lists in place instead of rebuilding them. Relation binders only trigger
     * a relation rebuild. Each affected section is re-rendered once after the loop, and a BusEvent
     * with code 220 is posted for the whole batch.
     */
    @Override
    public void onUserBindersUpdated(List<UserBinder> binders) {
        Log.i(TAG, "onUserBindersUpdated: " + binders);
        boolean relationsUpdated = false;
        boolean meetsUpdated = false;
        boolean inboxUpdated = false;
        boolean projectUpdated = false;
        for (UserBinder binder : binders) {
            boolean isArchived = binder.isArchive();
            // Inbox binders are added when new whatever their archive state, while the
            // board-type-100 and plain-board branches use the archive flag to add or remove.
            if (binder.isInbox()) {
                if (!teamBinders.contains(binder)) {
                    teamBinders.add(binder);
                }
                inboxUpdated = true;
            } else if (binder.isRelation()) {
                relationsUpdated = true;
            } else if (binder.isBoardType100()) {
                if (instantMeets.contains(binder)) {
                    if (isArchived) {
                        instantMeets.remove(binder);
                    }
                } else {
                    if (!isArchived) {
                        instantMeets.add(binder);
                    }
                }
                meetsUpdated = true;
            } else if (binder.isPlainBoard()) {
                if (upcomingMeets.contains(binder)) {
                    if (isArchived) {
                        upcomingMeets.remove(binder);
                    }
                } else {
                    if (!isArchived) {
                        upcomingMeets.add(binder);
                    }
                }
                projectUpdated = true;
            }
        }
        if (relationsUpdated) {
            refreshRelationList();
        }
        if (meetsUpdated) {
            refreshInstantMeets();
        }
        if (inboxUpdated) {
            refreshInbox();
        }
        if (projectUpdated) {
            refreshUpcomingMeets();
        }

        EventBus.getDefault().post(new BusEvent(binders, 220));
    }

    /**
     * Appends each created binder to the section chosen in the same inbox, board type 100, plain
     * board order as distributeBinders. Only sections that grew are re-rendered, and the archive
     * state is not consulted here.
     */
    @Override
    public void onBindersCreated(List<UserBinder> binders) {
        Log.i(TAG, "onUserBindersCreated: " + binders);
        boolean meetsUpdated = false;
        boolean inboxUpdated = false;
        boolean projectUpdated = false;
        for (UserBinder model : binders) {
            if (model.isInbox()) {
                teamBinders.add(model);
                inboxUpdated = true;
            } else if (model.isBoardType100()) {
                instantMeets.add(model);
                meetsUpdated = true;
            } else if (model.isPlainBoard()) {
                upcomingMeets.add(model);
                projectUpdated = true;
            }
        }
        if (meetsUpdated) {
            refreshInstantMeets();
        }
        if (inboxUpdated) {
            refreshInbox();
        }
        if (projectUpdated) {
            refreshUpcomingMeets();
        }
    }

    /**
     * Removes each binder from all three sections. The boolean results of List.remove mark which
     * sections actually changed, so only those are re-rendered.
     */
    @Override
    public void onUserBindersDeleted(List<UserBinder> binders) {
        Log.i(TAG, "onUserBindersDeleted: " + binders);
        boolean meetsUpdated = false;
        boolean inboxUpdated = false;
        boolean projectUpdated = false;
        for (UserBinder binder : binders) {
            // Example: a binder held only in instantMeets sets meetsUpdated; the other two flags
            // stay false and their sections are not redrawn.
            inboxUpdated |= teamBinders.remove(binder);
            meetsUpdated |= instantMeets.remove(binder);
            projectUpdated |= upcomingMeets.remove(binder);
        }
        if (meetsUpdated) {
            refreshInstantMeets();
        }
        if (inboxUpdated) {
            refreshInbox();
        }
        if (projectUpdated) {
            refreshUpcomingMeets();
        }
    }

    /**
     * Attaches the view and starts the first loads: relations, active binders for
     * distributeBinders, all meets, invites, processing counts and quick links. The inbox summary,
     * inbox pairing and meet registration are skipped while the session is upgrading; onStarted
     * performs the same steps.
     */
    @Override
    public void onViewCreate(ActionItemListView view) {
        Log.i(TAG, "onViewCreate");
        this.view = view;
        refreshRelationList();

        if (dataLoader != null) {
            dataLoader.listActiveBinders(false, new ResultCallback<Collection<UserBinder>>() {

                @Override
                public void onError3(int errorCode, String errorMsg) {
                }

                @Override
                public void onSuccess(Collection<UserBinder> binders) {
                    List<UserBinder> copy = new ArrayList<>(binders);
                    distributeBinders(copy);
                }

            });

        }


        if (meetManager != null) {
            meetManager.fetchAllBinders(null);
        }

        // Created here but only registered with the connection monitor when showList runs. Each
        // status value is passed to view.showCount.
        connectionStatusCallback = new ResultCallback<Integer>() {

            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.i(TAG, "Connection status errorCode = {}, message = {}", errorCode, errorMsg);
            }

            @Override
            public void onSuccess(Integer result) {
                Log.i(TAG, "Connection status changed to {}", result);
                if (DashboardPresenter.this.view != null) {
                    DashboardPresenter.this.view.showCount(result);
                }
            }
        };

        SessionManager.getInstance().addSessionListener(this);
        AppContext.getInstance().getUserProvider().addListener(this);
        if (presenceManager != null) {
            presenceManager.addListener(this);
        }
        inviteManager.addListener(this);
        refreshBinderList();
        if (processingManager != null) {
            processingManager.addListener(this);
        }
        refreshProcessingInfo();

        loadFeatureCards();

        if (SessionManager.getInstance().getUpgradeState() != SessionController.UpgradeState.UPGRADING) {
            loadInboxSummary();

            attachBindersToInbox();

            if (AppContext.getInstance().getAccount().getPreferences().isMeetEnabled()) {
                registerStatusWatcher();
                AppContext.getInstance().getMeetCollection().addListener(scheduledObserver);
                refreshUserBinders();
            }
        }

        // Runs regardless of upgrade state. The tag listener added next keeps the QR entry in step
        // with later tag changes.
        updateQrScannerEntry();
        SessionManager.getInstance().addTagListener(this);
    }

    /**
     * Every tag change re-scans all tags for qrcode_url instead of inspecting only the changed
     * value.
     */
    @Override
    public void onTagCreated(StoredValue value) {
        updateQrScannerEntry();
    }

    @Override
    public void onTagUpdated(StoredValue value) {
        updateQrScannerEntry();
    }

    @Override
    public void onTagDeleted(StoredValue value) {
        updateQrScannerEntry();
    }

    @Override
    public void onCapabilityChanged() {
        if (view != null) {
            view.updateCapabilities();
        }
    }

    /**
     * Forwards to processingManager.refresh and does nothing before initialize has set it.
     */
    @Override
    public void refresh() {
        if (processingManager != null) {
            processingManager.refresh();
        }
    }

    /**
     * Registers connectionStatusCallback, which is null until onViewCreate has created it.
     */
    @Override
    public void showList() {
        Log.d(TAG, "registerConnectionStatus: ");
        if (connectionMonitor != null) {
            connectionMonitor.register(connectionStatusCallback);
        }
    }

    /**
     * Undoes what initialize and onViewCreate set up. dataLoader, meetManager, connectionMonitor
     * and relationConfirmer are released and nulled. The shared managers only lose this
     * presenter's listeners, and the view is cleared separately by onDetach.
     */
    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup");
        if (dataLoader != null) {
            dataLoader.disconnect();
            dataLoader = null;
        }
        if (meetManager != null) {
            meetManager.release();
            meetManager = null;
        }

        if (connectionMonitor != null) {
            connectionMonitor.release();
            connectionMonitor = null;
        }

        if (presenceManager != null) {
            presenceManager.removeListener(this);
        }

        if (inviteManager != null) {
            inviteManager.removeListener(this);
        }

        if (processingManager != null) {
            processingManager.removeListener(this);
        }

        // binderStore is assigned together with relationManager in initialize, so this single
        // check guards both removals.
        if (relationManager != null) {
            relationManager.removeListener(relationObserver);
            binderStore.removeListener(meetObserver);
        }

        if (relationConfirmer != null) {
            relationConfirmer.release();
            relationConfirmer = null;
        }

        if (inboxManager != null) {
            inboxManager.release();
        }

        if (statusWatcher != null) {
            statusWatcher.close();
        }

        AppContext.getInstance().getBinderCollection().removeListener(ongoingObserver);

        SessionManager.getInstance().removeSessionListener(this);
        AppContext.getInstance().getUserProvider().removeListener(this);

        AppContext.getInstance().getFeedProvider().removeListener(binderListener);
        AppContext.getInstance().getFeedProvider().removeFeedListener(binderListener);

        AppContext.getInstance().getMeetProvider().removeListener(meetListener);
        AppContext.getInstance().getMeetProvider().removeMeetListener(meetListener);

        AppContext.getInstance().getMeetCollection().removeListener(scheduledObserver);

        SessionManager.getInstance().removeTagListener(this);
    }

    /**
     * Clears only the view; listeners stay registered and keep updating presenter state until
     * cleanup.
     */
    @Override
    public void onDetach() {
        this.view = null;
    }

    /**
     * Tries routes in order. A chat listener from the app services receives a call; failing that,
     * a meeting listener receives meet-now. Each gets the binder when present, otherwise the
     * contact. Only with neither listener does the presenter handle the call itself.
     */
    @Override
    public void onCall(final UserBinder binder, UserRelation contact) {
        Log.d(TAG, "startAudioCall()");
        ClientDelegateApi.ChatListener callListener = ((ClientDelegate) AppServices.getInstance()).getChatListener();
        if (callListener != null) {
            Log.i(TAG, "startAudioCall: didTapCall");

            if (binder != null) {
                callListener.onCall(new MepChat(new ChatBinderRef(binder)), null);
            } else if (contact != null) {
                callListener.onCall(null, new app.user.User(contact));
            }
            // Returns as soon as a chat listener exists, even if both binder and contact are null,
            // so no later route runs.
            return;
        }

        ClientDelegateApi.MeetingListener meetListener = ((ClientDelegate) AppServices.getInstance()).getMeetingListener();
        if (meetListener != null) {
            Log.i(TAG, "startAudioCall: didTapMeetNow");

            if (binder != null) {
                meetListener.onMeetNow(new MepChat(new ChatBinderRef(binder)), null);
            } else if (contact != null) {
                meetListener.onMeetNow(null, new app.user.User(contact));
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        // Without a binder, a conversation is created for the contact. ConfirmRelationCallback
        // then queries the new binder, and QueryBinderCallback finally calls
        // startAudioCallWithPeer.
        if (binder == null) {
            Log.d(TAG, "confirmRelation()");
            relationConfirmer.createConversation(contact, null, false, new ConfirmRelationCallback(this, contact));
        } else {
            startAudioCallWithPeer(binder, contact);
        }
    }

    /**
     * Starts a fixed-rate Timer with no initial delay that posts refreshMeetList to mainHandler
     * every MEETS_REFRESH_PERIOD. Repeated calls do nothing while the timer exists.
     */
    @Override
    public void showLoading() {
        Log.i(TAG, "startTimer");

        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            refreshMeetList();
                        }

                    });
                }

            }, 0, MEETS_REFRESH_PERIOD);
        }
    }

    /**
     * Registered on the feed provider for both binder and feed changes in initialize and removed
     * in cleanup. Each callback turns the changes into quick links and shows them through a
     * different view call.
     */
    private class UserBinderListener implements CollectionChangeListener<UserBinder>, FeedManager.FeedListener {

        @Override
        public void onAdded(Collection<UserBinder> binders) {
        }

        @Override
        public void onChanged(Collection<UserBinder> binders) {
            // One asynchronous fetch per changed binder, so the view receives one showSignatures
            // call per successful fetch; failures are ignored.
            if (binders != null) {
                for (UserBinder binder : binders) {
                    QuickLinksUtil.fetchQuickLinks(binder, new ResultCallback<List<QuickLink>>() {

                        @Override
                        public void onError3(int errorCode, String errorString) {
                        }

                        @Override
                        public void onSuccess(List<QuickLink> result) {
                            if (view != null) {
                                view.showSignatures(result);
                            }
                        }

                    });
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> binders) {
            if (view != null) {
                view.removeItems(binders);
            }
        }

        @Override
        public void onFeedsAdded(List<Feed> feeds) {
            if (view != null) {
                view.showEvents(feeds);
            }
        }

        /**
         * Collects every feed's links into one list after passing them through filterAndroidLinks,
         * so the view gets a single showSignatures call per update, even an empty one.
         */
        @Override
        public void onFeedsUpdated(List<Feed> feeds) {
            if (feeds != null) {
                List<QuickLink> signatures = new ArrayList<QuickLink>();
                for (Feed feed : feeds) {
                    List<QuickLink> parsed = QuickLinksUtil.parseQuickLinks(feed);
                    QuickLinksUtil.filterAndroidLinks(parsed);
                    if (parsed != null && !parsed.isEmpty()) {
                        signatures.addAll(parsed);
                    }
                }
                if (view != null) {
                    view.showSignatures(signatures);
                }
            }
        }

        @Override
        public void onFeedsRemoved(List<Feed> feeds) {
            // Removed feeds are parsed the same way but without filterAndroidLinks, and their
            // links go to showReplies.
            if (feeds != null) {
                List<QuickLink> replies = new ArrayList<QuickLink>();
                for (Feed feed : feeds) {
                    List<QuickLink> parsed = QuickLinksUtil.parseQuickLinks(feed);
                    if (parsed != null && !parsed.isEmpty()) {
                        replies.addAll(parsed);
                    }
                }
                if (view != null) {
                    view.showReplies(replies);
                }
            }
        }

    }

    /**
     * Registered on the meet provider. Changed binders and updated feeds both end in showMembers,
     * added feeds go to showFiles, removed feeds' links to showHistory, and updated binders are
     * inserted into the view.
     */
    private class MeetListListener implements CollectionChangeListener<UserBinder>, ChatListAdapter.ItemListener {

        @Override
        public void onAdded(Collection<UserBinder> binders) {
        }

        @Override
        public void onChanged(Collection<UserBinder> binders) {
            if (binders != null) {
                for (UserBinder binder : binders) {
                    QuickLinksUtil.fetchQuickLinks(binder, new ResultCallback<List<QuickLink>>() {

                        @Override
                        public void onError3(int errorCode, String errorString) {
                        }

                        @Override
                        public void onSuccess(List<QuickLink> result) {
                            if (view != null) {
                                view.showMembers(result);
                            }
                        }

                    });
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> binders) {
            if (view != null) {
                view.insertItems(binders);
            }
        }

        @Override
        public void onItemsAdded(List<Feed> files) {
            if (view != null) {
                view.showFiles(files);
            }
        }

        /**
         * All feeds' links are merged so the view gets one showMembers call per update, even when
         * nothing was parsed.
         */
        @Override
        public void onItemsUpdated(List<Feed> feeds) {
            if (feeds != null) {
                List<QuickLink> members = new ArrayList<QuickLink>();
                for (Feed feed : feeds) {
                    List<QuickLink> parsed = QuickLinksUtil.parseQuickLinks(feed);
                    if (parsed != null && !parsed.isEmpty()) {
                        members.addAll(parsed);
                    }
                }
                if (view != null) {
                    view.showMembers(members);
                }
            }
        }

        @Override
        public void onItemsRemoved(List<Feed> feeds) {
            if (feeds != null) {
                List<QuickLink> transactions = new ArrayList<QuickLink>();
                for (Feed feed : feeds) {
                    List<QuickLink> parsed = QuickLinksUtil.parseQuickLinks(feed);
                    if (parsed != null && !parsed.isEmpty()) {
                        transactions.addAll(parsed);
                    }
                }
                if (view != null) {
                    view.showHistory(transactions);
                }
            }
        }

    }
}
