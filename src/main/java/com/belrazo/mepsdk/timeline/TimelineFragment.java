/*
 * Shows a combined list of chats, meet reminders and search results in a single RecyclerView whose
 * ConcatAdapter is rebuilt section by section as state arrives. The presenter pushes state back
 * through the TimelineView callbacks, mainly onDataUpdated, which adds or removes the chip,
 * reminder, chat, search-section, group and footer adapters depending on the current mode and
 * whether a search is active. Typed search text is debounced on a main-looper Handler, and
 * lifecycle visibility changes are merged by a VisibilityTracker and forwarded to the presenter.
 * onCreate must run before onViewCreated, because the adapters it builds are attached to the
 * RecyclerView there, and the presenter is attached last. onDestroyView cancels pending searches
 * and detaches the view, and onDestroy destroys the presenter.
 */
package com.belrazo.mepsdk.timeline;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.LandingHelper;
import com.belrazo.mepsdk.widget.MXRecyclerView;
import com.belrazo.util.Log;

import app.model.UserBinder;

import app.config.AppServices;
import app.config.FeatureFlags;
import sdk.R;

import app.meet.SearchClient;
import app.meet.SessionManager;
import app.meet.UserMeetsInteractor;

import app.links.DialogUtils;
import helper.VisibilityTracker;

import app.chatsearch.BaseSearchState;
import app.chatsearch.ChatActionListener;
import app.chatsearch.ChatGroup;
import app.chatsearch.ChatGroupsState;
import app.chatsearch.ChatTapListener;
import chatsearch.ChipAdapter;
import chatsearch.FilterContract;
import app.chatsearch.HeaderAdapter;
import chatsearch.ChatListPresenter;
import app.chatsearch.MemberMatchSearchState;
import app.chatsearch.PlaceholderAdapter;
import app.chatsearch.SearchFilterData;
import app.chatsearch.StatusAdapter;
import app.chatsearch.TimelineView;

import app.util.JoinHelper;
import app.util.SnackbarUtils;

import app.meet.BinderService;

import app.core.AppContext;

import theme.ThemeColors;

import com.belrazo.mepsdk.account.AccountManager;

import media.MediaInfo;

import callback.Callback;

import livechat.ClientDelegate;

import action.ActionResult;

