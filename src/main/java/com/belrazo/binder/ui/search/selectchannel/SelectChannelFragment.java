/*
 * Lets the user pick a set of channels from a searchable list and returns the chosen ones to the
 * calling activity. The presenter delivers channels through showChannels. The inner adapter
 * filters them by search text and tab, sorts them newest first, and draws each row with a check
 * box. The selection starts from the fragment arguments in onCreate, and both row clicks and the
 * strip of chosen channels edit the same selectedChannels list. The Done item is enabled only
 * while that list differs from the arguments, and pressing it puts the chosen ids in the activity
 * result and finishes.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import app.config.ColorRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.meet.ContactProviderImpl;
import app.meet.ItemService;
import app.meet.SessionManager;
import app.model.User;
import app.model.UserBinder;
import app.util.BinderUtil;
import app.core.AppContext;
import color.ColorUtils;
import mvp.SelectChannelPresenter;
import mvp.SelectChannelView;
import parcel.ParcelUtils;
import mvp.MvpFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SelectChannelFragment extends MvpFragment<SelectChannelPresenter> implements SelectChannelView, TabLayout.OnTabSelectedListener, View.OnClickListener {
    public static final String TAG = SelectChannelFragment.class.getSimpleName();
    /**
     * The same bundle key carries the preselected channels in and the chosen channels back out in
     * the result extras.
     */
    private static final String ARGUMENTS_KEY_EXTRA_SELECTED_CHANNEL = "extra_select_channel";
    /**
     * Read by shouldShowAcd; its value becomes the presenter's includeContacts switch.
     */
    private static final String ARGUMENTS_KEY_SHOW_ACD = "show_ACD";
    // Tab filters: all channels, internal only, external only.
    private static final int TAB_ALL = 1;
    private static final int TAB_INTERNAL = 2;
    private static final int TAB_EXTERNAL = 4;
    protected MXNoDataView noDataView;
    private Toolbar toolbar;
    private ChannelAdapter adapter;
    private RecyclerView recyclerView;
    private TabLayout tabLayout;
    private MenuItem searchMenuItem;
    private MenuItem doneMenuItem;
    /**
     * Seeded from the arguments in onCreate and compared with them by hasSelectionChanged.
     * Membership checks use contains, so they depend on UserBinder equality.
     */
    private List<UserBinder> selectedChannels = new ArrayList<>();
    private MXSelectChannelLayout selectChannelLayout;
    private int tabFilter = TAB_ALL;
    /**
     * The latest query; it is read by applyFilter only while searching is true, which lasts as
     * long as the search action view is expanded.
     */
    private String searchText = "";
    private boolean searching = false;
    /**
     * Both caches are keyed by board id. nameCache holds lowercased display titles filled by
     * applyFilter, and timeCache holds sort timestamps filled by the comparator. Neither is ever
     * cleared, so a cached value lasts for the fragment's life.
     */
    HashMap<String, String> nameCache = new HashMap<>();
    HashMap<String, Long> timeCache = new HashMap<>();
    /**
     * Orders channels newest first by last feed time, falling back to updated time when the feed
     * time is not positive. Equal times fall back to a case-insensitive title compare. For
     * example, times 200 and 100 return -1, so the first channel sorts ahead; equal times with
     * titles "beta" and "Alpha" return a positive value, so "Alpha" comes first.
     */
    private Comparator<UserBinder> channelComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder chnannel1, UserBinder chnannel2) {
            if (!timeCache.containsKey(chnannel1.getBoardId())) {
                long time = chnannel1.getLastFeedTimestamp() > 0 ? chnannel1.getLastFeedTimestamp() : chnannel1.getUpdatedTime();
                timeCache.put(chnannel1.getBoardId(), time);
            }
            if (!timeCache.containsKey(chnannel2.getBoardId())) {
                long time = chnannel2.getLastFeedTimestamp() > 0 ? chnannel2.getLastFeedTimestamp() : chnannel2.getUpdatedTime();
                timeCache.put(chnannel2.getBoardId(), time);
            }
            long time1 = timeCache.get(chnannel1.getBoardId());
            long time2 = timeCache.get(chnannel2.getBoardId());
            if (time1 > time2) return -1;
            if (time1 < time2) return 1;
            String name1 = null, name2 = null;
            if (nameCache.containsKey(chnannel1.getBoardId())) {
                name1 = nameCache.get(chnannel1.getBoardId());
            } else {
                name1 = BinderUtil.getBinderDisplayTitle(chnannel1);
            }
            if (nameCache.containsKey(chnannel2.getBoardId())) {
                name2 = nameCache.get(chnannel2.getBoardId());
            } else {
                name2 = BinderUtil.getBinderDisplayTitle(chnannel2);
            }
            // If either title is null, the pair counts as equal.
            if (name1 != null && name2 != null) {
                return name1.compareToIgnoreCase(name2);
            }
            return 0;
        }
    };
    // Refreshes the list after the search input has settled.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshList();
        }
    };

    class ChannelViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView cover;
        private TextView titleView;
        private CheckBox checkBox;

        public ChannelViewHolder(View view) {
            super(view);
            cover = view.findViewById(IdRes.cover_view);
            titleView = view.findViewById(IdRes.title_text);
            checkBox = view.findViewById(IdRes.check_box);
        }

    }

    /**
     * Rebuilds the preselected channels from the parcelled UserBinderVO list in the arguments. It
     * returns an empty list when the key is absent or the list is empty, and each call produces
     * new UserBinder objects.
     */
    private List<UserBinder> getArgumentChannels() {
        List<UserBinder> result = new ArrayList<>();
        if (getArguments().containsKey(ARGUMENTS_KEY_EXTRA_SELECTED_CHANNEL)) {
            List<UserBinderVO> argumentChannels = (List<UserBinderVO>) ParcelUtils.unwrap(super.getArguments().getParcelable(ARGUMENTS_KEY_EXTRA_SELECTED_CHANNEL));
            if (argumentChannels != null && !argumentChannels.isEmpty()) {
                for (UserBinderVO channel : argumentChannels) {
                    result.add(channel.toUserBinder());
                }
            }
        }
        return result;
    }

    /**
     * True when the selection differs from the arguments in size or in any member; order is
     * ignored. For example, arguments {A,B} against a selection of {B,A} gives false, while {A}
     * against {A,B} returns true at the size check.
     */
    private boolean hasSelectionChanged() {
        List<UserBinder> oldSelection = getArgumentChannels();
        if (oldSelection.size() != selectedChannels.size()) {
            return true;
        }

        for (UserBinder userBinder : selectedChannels) {
            if (!oldSelection.contains(userBinder)) {
                return true;
            }
        }
        return false;
    }

    /**
     * allChannels holds the full list from the presenter, and visibleChannels holds the filtered,
     * sorted subset that the RecyclerView shows.
     */
    class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {
        private List<UserBinder> visibleChannels = new ArrayList<>();
        private List<UserBinder> allChannels = new ArrayList<>();

        /**
         * Outside search, every channel is shown. In search with text, a channel is shown when its
         * lowercased title contains the lowercased query and it passes the tab filter. In search
         * with empty text, both the list and the empty view are hidden until the user types.
         */
        private void applyFilter() {
            if (searching) {
                if (!TextUtils.isEmpty(searchText)) {
                    visibleChannels.clear();
                    for (UserBinder aChannel : allChannels) {
                        // Each title is lowercased once per board id and reused on later passes.
                        if (!nameCache.containsKey(aChannel.getBoardId())) {
                            nameCache.put(aChannel.getBoardId(), BinderUtil.getBinderDisplayTitle(aChannel).toLowerCase());
                        }
                        if (nameCache.get(aChannel.getBoardId()).contains(searchText.toLowerCase())) {
                            // The internal filter excludes external, relation and meet channels.
                            // The external filter takes external or relation channels but not meet
                            // ones, so meet channels appear only under the all filter.
                            if (tabFilter == TAB_ALL) {
                                visibleChannels.add(aChannel);
                            } else if (tabFilter == TAB_INTERNAL) {
                                if (!aChannel.isExternal() && !aChannel.isRelation() && !aChannel.isMeet()) {
                                    visibleChannels.add(aChannel);
                                }
                            } else if (tabFilter == TAB_EXTERNAL) {
                                if ((aChannel.isExternal() || aChannel.isRelation()) && !aChannel.isMeet()) {
                                    visibleChannels.add(aChannel);
                                }
                            }
                        }
                    }
                    updateEmptyView();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    if (noDataView != null)
                    {
                        noDataView.setVisibility(View.GONE);
                    }
                }
            } else {
                visibleChannels.clear();
                visibleChannels.addAll(allChannels);
                updateEmptyView();
            }
            // Sorting runs on every path, including the empty-query path, where visibleChannels
            // keeps its previous contents.
            Collections.sort(visibleChannels, channelComparator);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder holder, int position) {
            UserBinder channel = visibleChannels.get(position);
            holder.titleView.setText(BinderUtil.getBinderDisplayTitle(channel));
            CoverViewHelper.loadBinderCoverSimple(holder.cover, channel);

            // The checked state is recomputed from selectedChannels on every bind, so a recycled
            // row never keeps a stale check.
            holder.checkBox.setChecked(selectedChannels.contains(channel));

            if (selectedChannels.contains(channel)) {
                holder.itemView.setBackgroundColor(ColorUtils.getColor(requireContext(), ColorRes.highlight_color, 0));
                // An alpha of 0x1a (26 of 255) gives selected rows a light tint of the highlight
                // colour.
                holder.itemView.getBackground().setAlpha(0x1a);
            } else {
                holder.itemView.setBackgroundColor(ColorUtils.getColor(requireContext(), ColorRes.item_background_color, 0));
            }

            // The channel is stored as the row's tag, so the click handler reads the channel bound
            // at click time rather than the one captured at bind time.
            holder.itemView.setTag(channel);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserBinder clickedChannel = (UserBinder) view.getTag();
                    if (selectedChannels.contains(clickedChannel)) {
                        selectedChannels.remove(clickedChannel);
                        selectChannelLayout.removeChannel(clickedChannel);
                    } else {
                        selectedChannels.add(clickedChannel);
                        selectChannelLayout.addChannel(clickedChannel);
                    }
                    notifyDataSetChanged();
                    updateDoneMenu();
                }
            });
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // The row is inflated without a parent, so its layout params come from the
            // RecyclerView's layout manager.
            View v = LayoutInflater.from(getHostActivity()).inflate(LayoutRes.item_select_channel, null);
            return new ChannelViewHolder(v);
        }

        /**
         * Keeps the given list by reference; showChannels passes a fresh copy.
         */
        public void setChannels(List<UserBinder> allChannels) {
            this.allChannels = allChannels;
            applyFilter();
        }

        @Override
        public int getItemCount() {
            return visibleChannels.size();
        }
    }

    /**
     * False when there are no arguments or the flag is absent.
     */
    private boolean shouldShowAcd() {
        Bundle arguments = getArguments();
        return arguments != null && arguments.getBoolean(ARGUMENTS_KEY_SHOW_ACD, false);
    }

    /**
     * Before the adapter exists, the else branch runs and the list is shown.
     */
    protected void updateEmptyView() {
        if (adapter != null && adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tabLayout.getSelectedTabPosition() == 0) {
            tabFilter = TAB_ALL;
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            tabFilter = TAB_INTERNAL;
        } else {
            tabFilter = TAB_EXTERNAL;
        }
        if (noDataView != null)
        {
            noDataView.setVisibility(View.GONE);
        }
        if (recyclerView != null)
        {
            recyclerView.setVisibility(View.GONE);
        }
        refreshList();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Seeding the selection from the arguments before any view exists makes
        // hasSelectionChanged start false, so Done starts disabled.
        selectedChannels.clear();
        List<UserBinder> argumentChannels = getArgumentChannels();
        selectedChannels.addAll(argumentChannels);

        // The contact service is subscribed for the current user before it is handed to the
        // presenter, which lists contacts from it only when the ACD flag is set.
        ItemService itemService = new ContactProviderImpl();
        itemService.subscribe(SessionManager.getInstance().getCurrentUserId(), null);
        // The presenter is built here, but it loads nothing until attachView is called in
        // onViewCreated.
        presenter = new SelectChannelPresenterImpl(AppContext.getInstance().getChannelManager(), itemService, shouldShowAcd());
        presenter.initialize(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.menu_select_channel, menu);

        searchMenuItem = menu.findItem(IdRes.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // The search field is kept expanded, and its clear button is hidden and emptied, so the
        // query is cleared only by collapsing the action view.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView closeButton = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        closeButton.setVisibility(android.view.View.GONE);
        closeButton.setImageDrawable(null);
        // Remove the default background in the search view.
        View view = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (view != null) {
            view.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.search_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke cancels the pending refresh and schedules a new one 500 ms later.
                // Typing "ab" quickly queues a refresh for "a", then "b" cancels it and queues its
                // own, so only one refresh runs, 500 ms after the last key.
                handler.removeCallbacksAndMessages(null);
                searchText = query;
                handler.sendEmptyMessageDelayed(0, 500);
                return true;
            }
        });
        searchMenuItem.setChecked(true);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // showSearchView shows the tabs and resets to the first tab before refreshing.
                searching = true;
                showSearchView(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Resetting the search state before showSearchView runs makes its refresh show
                // every channel again.
                searching = false;
                searchText = "";
                tabFilter = TAB_ALL;
                showSearchView(false);
                return true;
            }
        });
        doneMenuItem = menu.findItem(IdRes.action_done);
        // Evaluated when the menu is built; later selection changes reach it through
        // updateDoneMenu.
        doneMenuItem.setEnabled(hasSelectionChanged());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Drops any pending debounced refresh so it cannot run against a destroyed view.
        handler.removeCallbacksAndMessages(null);
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The up arrow behaves like back and leaves without setting a result.
        if (itemId == android.R.id.home) {
            if (getHostActivity() != null) {
                getHostActivity().onBackPressed();
            }
            return true;
        } else if (itemId == IdRes.action_done && hasSelectionChanged()) {
            Bundle data = new Bundle();
            List<UserBinderVO> userBinderVOList = new ArrayList<>();
            if (selectedChannels != null && !selectedChannels.isEmpty()) {
                for (UserBinder selectedChannel : selectedChannels) {
                    UserBinderVO userBinderVO = new UserBinderVO();
                    userBinderVO.setItemId(selectedChannel.getId());
                    userBinderVO.setObjectId(selectedChannel.getObjectId());
                    userBinderVOList.add(userBinderVO);
                }
                data.putParcelable(ARGUMENTS_KEY_EXTRA_SELECTED_CHANNEL, ParcelUtils.wrap(userBinderVOList));
            }
            Intent intent = new Intent();
            intent.putExtras(data);
            getHostActivity().setResult(Activity.RESULT_OK, intent);
            getHostActivity().finish();
        }
        // Reached for every other item, and also after finishing the activity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets the window draw behind the system bars; applyWindowInsets then pads the app bar and
        // root so content stays clear of them.
        if (getHostActivity() != null) {
            WindowCompat.setDecorFitsSystemWindows(getHostActivity().getWindow(), false);
        }
        toolbar = view.findViewById(IdRes.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        // Tabs start hidden and are added only for standard users; showSearchView reveals them
        // during search only when they exist.
        tabLayout = (TabLayout) view.findViewById(IdRes.tab_layout);
        tabLayout.setVisibility(View.GONE);
        User user = SessionManager.getInstance().getCurrentUser();
        if (user != null) {
            boolean isStandardUser = user.isStandardUser();
            tabLayout.setVisibility(View.GONE);
            if (isStandardUser) {
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.tab_all).setTag(TAB_ALL));
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.tab_internal).setTag(TAB_INTERNAL));
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.tab_external).setTag(TAB_EXTERNAL));

                tabLayout.addOnTabSelectedListener(this);
            }
        }
        int selectedItemNormalColor = ColorUtils.getColor(
                requireContext(),
                ColorRes.highlight_color,
                0
        );
        int selectedItemPressedColor = ColorUtils.getColor(
                requireContext(),
                ColorRes.secondary_text_color,
                0
        );
        // A ColorStateList uses the first matching state set, and the empty set matches any state,
        // so it must come last. Selected tabs get the highlight colour and all others the
        // secondary text colour.
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        final int[] colors = new int[]{
                selectedItemNormalColor,
                selectedItemPressedColor
        };
        final ColorStateList textColors = new ColorStateList(states, colors);
        tabLayout.setTabTextColors(textColors);
        int indicatorColor = ColorUtils.getColor(
                requireContext(),
                ColorRes.highlight_color,
                0
        );
        tabLayout.setSelectedTabIndicatorColor(indicatorColor);

        selectChannelLayout = view.findViewById(IdRes.select_channel_layout);
        // Removing a channel from the strip drops it from selectedChannels and rebinds the list,
        // so its row unchecks.
        selectChannelLayout.setOnBinderItemListener(new SelectChannelListView.OnBinderItemListener() {
            @Override
            public void onBinderItemRemoved(UserBinder binder) {
                selectedChannels.remove(binder);
                adapter.notifyDataSetChanged();
                updateDoneMenu();
            }
        });

        // The preselected channels appear in the strip before the list has loaded.
        if (!selectedChannels.isEmpty()) {
            selectChannelLayout.addChannels(selectedChannels);
        }

        recyclerView = (RecyclerView) view.findViewById(IdRes.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        // The adapter must exist before attachView runs, because the presenter calls showChannels,
        // and through it applyFilter, during attach.
        adapter = new ChannelAdapter();
        recyclerView.setAdapter(adapter);
        noDataView = (MXNoDataView) view.findViewById(IdRes.no_data_view);
        presenter.attachView(this);

        ViewGroup root = view.findViewById(IdRes.root_layout);
        AppBarLayout appBarLayout = view.findViewById(IdRes.app_bar_layout);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) ->
                applyWindowInsets(appBarLayout, root, v, insets));
    }

    /**
     * Gives the app bar the top inset of the system bars and display cutout, and the root the
     * bottom inset, while keeping the other padding. Returning CONSUMED stops the insets from
     * reaching child views.
     */
    private static WindowInsetsCompat applyWindowInsets(AppBarLayout appBarLayout, ViewGroup root, View v, WindowInsetsCompat insets) {
        final Insets innerPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());

        appBarLayout.setPadding(appBarLayout.getPaddingLeft(), innerPadding.top, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());
        root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), innerPadding.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    private void updateDoneMenu() {
        if (doneMenuItem != null) {
            doneMenuItem.setEnabled(hasSelectionChanged());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.fragment_select_channel, container, false);
    }

    @Override
    public void onClick(android.view.View v) {


    }

    /**
     * Tabs exist only when more than one was added. Selecting the first tab when it is already
     * selected triggers onTabReselected rather than onTabSelected, so the explicit refreshList at
     * the end makes sure the list is refiltered. When another tab was selected, the list refreshes
     * twice.
     */
    public void showSearchView(boolean show) {
        Log.i(TAG,"showSearchView show={}",show);
        if (getHostActivity() == null) {
            return;
        }

        if (tabLayout != null && tabLayout.getTabCount() > 1) {
            if (show) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
            tabLayout.getTabAt(0).select();
        }
        refreshList();
    }

    private void refreshList() {
        adapter.applyFilter();
    }

    /**
     * Copies the collection into a new list before handing it to the adapter.
     */
    @Override
    public void showChannels(Collection<UserBinder> channels) {
        adapter.setChannels(new ArrayList<>(channels));
    }

}
