package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.participant.SectionViewHolder;
import com.belrazo.binder.ui.meet.participant.SectionedListAdapter;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import app.core.AppContext;
import app.meet.RemoteApi.Member;
import app.model.BinderMember;
import app.model.Room;
import app.config.ColorRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;
import color.ColorUtils2;
import app.util.AvatarUtil;
import app.util.DateTimeUtils;
import app.util.UserNameUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Always holds two sections, even when they are empty. Index 0 holds members with joinTime > 0,
 * and index 1 holds everyone else.
 */
public class ChatFeedsAdapter extends SectionedListAdapter {
    private List<Member> feedItems;
    private List<Section> sections;
    private Room binder;

    public ChatFeedsAdapter(Context context) {
        super(context);
        sections = new ArrayList<>();
    }

    /**
     * Each rebuild re-splits every member, so a joinTime change moves that member between the
     * sections.
     */
    private void buildSections() {
        sections.clear();
        List<Member> liveViewers = new ArrayList<>();
        List<Member> participants = new ArrayList<>();
        if (feedItems != null && feedItems.size() > 0) {
            for (Member item : feedItems) {
                if (item.joinTime > 0) {
                    liveViewers.add(item);
                } else {
                    participants.add(item);
                }
            }
        }

        Section liveViewersSection = new Section(AppContext.getString(StringRes.joined_members_title), liveViewers);
        Section participantsSection = new Section(AppContext.getString(StringRes.other_members_title), participants);
        sections.add(liveViewersSection);
        sections.add(participantsSection);
    }

    @Override
    public int getChildLayoutId(int groupPosition) {
        return LayoutRes.item_feed_member;
    }

    @Override
    public int getSectionHeaderLayoutId(int groupPosition) {
        return LayoutRes.item_feed_member_section;
    }

    @Override
    public void onBindChildViewHolder(SectionViewHolder holder, int groupPosition, int childPosition) {
        Section section = sections.get(groupPosition);
        Member item = section.getFeeds().get(childPosition);
        BinderMember binderMember = item.user;

        //Avatar
        MXAvatarImageView avatarImage = (MXAvatarImageView) holder.findView(IdRes.member_avatar);
        avatarImage.setAvatar(AvatarUtil.getAvatarPath(binderMember), UserNameUtil.getInitials(binderMember));

        //Name
        TextView nameText = (TextView) holder.findView(IdRes.member_name);
        nameText.setText(UserNameUtil.getDisplayNameForUser(binderMember, binder));

        //Join time
        int itemType = getChildItemViewType(groupPosition, childPosition);
        TextView joinedtimeText = (TextView) holder.findView(IdRes.member_join_time);
        if (itemType == 1) {
            joinedtimeText.setVisibility(View.VISIBLE);
            if (item.active) {
                joinedtimeText.setText(DateTimeUtils.formatTime(item.joinTime, false));
            } else {
                joinedtimeText.setText(DateTimeUtils.formatElapsed(System.currentTimeMillis(), item.joinTime));
            }

        } else {
            joinedtimeText.setVisibility(View.GONE);
        }

    }

    /**
     * The types follow the section index: 1 for section 0, 2 for section 1.
     */
    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return 1;
        } else if (groupPosition == 1) {
            return 2;
        } else
            return super.getChildItemViewType(groupPosition, childPosition);
    }

    @Override
    public int getSectionFooterLayoutId(int groupPosition) {
        return 0;
    }

    @Override
    public boolean hasFooterInSection(int groupPosition) {
        return false;
    }

    /**
     * An empty section gets no header.
     */
    @Override
    public boolean hasHeaderInSection(int groupPosition) {
        return sections.get(groupPosition).getFeeds().size() != 0;
    }

    @Override
    public int getSectionCount() {
        return sections.size();
    }

    @Override
    public int getChildCountForSection(int groupPosition) {
        Section section = sections.get(groupPosition);
        List<Member> feeds = section.getFeeds();
        return feeds == null ? 0 : feeds.size();
    }

    @Override
    public void onBindSectionFooterViewHolder(SectionViewHolder holder, int groupPosition) {

    }

    @Override
    public void onBindSectionHeaderViewHolder(SectionViewHolder holder, int groupPosition) {
        Section section = sections.get(groupPosition);
        ImageView headerArrowImage = (ImageView) holder.findView(IdRes.section_arrow);


        TextView titleText = (TextView) holder.findView(IdRes.section_title);
        if (titleText != null) {
            titleText.setText(section.getTitle());
        }

        if (headerArrowImage != null) {
            headerArrowImage.setImageResource(ResourceIds.ic_section_arrow);
            int tintColor = ColorUtils2.getColor(headerArrowImage, groupPosition == 0 ? ColorRes.joined_tint : ColorRes.default_tint);

            // The multiplier zeroes the RGB channels and the add value supplies them, so the arrow
            // draws in solid tint colour with its own alpha.
            headerArrowImage.setColorFilter(new LightingColorFilter(0xFF000000, tintColor));
        }
    }

    /**
     * Matches the member by user id. An equal joinTime returns without a rebuild. An unknown
     * member is not added, but the sections are still rebuilt and redrawn.
     */
    public void updateFeedItem(Member feedItem) {
        if (feedItems != null && feedItems.size() > 0) {
            for (Member item : feedItems) {
                if (item.user.getId().equals(feedItem.user.getId())) {//update
                    if (item.joinTime == feedItem.joinTime) {
                        return;
                    }
                    item.joinTime = feedItem.joinTime;
                    break;
                }
            }
        }

        buildSections();
        notifyDataChanged();
    }

    /**
     * Does not notify the adapter, so the caller must call notifyDataChanged.
     */
    public void setFeedItems(List<Member> items) {
        this.feedItems = items;
        buildSections();
    }

    public void setBinder(Room binder) {
        this.binder = binder;
    }

    static class Section {
        private String title;
        private List<Member> feeds;

        public Section(String title, List<Member> feeds) {
            this.title = title;
            this.feeds = feeds;
        }

        public List<Member> getFeeds() {
            return feeds;
        }

        public String getTitle() {
            return title;
        }
    }
}
