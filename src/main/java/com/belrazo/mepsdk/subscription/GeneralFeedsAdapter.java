package com.belrazo.mepsdk.subscription;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrazo.util.Log;

import app.model.Feed;
import app.model.UserBinder;

import app.config.DimenRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.ColorRes;

import app.meet.ResultCallback;
import app.meet.SessionManager;

import app.links.FeedComparators;

import app.flows.GeneralFeed;

import app.util.BinderUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import color.ColorUtils2;

import com.belrazo.binder.ui.util.AndroidUtils;

import app.core.AppContext;

public class GeneralFeedsAdapter extends RecyclerView.Adapter<GeneralFeedsAdapter.FeedViewHolder> {

    private OnFeedClickListener clickListener;
    private List<GeneralFeed> allFeeds = new ArrayList<>();
    private List<GeneralFeed> feeds;
    private String filterKey;
    private Context context;

    public GeneralFeedsAdapter(Context context, OnFeedClickListener clickListener) {
        this.clickListener = clickListener;
        this.context = context;
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.v7, parent, false);

        return new FeedViewHolder(view);
    }

    void setFilter(String filterKey) {
        this.filterKey = filterKey;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(FeedViewHolder holder, int position) {
        GeneralFeed feed = feeds.get(position);
        holder.bind(feed);
    }

    public void setFeeds(List<GeneralFeed> feeds) {
        allFeeds = feeds;
        Collections.sort(feeds, FeedComparators.byDate());
    }

    public void addFeeds(List<GeneralFeed> feeds) {
        if (feeds != null && !feeds.isEmpty()) {
            allFeeds.addAll(feeds);
            Collections.sort(allFeeds, FeedComparators.byDate());
        }
    }

    public void removeFeedsOfGroup(UserBinder group) {
        Iterator<GeneralFeed> it = allFeeds.iterator();
        while (it.hasNext()) {
            GeneralFeed generalFeed = it.next();
            if (TextUtils.equals(generalFeed.getBoardId(), group.getBoardId())) {
                it.remove();
            }
        }
    }

    public void removeFeeds(List<Feed> removedFeeds) {
        if (removedFeeds != null) {
            for (Feed feed : removedFeeds) {
                Iterator<GeneralFeed> it = allFeeds.iterator();
                while (it.hasNext()) {
                    GeneralFeed generalFeed = it.next();
                    if (TextUtils.equals(feed.getBoardId(), generalFeed.getBoardId()) &&
                            TextUtils.equals(feed.getId(), generalFeed.getId())) {
                        it.remove();
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    public void updateFeeds(List<GeneralFeed> feedsUpdated) {
        List<GeneralFeed> feedsAdded = null;
        for (GeneralFeed feed : feedsUpdated) {
            boolean found = false;
            for (GeneralFeed fd : allFeeds) {
                if (feed.isSameAs(fd)) {
                    found = true;
                    fd.updateFrom(feed);
                    break;
                }
            }
            if (!found) {
                if (feedsAdded == null) {
                    feedsAdded = new ArrayList<>();
                }
                feedsAdded.add(feed);
            }
        }
        if (feedsAdded != null && !feedsAdded.isEmpty()) {
            addFeeds(feedsAdded);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (TextUtils.isEmpty(filterKey)) {
            feeds = allFeeds;
        } else if (allFeeds != null) {
            feeds = new ArrayList<>();
            for (GeneralFeed feed : allFeeds) {
                if (TextUtils.equals(feed.getBoardId(), filterKey)) {
                    feeds.add(feed);
                }
            }
        }
        return feeds != null ? feeds.size() : 0;
    }

    public interface OnFeedClickListener {
        void onFeedClicked(GeneralFeed feed);
    }

    class FeedViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView iconView;
        private TextView titleView;
        private TextView summaryView;
        private final int topMargin = context.getResources().getDimensionPixelSize(DimenRes.k0);

        public FeedViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(IdRes.uD);
            iconView = itemView.findViewById(IdRes.cg);
            nameView = itemView.findViewById(IdRes.gF);
            summaryView = itemView.findViewById(IdRes.KB);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GeneralFeed feed = (GeneralFeed) view.getTag();
                    if (clickListener != null) {
                        clickListener.onFeedClicked(feed);
                    }
                }
            });
        }

        private void loadIcon(GeneralFeed feed, String resId) {
            if (GeneralFeed.isBoardResource(feed) && !TextUtils.isEmpty(feed.getBoardId())) {
                Log.d("GeneralFeedsAdapter", "loadIcon: board resource");
                BinderUtil.downloadResource(feed.getBoardId(), resId, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        FeedViewHolder.this.showIcon(result);
                    }

                    @Override
                    public void onError3(int errorCode, String errorMsg) {
                        // ignore
                    }
                });
            } else if (GeneralFeed.isGroupResource(feed)) {
                Log.d("GeneralFeedsAdapter", "loadIcon: group resource");
                SessionManager.getInstance().loadGroupIcon(resId, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        FeedViewHolder.this.showIcon(result);
                    }

                    @Override
                    public void onError3(int errorCode, String errorMsg) {
                        // ignore
                    }
                });
            }
        }

        private void applyMargins(int position) {
            ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, topMargin);
            params.leftMargin = context.getResources().getDimensionPixelSize(DimenRes.l0);
            params.rightMargin = context.getResources().getDimensionPixelSize(DimenRes.l0);
            if (position == 0) {
                params.topMargin = context.getResources().getDimensionPixelSize(DimenRes.l0);
            }
            itemView.setLayoutParams(params);
        }

        // The resource id is the last path segment of the icon URL, without its query string.
        private void loadIconForFeed(GeneralFeed feed) {
            String iconViewUrl = feed.getIconUrl();
            if (!TextUtils.isEmpty(iconViewUrl)) {
                int slashIndex = iconViewUrl.lastIndexOf("/");
                int resIdStartIndex = slashIndex + 1;
                int questionMarkIndex = iconViewUrl.indexOf("?", resIdStartIndex);
                if (slashIndex >= 0 && slashIndex < iconViewUrl.length()) {
                    if (questionMarkIndex != -1) {
                        String resId = iconViewUrl.substring(resIdStartIndex, questionMarkIndex);
                        loadIcon(feed, resId);
                    } else {
                        String resId = iconViewUrl.substring(resIdStartIndex);
                        loadIcon(feed, resId);
                    }
                }
            }
        }

        private void showIcon(String iconViewUrl) {
            Glide.with(AppContext.getContext()).load(iconViewUrl)
                    .placeholder(ResourceIds.H0)
                    .error(ResourceIds.H0)
                    .into(iconView);
        }

        public void bind(GeneralFeed feed) {
            itemView.setTag(feed);
            iconView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), ResourceIds.H0, null));
            loadIconForFeed(feed);

            nameView.setText(feed.getName());

            if (!TextUtils.isEmpty(feed.getSummary())) {
                summaryView.setText(Html.fromHtml(feed.getSummary()).toString());
            } else if (!TextUtils.isEmpty(feed.getDescription())) {
                summaryView.setText(Html.fromHtml(feed.getDescription()).toString());
            } else {
                summaryView.setText("");
            }

            Drawable[] compoundDrawables = nameView.getCompoundDrawables();
            if (compoundDrawables != null && compoundDrawables.length > 0) {
                AndroidUtils.tintDrawable(compoundDrawables[0], ColorUtils2.resolveColor(nameView, ColorRes.m));
            }

            titleView.setVisibility(TextUtils.isEmpty(feed.getTitle()) ? View.GONE : View.VISIBLE);

            titleView.setText(feed.getTitle());

            applyMargins(getAdapterPosition());
        }

    }
}
