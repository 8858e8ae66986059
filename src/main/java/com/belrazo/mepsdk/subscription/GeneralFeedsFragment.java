package com.belrazo.mepsdk.subscription;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import app.model.Feed;
import app.model.UserBinder;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;
import app.config.ColorRes2;

import theme.ThemeColors;

import java.util.Collection;
import java.util.List;

import app.flows.GeneralFeed;

import app.feeds.GeneralFeedsPresenter;
import app.feeds.GeneralFeedsView;

import base.BaseFragment;

public class GeneralFeedsFragment extends BaseFragment implements GeneralFeedsView, GeneralFeedsAdapter.OnFeedClickListener, TabLayout.OnTabSelectedListener {

    private GeneralFeedsPresenter presenter;
    private RecyclerView feedList;
    private GeneralFeedsAdapter adapter;
    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.O1, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new GeneralFeedsPresenter();
        presenter.start(null);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        tabLayout.removeOnTabSelectedListener(this);
        presenter.unbind();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabLayout = view.findViewById(IdRes.lw);
        tabLayout.addTab(tabLayout.newTab().setText(StringRes.E0).setTag(null));
        tabLayout.addOnTabSelectedListener(this);

        int accentColor = ThemeColors.getInstance().getAccentColor();

        ColorStateList colorStateList =
                new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},

                        new int[]{accentColor, getResources().getColor(ColorRes2.S)});
        tabLayout.setTabTextColors(colorStateList);
        tabLayout.setSelectedTabIndicatorColor(accentColor);

        feedList = view.findViewById(IdRes.Tr);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL,
                false);
        feedList.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), ResourceIds.G0));
        feedList.addItemDecoration(dividerItemDecoration);

        adapter = new GeneralFeedsAdapter(getContext(), this);
        feedList.setAdapter(adapter);

        presenter.attachView(this);
    }

    @Override
    public void onFeedsLoaded(List<GeneralFeed> feeds) {
        if (adapter != null) {
            adapter.setFeeds(feeds);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFeedsAdded(List<GeneralFeed> feedsAdded) {
        if (adapter != null) {
            adapter.addFeeds(feedsAdded);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFeedsUpdated(List<GeneralFeed> feedsUpdated) {
        if (adapter != null) {
            adapter.updateFeeds(feedsUpdated);
        }
    }

    @Override
    public void onFeedsRemoved(List<Feed> feedsRemoved) {
        if (adapter != null) {
            adapter.removeFeeds(feedsRemoved);
        }
    }

    @Override
    public void onFeedClicked(GeneralFeed feed) {
        startActivity(GeneralFeedDetailActivity.newIntent(getContext(), feed));
    }

    private boolean removeTabFor(UserBinder binder) {
        int tabCount = tabLayout.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            UserBinder binderOfTab = (UserBinder) tab.getTag();
            if (binderOfTab != null && binderOfTab.equals(binder)) {
                tabLayout.removeTabAt(i);
                return true;
            }
        }
        return false;
    }

    private void updateTabWidths() {
        HorizontalScrollView horizontalScrollView = tabLayout;
        ViewGroup tabStrip = (ViewGroup) horizontalScrollView.getChildAt(0);
        int tabCount = tabStrip.getChildCount();
        if (tabCount != 0 && getContext()!=null) {
            int tabWidth = getContext().getResources().getDisplayMetrics().widthPixels / tabCount;
            for (int i = 0; i < tabCount; i++) {
                View childAt = tabStrip.getChildAt(i);
                childAt.setMinimumWidth(tabWidth);
            }
        }
        tabLayout.setVisibility(tabLayout.getTabCount() <= 2 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBindersLoaded(List<UserBinder> binders) {
        addTabsFor(binders);
    }

    @Override
    public void onBindersAdded(Collection<UserBinder> bindersAdded) {
        addTabsFor(bindersAdded);
    }

    private void addTabsFor(Collection<UserBinder> binders) {
        if (binders != null && !binders.isEmpty()) {
            for (UserBinder binder : binders) {
                TabLayout.Tab tab = tabLayout.newTab().setTag(binder);
                tab.setText(binder.getName());
                tabLayout.addTab(tab);
            }
            updateTabWidths();
        }
    }

    @Override
    public void onBindersRemoved(Collection<UserBinder> bindersRemoved) {
        if (bindersRemoved != null) {
            for (UserBinder binder : bindersRemoved) {
                removeTabFor(binder);
                adapter.removeFeedsOfGroup(binder);
            }
            adapter.notifyDataSetChanged();
            updateTabWidths();
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        UserBinder binder = (UserBinder) tab.getTag();
        if (binder != null) {
            adapter.setFilter(binder.getBoardId());
        } else {
            adapter.setFilter(null);
        }
    }
}