import base.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class TimelineFragment extends BaseFragment
        implements TimelineView, SearchView.OnQueryTextListener {
    private static final String TAG = "TimelineFragment";
    private static final String KEY_SHOW_TABS = "show_tabs";
    /**
     * Read by isEmbeddable; when the argument is true, layouts and adapters are built with a
     * context wrapped in the theme from ThemeColors.
     */
    private static final String KEY_EMBEDDABLE = "embeddable_fragment";
    private MXRecyclerView recyclerView;
    private ProgressBar progressBar;
    private FloatingActionButton fab;
    private View headerView;
    private TextView titleView;
    private AppCompatImageView arrowView;

    /**
     * Section order on screen follows the order in which adapters are added here: chips,
     * reminders, then the mode-specific sections, with the status footer appended at the end. It
     * is created in onCreate, so it is null until then.
     */
    private ConcatAdapter concatAdapter;
    private LandingHelper landingHelper;

    private ChipAdapter chipAdapter;
    /**
     * Built in onCreate rather than the constructor because it needs a (possibly themed) context.
     */
    private ReminderListAdapter reminderAdapter;
    private final ChatListAdapter chatAdapter;
    private final HeaderAdapter titleHeaderAdapter;
    private final HeaderAdapter memberHeaderAdapter;
    private final ChatListAdapter titleSearchAdapter;
    private final ChatListAdapter memberSearchAdapter;
    private final PlaceholderAdapter placeholderAdapter;
    /**
     * Keyed by group key, with insertion order kept, so groups appear in the order the state lists
     * them and their read offsets can be carried over to the next update of the same key.
     */
    private final LinkedHashMap<String, ChatListAdapter2> groupAdapters;
    private final StatusAdapter statusAdapter;

    private final ChatListPresenter presenter;
    private LandingHelper.LandingCallback landingCallback;
    /**
     * Starts as defaultListener; setListener can replace it or set it to null, so every caller
     * checks for null first.
     */
    private TimelineListener listener;

    /**
     * Combines the hidden, resumed and user-visible flags; each lifecycle callback that changes
     * one flag reports the combined result to the presenter.
     */
    private final VisibilityTracker visibilityTracker;

    /**
     * Fallback listener that handles join and open-chat taps itself; the data ready and pending
     * notifications are ignored.
     */
    private final TimelineListener defaultListener = new TimelineListener() {

        @Override
        public void onJoinClicked(UserBinder binder) {
            // The join path is tried in order: an external meet callback takes over completely;
            // otherwise joining is blocked while a meet is already running; meet type 1 is opened
            // by URL; JoinHelper may consume the join; otherwise the presenter joins.
            final Callback<MediaInfo> delegate = ((ClientDelegate) AppServices.getInstance()).getMeetCallback();
            if (delegate != null) {
                Log.i(TAG, "Click join button: notify callback");
                delegate.invoke(null, new ActionResult(binder));
                return;
            }

            if (LiveMeetManager.isMeetRunning()) {
                DialogUtils.showInMeetAlert(true);
                return;
            }

            // Runs before the meet-type branch, so it applies to both the URL launch and the
            // presenter join.
            DialogUtils.prepareJoin(binder);

            if (binder.getMeetType() == 1) {
                Log.d(TAG, "onMeetJoinClicked: join zoom meeting");
                ActivityNavigator.launchZoom(requireContext(),
                        binder.getJoinUrl(), true);
                return;
            }

            if (JoinHelper.handleJoin(binder, getContext())) {
                return;
            }

            if (binder.isMeetInProgress()) {
                presenter.joinMeet(binder);
            } else {
                presenter.joinScheduledMeet(binder);
            }

        }

        @Override
        public void onOpenChatClicked(UserBinder binder) {
            new OpenChat(getHostActivity(), null).execute(binder);
            // The chat opens first, then a query reset is posted 500 ms later on searchHandler;
            // any later removeCallbacksAndMessages(null) on that handler also cancels it.
            scheduleRefreshList();
        }

        @Override
        public void onDataReady() {

        }

        @Override
        public void onDataPending() {

        }
    };
    /**
     * Shared by every chat adapter in the list, so with a null listener a chat tap does nothing.
     */
    private final ChatTapListener chatTapListener = item -> {
        Log.d(TAG, "onChatClicked, {}", item);
        if (listener != null) {
            listener.onOpenChatClicked(item.getUserBinder());
        }
    };
    /**
     * A long tap opens chat settings directly, while a normal action tap is decided by the
     * presenter.
     */
    private final ChatActionListener chatActionListener = new ChatActionListener() {
        @Override
        public void onChatLongTapped(ChatWrapper item) {
            openChatSettings(item.getUserBinder());
        }

        @Override
        public void onChatTapped(ChatWrapper item) {
            presenter.onChatActionClicked(item);
        }
    };
    /**
     * Most actions go straight to the presenter. Start goes through startMeet's delegate and
     * confirmation checks, join goes through the listener, reschedule opens the meet list, and
     * collapse scrolls back to the top.
     */
    private final ReminderListAdapter.ReminderActionListener reminderActionListener = new ReminderListAdapter.ReminderActionListener() {
        @Override
        public void onAccept(MeetWrapper item) {
            Log.d(TAG, "onMeetAcceptClicked, {}", item);
            presenter.acceptMeet(item);
        }

        @Override
        public void onDecline(MeetWrapper item) {
            Log.d(TAG, "onMeetDeclineClicked, {}", item);
            presenter.declineMeet(item);
        }

        @Override
        public void onStart(MeetWrapper item) {
            Log.d(TAG, "onMeetStartClicked, {}", item);
            startMeet(item);
        }

        @Override
        public void onJoin(MeetWrapper item) {
            Log.d(TAG, "onMeetJoinClicked, {}", item);
            if (listener != null) {
                listener.onJoinClicked(item.getUserBinder());
            }
        }

        @Override
        public void onSetReminder(MeetWrapper item, long when) {
            Log.d(TAG, "onMeetRemindClicked, {} {}", item, when);
            presenter.remindMeet(item, when);
        }

        @Override
        public void onDismiss(MeetWrapper item) {
            Log.d(TAG, "onMeetDismissClicked, {}", item);
            presenter.dismissMeet(item);
        }

        @Override
        public void onReschedule(MeetWrapper item) {
            ActivityNavigator.showMeetList();
        }

        @Override
        public void onCollapsed() {
            recyclerView.smoothScrollToPosition(0);
        }
    };

    private final View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With quick filter enabled, the chip toggles unread-only in place and writes the
            // filter back. Otherwise the filter screen is opened, and its result returns through
            // applyFilter.
            if (FeatureFlags.isQuickFilterEnabled()) {
                SearchFilterData filter = presenter.getFilter();
                filter.setUnreadOnly(!filter.isUnreadOnly());
                presenter.setFilter(filter);
            } else {
                filterLauncher.launch(presenter.getFilter());
            }
        }
    };
    private final View.OnClickListener allModeClickListener = v -> onAllModeClicked(v);
    private final View.OnClickListener clearFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancelling first stops a pending debounced message from re-running the old query
            // after the reset below.
            searchHandler.removeCallbacksAndMessages(null);

            chipAdapter.clearQuery();
            SearchFilterData filter = presenter.getFilter();
            filter.reset();
            presenter.setFilter(filter);
            presenter.search("", false);
        }
    };
    private final View.OnClickListener helpClickListener = v -> openHelp(v);

    /**
     * Registered in the constructor, which is before the fragment is created, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<SearchFilterData> filterLauncher;
    /**
     * Every message sent to it triggers the same search with the chip query as it stands when the
     * message fires, so message contents don't matter and clearing its queue cancels a pending
     * search.
     */
    private final Handler searchHandler;

    private void openHelp(View v) {
        FeatureFlags.showHelp(requireActivity(), null);
    }

    /**
     * 100 is the mode listed as All in the mode menu; the footer uses this to switch back to the
     * full list.
     */
    private void onAllModeClicked(View v) {
        switchMode(100);
    }

    private void removeFooter() {
        concatAdapter.removeAdapter(statusAdapter);
    }

    /**
     * The delay runs on the same handler used for search debouncing, so clearing that handler
     * drops this refresh as well.
     */
    private void scheduleRefreshList() {
        searchHandler.postDelayed(this::refreshList, 500);
    }

    private void refreshList() {
        chipAdapter.clearQuery();
    }

    /**
     * A null result, such as a cancelled filter screen, leaves the current filter unchanged.
     */
    private void applyFilter(@Nullable SearchFilterData filter) {
        if (filter != null) {
            presenter.setFilter(filter);
        }
    }

    /**
     * Counts unread-only, plus each included type or member option, but only when its section is
     * enabled. Example: unread-only on, type section enabled with chats and meets included, member
     * section disabled gives 1 + 1 + 1 = 3. The maximum is 5.
     */
    private static int countActiveFilters(@NonNull SearchFilterData filter) {
        int count = filter.isUnreadOnly() ? 1 : 0;

        if (filter.isTypeSectionEnabled()) {
            count += (filter.isIncludeChats() ? 1 : 0);
            count += (filter.isIncludeMeets() ? 1 : 0);
        }

        if (filter.isMemberSectionEnabled()) {
            count += (filter.isIncludeInternal() ? 1 : 0);
            count += (filter.isIncludeClients() ? 1 : 0);
        }
        return count;
    }

    public TimelineFragment() {
        // Field initializers run before this constructor body, so chatTapListener and
        // chatActionListener are already set when passed here.
        chatAdapter = new ChatListAdapter(chatTapListener, chatActionListener);
        titleHeaderAdapter = new HeaderAdapter(R.string.Team_Title);
        memberHeaderAdapter = new HeaderAdapter(R.string.Client_Title);
        titleSearchAdapter = new ChatListAdapter(chatTapListener, chatActionListener);
        memberSearchAdapter = new ChatListAdapter(chatTapListener, chatActionListener);
        placeholderAdapter = new PlaceholderAdapter();
        groupAdapters = new LinkedHashMap<String, ChatListAdapter2>();
        statusAdapter = new StatusAdapter();

        // The presenter lives as long as the fragment instance: it is created here, attached in
        // onViewCreated, detached in onDestroyView and destroyed in onDestroy.
        presenter = new FlowTemplateViewModel(BinderService.getInstance().getBinderRepository(), SessionListenerRegistry.INSTANCE, SdkArchivedChatRepository.INSTANCE, new SearchClient(), new UserMeetsInteractor());

        listener = defaultListener;
        visibilityTracker = new VisibilityTracker();
        filterLauncher = registerForActivityResult(new FilterContract(), result -> applyFilter(result));
        // Bound to the main looper, so the search runs on the UI thread.
        searchHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                presenter.search(chipAdapter.getQuery(), false);
            }
        };
    }

    private void startMeet(MeetWrapper item) {
        Log.d(TAG, "handleStartMeet: ");
        // Starting follows the same first check as joining: an external meet callback, when
        // present, replaces all local handling.
        final Callback<MediaInfo> delegate = ((ClientDelegate) AppServices.getInstance()).getMeetCallback();
        final UserBinder binder = item.getUserBinder();
        if (delegate != null) {
            Log.i(TAG, "Click start button: notify callback");
            delegate.invoke(null, new ActionResult(binder));
            return;
        }
        if (binder.getMeetType() == 1) {
            Log.d(TAG, "handleStartMeet: start zoom meeting");
            // For meet type 1, the start is recorded with the join URL, but the host is launched
            // with the start URL.
            DialogUtils.recordZoomStart(requireContext(),
                    binder.getMeetId(),
                    binder.getJoinUrl(),
                    null);
            ActivityNavigator.launchZoom(requireContext(), binder.getStartUrl(), false);
            return;
        }
        // When checkStartMeet returns true, starting is left to the dialog's click listener; when
        // it returns false, the meet is started immediately.
        boolean res = DialogUtils.checkStartMeet(binder, getContext(), (dialog, which) -> confirmStartMeet(item, dialog, which));
        if (!res) {
            presenter.startMeet(item);
        }
    }

    private void confirmStartMeet(MeetWrapper item, DialogInterface dialog, int which) {
        presenter.startMeet(item);
    }

    /**
     * Does nothing if the mode is unchanged. Otherwise it sets the header title, cancels pending
     * searches, clears the query and removes the current sections before telling the presenter,
     * which then pushes fresh state. Example: going from 100 to 400 sets the title to Chats /
     * Archived and removes the five chat and search adapters as well as every group adapter.
     */
    private void switchMode(int mode) {
        final int cur = presenter.getMode();
        if (cur == mode) {
            return;
        }

        final String title;
        switch (mode) {
            case 150:
                title = getString(R.string.Chats) + " / " + getString(R.string.Meets);
                break;
            case 200:
                title = getString(R.string.Chats) + " / " + getString(R.string.Clients);
                break;
            case 300:
                title = getString(R.string.Chats) + " / " + getString(R.string.Teams);
                break;
            case 400:
                title = getString(R.string.Chats) + " / " + getString(R.string.Archived);
                break;
            default:
                title = getString(R.string.Chats);
                break;
        }

        // titleView exists only after getOrCreateHeaderView has run.
        titleView.setText(title);

        searchHandler.removeCallbacksAndMessages(null);

        chipAdapter.clearQuery();

        // Only mode 100 uses the flat chat list and the two search sections, so only that mode
        // needs them removed.
        if (cur == 100) {
            concatAdapter.removeAdapter(chatAdapter);
            concatAdapter.removeAdapter(titleHeaderAdapter);
            concatAdapter.removeAdapter(titleSearchAdapter);
            concatAdapter.removeAdapter(memberHeaderAdapter);
            concatAdapter.removeAdapter(memberSearchAdapter);
        }

        for (ChatListAdapter2 adapter : groupAdapters.values()) {
            concatAdapter.removeAdapter(adapter);
        }
        groupAdapters.clear();
        presenter.setMode(mode);
    }

    /**
     * Without arguments, the fragment counts as not embeddable.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }

        return getArguments().getBoolean(KEY_EMBEDDABLE, false);
    }

    /**
     * Menu item ids are indexes into modeList, not positions in the shown menu. Skipping Teams
     * leaves Archived with id 4, which still maps to 400.
     */
    private boolean onModeMenuItemSelected(List<Integer> modeList, MenuItem item) {
        switchMode(modeList.get(item.getItemId()));
        return true;
    }

    private void resetArrow(PopupMenu popupMenu) {
        arrowView.setRotation(0f);
    }

    /**
     * Teams is listed only when pro is enabled and hasTeams is false; Archived is listed only when
     * archiving is enabled. The current mode gets a check mark, but a mode not in modeList gives
     * curIdx -1, so nothing is checked. The arrow turns 180 degrees while the menu is open and is
     * reset when it is dismissed.
     */
    private void showModeMenu(final Context context, final boolean hasTeams, final View v) {
        final boolean proEnabled = AccountManager.getInstance().getCurrentUser().getOrg().isProEnabled();
        final boolean arEanbled
                = AccountManager.getInstance().getCurrentUser().getOrg().isArchiveEnabled();
        // Kept index-aligned with modeList below: entry i names mode modeList.get(i).
        int[] modeNameList = new int[]{
                R.string.All,
                R.string.Meets,
                R.string.Clients,
                R.string.Teams,
                R.string.Archived,
        };
        final List<Integer> modeList = Arrays.asList(100, 150, 200, 300, 400);
        final int curMode = presenter.getMode();
        final int curIdx = modeList.indexOf(curMode);
        // render
        PopupMenu menu = new PopupMenu(context, v);
        for (int i = 0; i < modeNameList.length; ++i) {
            //开关控制菜单
            if (modeList.get(i) == 300 && (!proEnabled || hasTeams)) {
                continue;
            }

            if (modeList.get(i) == 400 && (!arEanbled)) {
                continue;
            }


            if (i == curIdx) {
                menu.getMenu().add(0, i, 0, "✓ " + getString(modeNameList[i]));
            } else {
                menu.getMenu().add(0, i, 0, getString(modeNameList[i]));
            }
        }

        menu.setOnMenuItemClickListener(item -> onModeMenuItemSelected(modeList, item));
        menu.setOnDismissListener(popupMenu -> resetArrow(popupMenu));
        // show
        arrowView.setRotation(180f);

        menu.show();
    }

    /**
     * Arguments are set before the fragment is attached, so isEmbeddable can read them as early as
     * onCreate.
     */
    public static Fragment newInstance(boolean showTabs, boolean embeddedBinderFragment) {
        Fragment fragment = new TimelineFragment();
        final Bundle args = new Bundle();

        args.putBoolean(KEY_SHOW_TABS, showTabs);
        args.putBoolean(KEY_EMBEDDABLE, embeddedBinderFragment);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Non-search update in mode 100. It fills the flat chat list with no key, removes both search
     * sections and the load-more placeholder, and adds chatAdapter only if it is missing, so it
     * appears once.
     */
    private void onChatDataUpdated(@NonNull MemberMatchSearchState state) {
        Log.d(TAG, "onModeDataUpdated[Chat]: size={}", state.getChats().size());
        chatAdapter.setChats(state.getChats(), null);
        chatAdapter.notifyDataSetChanged();

        concatAdapter.removeAdapter(titleHeaderAdapter);
        concatAdapter.removeAdapter(titleSearchAdapter);

        concatAdapter.removeAdapter(memberHeaderAdapter);
        concatAdapter.removeAdapter(memberSearchAdapter);
        concatAdapter.removeAdapter(placeholderAdapter);

        if (!concatAdapter.getAdapters().contains(chatAdapter)) {
            concatAdapter.addAdapter(chatAdapter);
        }
    }

    private void onChatSearchDataUpdated(@NonNull MemberMatchSearchState state) {
        Log.d(TAG, "onModeDataUpdated[ChatSearch]: key={}, title={}, member={}, loadMore={}",
                state.getKey(),
                state.getChats().size(),
                state.getMembers().size(),
                state.isLoadMore());

        // On load more, only member results are appended, and the insertion is reported from the
        // old size. Example: 20 shown plus 10 new gives an insert at 20 with count 10. The first
        // page replaces both sections.
        final int oldSize = memberSearchAdapter.getItemCount();
        if (state.isLoadMore()) {
            // load more
            memberSearchAdapter.appendChats(state.getMembers());
            memberSearchAdapter.notifyItemRangeInserted(oldSize, state.getMembers().size());
        } else {
            // first time
            titleSearchAdapter.setChats(state.getChats(), state.getKey());
            titleSearchAdapter.notifyDataSetChanged();

            memberSearchAdapter.setChats(state.getMembers(), state.getKey());
            memberSearchAdapter.notifyDataSetChanged();
        }

        // Captured before chatAdapter is removed; the contains checks below only look for the
        // header and search adapters, which those removals don't touch.
        List<? extends RecyclerView.Adapter<?>> adapters = concatAdapter.getAdapters();

        concatAdapter.removeAdapter(chatAdapter);
        // Dropping the placeholder ends the loading row that the scroll listener adds when it
        // requests the next page.
        concatAdapter.removeAdapter(placeholderAdapter);

        // Each search section, with its header, is shown only while it has results, so an empty
        // section leaves no orphan header.
        if (titleSearchAdapter.getItemCount() > 0) {
            if (!adapters.contains(titleHeaderAdapter)) {
                concatAdapter.addAdapter(titleHeaderAdapter);
            }
            if (!adapters.contains(titleSearchAdapter)) {
                concatAdapter.addAdapter(titleSearchAdapter);
            }
        } else {
            concatAdapter.removeAdapter(titleHeaderAdapter);
            concatAdapter.removeAdapter(titleSearchAdapter);
        }

        if (memberSearchAdapter.getItemCount() > 0) {
            if (!adapters.contains(memberHeaderAdapter)) {
                concatAdapter.addAdapter(memberHeaderAdapter);
            }
            if (!adapters.contains(memberSearchAdapter)) {
                concatAdapter.addAdapter(memberSearchAdapter);
            }
        } else {
            concatAdapter.removeAdapter(memberHeaderAdapter);
            concatAdapter.removeAdapter(memberSearchAdapter);
        }
    }

    /**
     * Group update for the other modes. Read offsets are copied from the old adapters to groups
     * with the same key, except for archived state; then every group adapter is replaced by a new
     * one in the state's order. Null groups are skipped.
     */
    private void onMeetDataUpdated(@NonNull ChatGroupsState state) {
        Log.d(TAG, "onModeDataUpdated, key={}, size={}", state.getKey(), state.getGroups().size());

        if (!state.isArchived()) {
            // only save read offset if not "Archived"
            for (String key : state.getGroups().keySet()) {
                ChatGroup group = state.getGroups().get(key);
                if (group == null) {
                    continue;
                }

                ChatListAdapter2 adapter = groupAdapters.get(key);
                if (adapter == null) {
                    continue;
                }

                group.setReadOffset(adapter.getItemData().getReadOffset());
            }
        }

        // clean up & set new data
        for (ChatListAdapter2 adapter : groupAdapters.values()) {
            concatAdapter.removeAdapter(adapter);
        }
        groupAdapters.clear();

        for (String key : state.getGroups().keySet()) {
            ChatGroup group = state.getGroups().get(key);
            if (group == null) {
                continue;
            }

            ChatListAdapter2 adapter = new ChatListAdapter2(group, state.getKey(), chatTapListener, chatActionListener);
            concatAdapter.addAdapter(adapter);

            groupAdapters.put(key, adapter);
        }
    }

    private void openChatSettings(UserBinder binder) {
        new OpenChatSetting(getContext(), null, true).execute(binder);
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onTipShown(String line) {
    }

    /**
     * Replaces all reminder items and redraws the whole section.
     */
    @Override
    public void showMeets(ArrayList<MeetWrapper> items) {
        reminderAdapter.setItems(items);
        reminderAdapter.notifyDataSetChanged();
    }

    /**
     * Main entry point for presenter state. It updates the filter badge, shows or hides reminders,
     * hands the state to the matching section updater, picks a footer and finally reports
     * readiness to the listener.
     */
    @Override
    public void onDataUpdated(BaseSearchState state, boolean dataReady) {
        // chipAdapter is null until onCreate has run, so the badge is skipped for any state
        // delivered before that.
        if (chipAdapter != null) {
            chipAdapter.setFilterCount(countActiveFilters(state.getFilter()));
            chipAdapter.notifyDataSetChanged();
        }

        // Reminders are hidden during search. Otherwise they are inserted at 0 when the search bar
        // is hidden, because the chip adapter is absent, or at 1, just after the chips.
        if (state.isSearchMode()) {
            concatAdapter.removeAdapter(reminderAdapter);
        } else if (!concatAdapter.getAdapters().contains(reminderAdapter)) {
            if (SessionManager.isSearchBarHidden()) {
                concatAdapter.addAdapter(0, reminderAdapter);
            } else {
                concatAdapter.addAdapter(1, reminderAdapter);
            }
        }

        if (state instanceof MemberMatchSearchState) {
            if (state.isSearchMode()) {
                onChatSearchDataUpdated((MemberMatchSearchState) state);
                // Load-more pages return here, leaving the footer and the listener notification as
                // they were after the first page.
                if (((MemberMatchSearchState) state).isLoadMore()) {
                    return;
                }
            } else {
                onChatDataUpdated((MemberMatchSearchState) state);
            }
        } else if (state instanceof ChatGroupsState) {
            onMeetDataUpdated((ChatGroupsState) state);
        }

        // footer
        if (!state.hasFooter()) {
            removeFooter();
        } else {
            final int cur = presenter.getMode();
            if (cur == 100) {
                if (state.isFiltered()) {
                    updateFooter(R.string.Load_More_Ellipsis, R.string.Please_wait_Client_Teams, true, false);
                } else {
                    if (state.isSearchMode()) {
                        updateFooter(R.string.Load_More_Ellipsis, R.string.Search_All, null, false);
                    } else {
                        updateFooter(R.string.Load_More, R.string.Switch_to_Meets_Clients_Teams_Archived, null, FeatureFlags.isQuickFilterEnabled());
                    }
                }
            } else {
                if (state.isFiltered() || state.isSearchMode()) {
                    updateFooter(R.string.Load_More_Ellipsis, R.string.Please_wait_Client_Teams, true, false);
                } else {
                    updateFooter(R.string.Load_More, R.string.Please_wait_Client_Teams, false, false);
                }
            }
        }

        // callback
        if (listener != null) {
            if (dataReady) {
                Log.d(TAG, "onModeDataUpdated: data ready");
                listener.onDataReady();
            } else {
                listener.onDataPending();
            }
        }
    }

    /**
     * loading null gives the footer no tap action, true makes a tap reset the filter and query,
     * and false makes a tap switch to mode 100. help adds the help action.
     */
    private void updateFooter(@StringRes int titleId, @StringRes int subtitleId, @Nullable Boolean loading, @NonNull Boolean help) {
        View.OnClickListener action = null;
        if (loading == null) {
            action = null;
        } else if (loading) {
            action = clearFilterClickListener;
        } else {
            action = allModeClickListener;
        }

        View.OnClickListener helpAction = help ? helpClickListener : null;
        statusAdapter.update(titleId, subtitleId, action, helpAction);
        statusAdapter.notifyDataSetChanged();

        // Added only once; later updates reuse the same adapter in place.
        if (!concatAdapter.getAdapters().contains(statusAdapter)) {
            concatAdapter.addAdapter(statusAdapter);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting cancels the debounced search and runs the query at once, unless it is blank.
        // Returning false lets SearchView carry out its default submit action.
        searchHandler.removeCallbacksAndMessages(null);

        chipAdapter.clearSearchFocus();
        if (!TextUtils.isEmpty(query.trim())) {
            presenter.search(query, false);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change restarts the 500 ms delay, so a burst of typing produces a single search.
        // Cleared text searches at once to restore the list, and whitespace-only text only cancels
        // what was pending.
        searchHandler.removeCallbacksAndMessages(null);

        if (TextUtils.isEmpty(newText)) {
            presenter.search(newText, false);
        } else if (!TextUtils.isEmpty(newText.trim())) {
            searchHandler.sendMessageDelayed(new Message(), 500);
        }

        return false;
    }

    @Override
    public void showMessage(int msgRes) {
        // Anchors the snackbar on the host's content view when it can be found, otherwise on the
        // list.
        final View rootView = getHostActivity() == null ? null : getHostActivity().findViewById(R.id.fragmentContentView);
        SnackbarUtils.show(rootView == null ? recyclerView : rootView, msgRes, 0);
    }

    @Override
    public void showErrorDialog(String message) {
        MXAlertDialog.show(AppContext.getCurrentActivity(), message, null);
    }

    /**
     * Inflates the header once and caches it; titleView and arrowView are only assigned here, so
     * mode switching depends on this having been called. hasTeams is read once, when the header is
     * created, not each time the menu opens.
     */
    public View getOrCreateHeaderView(@NonNull final Context ctx) {
        if (headerView == null) {
            final Context local;
            if (isEmbeddable()) {
                final int theme = ThemeColors.getInstance().getThemeRes(ctx);
                local = new ContextThemeWrapper(ctx, theme);
            } else {
                local = ctx;
            }
            headerView = LayoutInflater.from(local).inflate(R.layout.header_chat_mode, null, false);

            titleView = headerView.findViewById(R.id.actionBtn);
            arrowView = headerView.findViewById(R.id.arrow);

            final boolean hasTeams = SessionManager.hasTeams();
            headerView.setOnClickListener(v -> showModeMenu(ctx, hasTeams, v));
        }
        return headerView;
    }

    public int getRecyclerViewId() {
        return R.id.chatListRecyclerView;
    }

    @Override
    public void openItem(MediaInfo item, Bundle argument) {
        BinderNavigator.openMedia(getHostActivity(), item, argument);
    }

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        Context ctx = requireContext();
        if (isEmbeddable()) {
            final int theme = ThemeColors.getInstance().getThemeRes(ctx);
            ctx = new ContextThemeWrapper(ctx, theme);
        }

        // Both adapters use the themed context when embeddable, matching the themed inflater in
        // onCreateView.
        chipAdapter = new ChipAdapter(ctx, this, filterClickListener);
        reminderAdapter = new ReminderListAdapter(ctx, reminderActionListener);

        // With the search bar hidden, the list starts empty, and onDataUpdated later inserts
        // reminders at index 0.
        if (SessionManager.isSearchBarHidden()) {
            concatAdapter = new ConcatAdapter();
        } else {
            concatAdapter = new ConcatAdapter(chipAdapter, reminderAdapter);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = requireContext();

        if (isEmbeddable()) {
            final int theme = ThemeColors.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.",
                    theme);
            // A cloned inflater applies the theme to this layout without changing the container's
            // inflater.
            inflater = inflater.cloneInContext(new ContextThemeWrapper(context, theme));
        }
        return inflater.inflate(R.layout.fragment_chat_group, container, false);
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.destroy();
    }

    @CallSuper
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(TAG, "onDestroyView");

        // Stops a debounced search from firing after the view is detached from the presenter.
        searchHandler.removeCallbacksAndMessages(null);

        presenter.detachView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log.d(TAG, "onHiddenChanged: " + hidden);
        // Visibility changes are forwarded only while attached to a host activity.
        if (getHostActivity() != null) {
            visibilityTracker.setHidden(hidden);
            presenter.setVisible(visibilityTracker.isVisible());
        }
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
        visibilityTracker.setResumed(false);
        presenter.setVisible(visibilityTracker.isVisible());

    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        // chipAdapter is created in onCreate, which always runs before onResume.
        chipAdapter.clearSearchFocus();


        visibilityTracker.setResumed(true);
        presenter.setVisible(visibilityTracker.isVisible());
    }

    @CallSuper
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "onViewCreated");

        landingHelper = new LandingHelper(requireActivity(), view);
        // A callback set before the view existed is applied here, before setup; later calls to
        // setLandingCallback pass it straight to the helper.
        if (landingCallback != null) {
            landingHelper.setLandingCallback(landingCallback);
        }
        landingHelper.setup();

        fab = view.findViewById(R.id.fab);
        landingHelper.bindFab(fab, true);
        // The FAB is shown only when the landing helper reports a launch from the app.
        if (landingHelper.isLaunchedFromApp()) {
            Log.d(TAG, "onViewCreated: called from app");
            fab.show();
        } else {
            fab.hide();
        }

        progressBar = view.findViewById(R.id.progressBar);

        recyclerView = view.findViewById(R.id.chatListRecyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(concatAdapter);
        // Implements paging for search results, only in mode 100 with a non-empty query. When
        // scrolling stops on the last item, a placeholder row is added and the next page is
        // requested. The presence of the placeholder blocks duplicate requests until a result
        // update removes it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                chipAdapter.clearSearchFocus();

                if (presenter.getMode() != 100) {
                    return;
                }

                if (chipAdapter.getQuery().isEmpty()) {
                    return;
                }

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        int last = layoutManager.findLastVisibleItemPosition();
                        if (last == layoutManager.getItemCount() - 1) { // bottom
                            List<? extends RecyclerView.Adapter<?>> adapters = concatAdapter.getAdapters();
                            if (!adapters.contains(placeholderAdapter)) {
                                // add placeholder
                                concatAdapter.addAdapter(placeholderAdapter);

                                // load more
                                presenter.search(chipAdapter.getQuery(), true);
                            }
                        }
                        break;

                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                    default:
                        break;
                }
            }
        });

        // Attached last so the adapters and views exist before the presenter delivers its first
        // state.
        presenter.attachView(this);
    }

    @CallSuper
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);
        // Like onHiddenChanged, forwarding is skipped while there is no host activity.
        if (getHostActivity() != null) {
            visibilityTracker.setUserVisible(isVisibleToUser);
            presenter.setVisible(visibilityTracker.isVisible());
        }
    }

    @Override
    public void onTitleClicked(String launch) {
        Bundle bundle = new Bundle();
        BinderNavigator.openSettings(getContext(), bundle);
    }

    /**
     * Stored so that onViewCreated can apply it if the helper doesn't exist yet.
     */
    public void setLandingCallback(LandingHelper.LandingCallback callback) {
        this.landingCallback = callback;
        if (landingHelper != null) {
            landingHelper.setLandingCallback(callback);
        }
    }

    public void setListener(TimelineListener listener) {
        this.listener = listener;
    }

    public void setSelectedProject(UserBinder selectedProject) {
        Log.d(TAG, "setSelectedProject: ");
        // A null project leaves the current selection unchanged.
        if (selectedProject != null) {
            chatAdapter.setSelectedChat(selectedProject.getBoardId());
        }
    }

    /**
     * Receives join and open-chat taps, plus whether each state update from onDataUpdated had its
     * data ready.
     */
    public interface TimelineListener {

        void onJoinClicked(UserBinder binder);

        void onOpenChatClicked(UserBinder binder);

        void onDataReady();

        void onDataPending();
    }
}
