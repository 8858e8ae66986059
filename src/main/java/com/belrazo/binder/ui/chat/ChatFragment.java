package com.belrazo.binder.ui.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.BinderFeedVO;

import app.meet.RemoteApi;
import app.model.Feed;
import base.BaseFragment;
import parcel.ParcelUtils;
import app.config.IdRes;
import app.config.LayoutRes;

import java.util.List;

/**
 * Lists the members tied to a feed, fed by ChatPresenterImpl2 through ChatView2.
 */
public class ChatFragment extends BaseFragment implements ChatView2, View.OnClickListener {
    private ChatFeedsAdapter feedsAdapter;
    private ChatPresenter presenter;
    private RecyclerView recyclerView;
    private Feed feed;

    /**
     * The adapter rebuilds its sections in setFeedItems, and the notify afterwards redraws them.
     */
    @Override
    public void showFeeds(List<RemoteApi.Member> feedItems) {
        if (feedsAdapter != null) {
            feedsAdapter.setFeedItems(feedItems);
            feedsAdapter.notifyDataChanged();
        }
    }

    @Override
    public void onFeedItemChanged(RemoteApi.Member feedItem) {
        if (feedsAdapter != null) {
            feedsAdapter.updateFeedItem(feedItem);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });
        // setBinder must run before attachView, which builds the loader from the binder.
        // attachView must run before loadFeedItems, which does nothing without that loader.
        presenter = new ChatPresenterImpl2();
        // rootView is set in onCreateView, which runs before this method.
        recyclerView = (RecyclerView) rootView.findViewById(IdRes.member_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        feedsAdapter = new ChatFeedsAdapter(getHostActivity());
        recyclerView.setAdapter(feedsAdapter);
        Bundle args = getArguments();
        // The arguments must carry the parceled BinderFeedVO. Without a feed, the presenter is
        // never attached and the list stays empty.
        BinderFeedVO feedVO = (BinderFeedVO) ParcelUtils.unwrap(args.getParcelable("BinderFeedVO"));
        if (feedVO != null) {
            feed = feedVO.toBinderFeed();
            if (feed != null) {
                feedsAdapter.setBinder(feed.getMeetingSettings());
                presenter.setBinder(feed.getMeetingSettings());
                presenter.attachView(this);
                presenter.loadFeedItems(feed);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
            presenter.disconnect();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_feed_members, container, false);
        return rootView;
    }

}
