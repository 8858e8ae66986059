/*
 * Shows the current user's team as a list with a toolbar search, and passes row actions to a
 * TeamPresenter that calls back through the TeamView methods here to set members, switch between
 * the list, empty and search layouts, show dialogs and start calls. onCreate builds the presenter
 * and the adapter before any view exists. onViewCreated attaches both RecyclerViews to that single
 * adapter, attaches this view to the presenter and registers with the current user's group, and
 * onDestroy unregisters it. Presence is fetched only for rows on screen, after a member list is
 * set and whenever scrolling stops.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.DialogUtil;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.util.Log;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;

import app.model.BinderMember;
import app.model.Group2;
import app.model.UserBinder;
import app.model.UserRelation;

import app.user.User;

import model.TeamMember;
import flows.TeamPresenter;
import flows.TeamPresenterImpl;
import flows.TeamView;

import app.core.AppContext;

import res.ResourceUtils;

import app.text.StringUtil;

import parcel.ParcelUtils;

import mvp.MvpFragment;

import java.util.List;

public class YourTeamFragment extends MvpFragment<TeamPresenter> implements TeamView, Group2.Listener, ChatListAdapter.Callback {
    private static final String TAG = "YourTeamFragment";

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * Shared by the main list and the search results list, so filtering it changes what both show.
     */
    private ChatListAdapter adapter;
    private ConstraintLayout emptyLayout;
    private ConstraintLayout searchResultLayout;

    /**
     * A non-empty query shows the search results layout and hides the main list; an empty query
     * does the reverse. The empty layout is hidden either way. adapter is not null-checked because
     * onCreate creates it, and the search menu only exists after onCreate.
     */
    private void applySearchQuery(String query) {
        if (searchResultLayout != null) {
            searchResultLayout.setVisibility(StringUtil.isEmpty(query) ? View.GONE : View.VISIBLE);
        }
        if (recyclerView != null) recyclerView.setVisibility(!StringUtil.isEmpty(query) ? View.GONE : View.VISIBLE);
        if (emptyLayout != null) emptyLayout.setVisibility(View.GONE);
        adapter.filter(query);
    }

    private boolean isArchivedModel() {
        // A missing arguments bundle or a missing key both mean false.
        if (getArguments() == null) return false;
        return getArguments().getBoolean("arg_ket_is_archived_model", false);
    }

    // Requests presence only for the members currently visible in the list
    private void queryPresence() {
        if (adapter == null) return;
        if (recyclerView == null) return;
        // Both stay -1 unless the layout manager is linear. That leaves firstPos at 0 and lastPos
        // at 0, so the method returns without querying.
        int firstPos = -1, lastPos = -1;
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) lm;
            firstPos = layoutManager.findFirstVisibleItemPosition();
            lastPos = layoutManager.findLastVisibleItemPosition();
        }
        final List<TeamMember> membersList = adapter.getItems();
        if (firstPos < 0) firstPos = 0;
        // Turns the inclusive last position into subList's exclusive end: with rows 3 to 7
        // visible, lastPos becomes 8 and subList(3, 8) holds the five visible members.
        lastPos++;
        // With no visible row (last position -1, now 0) or an end past the list size, no query is
        // made, so subList cannot throw.
        if (lastPos <= 0 || lastPos > membersList.size()) return;
        Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos);
        final List<TeamMember> listForQuery = membersList.subList(firstPos, lastPos);
        if (presenter != null) presenter.fetchPresence(listForQuery);
    }

    @Override
    public void navigateToAudioCall(BinderMember member) {
        // Without a member there is no peer to put in the call arguments, so no call is started.
        if (member == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle args = new Bundle();
        User u = new User(member);
        args.putParcelable("call_peer_user", u);
        BinderNavigator.startAudioCall(getContext(), null, args);
    }

    @Override
    public void setMembers(List<TeamMember> items) {
        // A null or empty list only hides the RecyclerView. It neither shows the empty layout nor
        // clears the adapter, so earlier items stay in it.
        if (items == null || items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            return;
        }
        adapter.setItems(items);
        // Posting defers the presence query until after the RecyclerView lays out the new items,
        // so the visible positions refer to them.
        recyclerView.post(this::queryPresenceDeferred);
    }

    @Override
    public void showEmptyState() {
        if (searchResultLayout != null) searchResultLayout.setVisibility(View.GONE);
        if (recyclerView != null) recyclerView.setVisibility(View.GONE);
        if (emptyLayout != null) emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void navigateToVendorCall(String vendorType, UserBinder binder, BinderMember member) {
        Log.d(TAG, "navigateToVendorCall: ");
        Bundle args = new Bundle();
        // Both the peer and the binder are optional extras; the call still starts when either is
        // null.
        if (member != null) {
            User u = new User(member);
            args.putParcelable("call_peer_user", u);
        }
        if (binder != null) {
            final UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(vo));
        }
        // Only this vendor type opens a call; any other is logged and dropped.
        if ("SERVICE_ZOOM".equals(vendorType)) {
            BinderNavigator.startZoomCall(requireContext(), args);
        } else {
            Log.w(TAG, "navigateToVendorCall: {} unsupported!", vendorType);
        }
    }

    @Override
    public void onUpdated() {
        // Returns early if onViewCreated has not yet found the toolbar.
        if (toolbar == null) return;
        final String clientSectionTitle = AppContext.getInstance().getCurrentUser().getGroup().getClientSectionTitle();
        // The group's client section title picks one of two toolbar titles; any value other than
        // "your_rm" gives the team title.
        if ("your_rm".equals(clientSectionTitle))
            toolbar.setTitle(StringRes.your_rm_title);
        else
            toolbar.setTitle(StringRes.your_team_title);
    }

    @Override
    public void showRecyclerView() {
        if (searchResultLayout != null) searchResultLayout.setVisibility(View.GONE);
        if (emptyLayout != null) emptyLayout.setVisibility(View.GONE);
        if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created and initialised here, but it gets this view only in
        // onViewCreated.
        presenter = new TeamPresenterImpl();
        presenter.init(null);
        // Opening an existing relation starts the chat activity directly, while starting a new
        // chat goes through the presenter's openChat.
        adapter = new ChatListAdapter(requireActivity(), new ChatListAdapter.ClickListener() {

            @Override
            public void onOpenChat(UserRelation contact) {
                Intent intent = OpenChat.ChatActivity.getRelationStartIntent(requireActivity(), contact);
                startActivity(intent);
            }

            @Override
            public void onStartChat(UserBinder binder, UserRelation contact) {
                startChat(binder, contact);
            }
        });
        adapter.setItemListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is also kept in rootView, a field of MvpFragment.
        return rootView = inflater.inflate(LayoutRes.mepsdk_fragment_your_team, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.mepsdk_menu_your_team, menu);
        MenuItem searchItem = menu.findItem(IdRes.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        View plate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        // Clearing the plate background drops the SearchView's default underline.
        if (plate != null) plate.setBackground(null);
        searchView.setQueryHint(getString(StringRes.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                applySearchQuery(s);
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the addListener call made in onViewCreated.
        AppContext.getInstance().getCurrentUser().getGroup().removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the whole host activity, then the item still goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            requireActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final AppCompatActivity act = (AppCompatActivity) requireActivity();
        if (act != null) {
            toolbar = view.findViewById(IdRes.toolbar);
            // The title is set on the toolbar before it becomes the support action bar.
            onUpdated();
            act.setSupportActionBar(toolbar);
            ActionBar actionBar = act.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The search menu is only requested when the activity provides an action bar.
                setHasOptionsMenu(true);
            }
        }
        recyclerView = view.findViewById(IdRes.rv_chats);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling settles, presence is requested for the rows now on screen.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryPresence();
                }
            }
        });
        emptyLayout = view.findViewById(IdRes.search_empty);
        searchResultLayout = view.findViewById(IdRes.search_result);
        // while a search is typed, the members it matches list here
        RecyclerView results = view.findViewById(IdRes.team_search_list);
        results.setLayoutManager(new LinearLayoutManager(getContext()));
        // The same adapter instance, so the filtered matches appear in this list while the main
        // list is hidden.
        results.setAdapter(adapter);
        if (presenter != null) {
            presenter.setArchivedModel(isArchivedModel());
            // Attached after every layout is looked up, so the presenter's callbacks find the
            // views in place.
            presenter.attachView(this);
        }
        // Registers this fragment with the current user's group.
        AppContext.getInstance().getCurrentUser().getGroup().addListener(this);
    }

    /**
     * Method-reference target for the post in setMembers.
     */
    private void queryPresenceDeferred() {
        queryPresence();
    }

    private void startChat(UserBinder chat, UserRelation relation) {
        presenter.openChat(chat, relation);
    }

    @Override
    public void onSubscribed() {

    }

    @Override
    public void onError(int errorCode, String errorMessage) {

    }

    @Override
    public void showErrorDialog() {
        DialogUtil.show(requireActivity(), ResourceUtils.getString(StringRes.error_message));
    }

    @Override
    public void showInfoDialog() {
        ActivityNavigator.showInfoDialog(getContext());
    }

    @Override
    public void refreshAdapter() {
        // Rebinds every row, for example after the presenter has changed member data held by the
        // adapter.
        adapter.notifyDataSetChanged();
    }
}
