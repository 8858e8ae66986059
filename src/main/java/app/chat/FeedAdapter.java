/*
 * Lists a binder's feed in a RecyclerView: one header row for the binder itself, then one row per
 * feed entry. Adapter position 0 is always the header and position p shows items.get(p - 1), so
 * getItemCount, getItemViewType and onBindViewHolder all shift by one. getItemViewType sorts each
 * entry into a post row or a system row by its type code, and onCreateViewHolder inflates the
 * matching layout. The header reads the binder, count, type colour and uid given through setters,
 * and its count controls open a file list page. Long presses on post rows record the position that
 * getSelectedItem later reads.
 */
package app.chat;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView;

import app.bbcode.BBCode;
import app.config.ColorRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;
import app.core.AppContext;
import app.meet.SessionManager;
import app.model.BinderMember;
import app.model.Comment;
import app.model.Contact;
import app.model.Feed;
import app.model.UserBinder;
import parcel.ParcelUtils;
import color.ColorUtils2;
import app.util.BinderUtil;
import app.util.ChatCodeUtil;
import app.util.CommentUtil;
import app.util.DateFormatUtils;
import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Shown in the header and copied into the bundle when the file list opens; while it is null,
     * bindHeader leaves the header untouched.
     */
    private UserBinder binder;
    /**
     * Parsed with Color.parseColor for the header badge, for example "#FF0000".
     */
    private String typeColor;
    /**
     * Zero-padded by bindHeader into the last group of a contact id string.
     */
    private long uid;
    private List<Feed> items = new ArrayList<>();
    /**
     * Above zero, the header shows its label, its action icon and this number; otherwise all three
     * are hidden.
     */
    private int count;
    /**
     * Gets the feed when a post row's status line is tapped; while null, those taps do nothing.
     */
    private ItemActionListener listener;
    /**
     * Adapter position of the last long-pressed post row, counting the header, which is why
     * getSelectedItem subtracts one.
     */
    private int selectedPosition;

    /**
     * Callback for status-line taps on post rows, installed through setListener.
     */
    interface ItemActionListener {
        public void onItemAction(Feed feed);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 0 or 2 falls through to the system layout.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_feed_post, parent, false);
            return new PostViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_feed_header, parent, false);
            return new HeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_feed_system, parent, false);
            return new SystemViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder);
        } else if (holder instanceof PostViewHolder) {
            // Shifted by one for the header: position 1 binds items.get(0).
            final Feed feed = items.get(position - 1);
            BinderMember member = feed.getActor2();
            PostViewHolder vh = (PostViewHolder) holder;
            CoverViewHelper.loadItemCover(vh.cover, member, false);
            vh.nameAndTime.setNameAndTime(ChatCodeUtil.getActorName(feed), DateTimeUtils.formatTodayOrDateTime(feed.getTimestamp()));
            // Type code 200 shows a status line and hides the content, 102 shows the comment text,
            // and any other code shows empty content. Each branch sets both views' visibility
            // because a recycled post holder may still carry another branch's state.
            if (feed.getType() == 200) {
                vh.content.setVisibility(View.GONE);
                vh.status.setTextColor(ColorUtils2.getColor(vh.status, ColorRes.status_text_color));
                String status = ChatCodeUtil.getStatusText(feed);
                if (vh.status != null) {
                    vh.status.setText(status);
                }
                vh.status.setVisibility(View.VISIBLE);
                // A new listener on each bind captures this row's feed, so a recycled holder never
                // reports an earlier entry.
                vh.status.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemAction(feed);
                        }
                    }
                });
            } else if (feed.getType() == 102) {
                vh.status.setVisibility(View.GONE);
                vh.content.setVisibility(View.VISIBLE);
                Comment comment = feed.getBoardComment();
                String text = CommentUtil.getText(comment);
                // Edited comments get a fixed marker appended to their text before it reaches the
                // rich text view.
                if (comment.isModified()) {
                    vh.content.setText(text + "~!@#_EDIT_TAG_~!@#");
                } else {
                    vh.content.setText(text);
                }
            } else {
                vh.status.setVisibility(View.GONE);
                vh.content.setVisibility(View.VISIBLE);
                vh.content.setText("");
            }
        } else if (holder instanceof SystemViewHolder) {
            Feed feed = items.get(position - 1);
            SystemViewHolder vh = (SystemViewHolder) holder;
            vh.iconView.setImageResource(ResourceIds.ic_system_event);
            // Only codes 104 and 250 map to this holder in getItemViewType, and each picks its own
            // formatted message built from the member's name.
            if (feed.getType() == 104) {
                vh.titleView.setText(AppContext.getFormattedString(StringRes.user_joined_message, ChatCodeUtil.getMemberName(feed)));
            } else if (feed.getType() == 250) {
                vh.titleView.setText(AppContext.getFormattedString(StringRes.user_left_message, ChatCodeUtil.getMemberName(feed)));
            }
            vh.timeView.setText(DateFormatUtils.formatTodayTime(feed.getTimestamp()));
        }
    }

    @Override
    public void onClick(View v) {
        // Handles taps on the header's count, label and action icon. It copies the binder into a
        // UserBinderVO, wraps it under the key "UserBinderVO", and opens FileListFragment with
        // that bundle through ActivityNavigator using the application context.
        Bundle bundle = new Bundle();
        final UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binder);
        bundle.putParcelable("UserBinderVO", ParcelUtils.wrap(vo));
        ActivityNavigator.startPage(AppContext.getContext(),
                BinderNavigator.getContainerType(8),
                FileListFragment.class.getName(), bundle,
                FileListFragment.TAG);
    }

    @Override
    public int getItemCount() {
        // One more than the feed list because of the header, so an empty feed still shows a single
        // row.
        return items.size() + 1;
    }

    // 2: header row, 1: system message, 0: post
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 2;
        }
        // Codes 104 and 250 become system rows; every other code, 200 and 102 included, is a post.
        if (items.get(position - 1).getType() == 104
                || items.get(position - 1).getType() == 250) {
            return 1;
        }
        return 0;
    }

    public void addItems(List<Feed> feeds) {
        // No notify call is made here or in removeItems and setItems, so the screen changes only
        // when the caller notifies the adapter.
        items.addAll(feeds);
    }

    public void removeItems(List<Feed> feeds) {
        items.removeAll(feeds);
    }

    public void setItems(List<Feed> feeds) {
        // Stores the caller's list itself, not a copy.
        items = feeds;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    private void bindHeader(HeaderViewHolder holder) {
        if (binder != null) {
            holder.titleView.setText(BinderUtil.getBinderDisplayTitle(binder));
            holder.subtitleView.setText(binder.getBoard().getDescription());
            long created = binder.getCreatedTime();
            // Today or tomorrow uses the relative string, and any other day uses the full date
            // string; both receive the same formatted date-time.
            if (!DateTimeUtils.isToday(created) && !DateTimeUtils.isTomorrow(created)) {
                holder.dateView.setText(AppContext.getFormattedString(
                        StringRes.created_date_format,
                        DateFormatUtils.formatDefaultDateTime(created),
                        false,
                        true
                ));
            } else {
                holder.dateView.setText(AppContext.getFormattedString(
                        StringRes.created_relative_format,
                        DateFormatUtils.formatDefaultDateTime(created),
                        false,
                        true
                ));
            }

            long reopen = binder.getDueTime();
            // A due time of 0 means none, which hides both the due text and its icon.
            if (reopen != 0) {
                holder.dueView.setVisibility(View.VISIBLE);
                holder.icon1.setVisibility(View.VISIBLE);
                if (!DateTimeUtils.isToday(reopen) && !DateTimeUtils.isTomorrow(reopen)) {
                    holder.dueView.setText(AppContext.getFormattedString(
                            StringRes.due_date_format,
                            DateFormatUtils.formatDefaultDateTime(reopen),
                            false,
                            true
                    ));

                } else {
                    holder.dueView.setText(AppContext.getFormattedString(
                            StringRes.due_relative_format,
                            DateFormatUtils.formatDefaultDateTime(reopen),
                            false,
                            true
                    ));
                }
            } else {
                holder.dueView.setVisibility(View.GONE);
                holder.icon1.setVisibility(View.GONE);
            }


            // All three views share the adapter's onClick, so tapping any of them opens the file
            // list.
            holder.countView.setOnClickListener(this);
            holder.actionIcon.setOnClickListener(this);
            holder.labelView.setOnClickListener(this);
            // For example, count 3 shows all three views with the text "3", while a count of 0 or
            // less hides them.
            if (count > 0) {
                if (holder.labelView != null) {
                    holder.labelView.setVisibility(View.VISIBLE);
                }
                if (holder.actionIcon != null) {
                    holder.actionIcon.setVisibility(View.VISIBLE);
                }
                if (holder.countView != null) {
                    holder.countView.setVisibility(View.VISIBLE);
                    holder.countView.setText("" + count);
                }
            } else {
                if (holder.labelView != null) {
                    holder.labelView.setVisibility(View.GONE);
                }
                if (holder.actionIcon != null) {
                    holder.actionIcon.setVisibility(View.GONE);
                }
                if (holder.countView != null) {
                    holder.countView.setVisibility(View.GONE);
                }
            }
            holder.typeBadge.setTypeColor(Color.parseColor(typeColor));
            if (binder != null) {
                Contact contact = new Contact();
                contact.setObjectId(SessionManager.getInstance().getObjectId());
                // The uid fills the last group, zero-padded to 12 digits: uid 42 gives
                // "00000000-0000-0000-0000-000000000042". The badge then shows that contact's
                // display name.
                contact.setId(String.format("00000000-0000-0000-0000-%012d", uid));
                holder.typeBadge.setText(contact.getDisplayName());
            }

            // Icons are tinted white only on Android 10 (API 29) and later, and only in dark mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(AppContext.getContext())) {
                holder.icon2.setColorFilter(Color.WHITE);
                holder.icon3.setColorFilter(Color.WHITE);
                holder.icon4.setColorFilter(Color.WHITE);
                holder.icon5.setColorFilter(Color.WHITE);
            }

        }
    }

    public void setCount(int count) {
        this.count = count;
        // Rebinds only the header row, so the new count appears without rebinding the feed rows.
        notifyItemChanged(0);
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }

    public void setTypeColor(String typeColor) {
        this.typeColor = typeColor;
    }

    /**
     * Get the selected item
     */
    public Feed getSelectedItem() {
        // selectedPosition is an adapter position; items start after the header row
        int index = selectedPosition - 1;
        // An out-of-range position gives null; for example, NO_POSITION (-1) from
        // getAdapterPosition becomes index -2.
        if (index >= 0 && items != null && index < items.size()) {
            Feed feed = items.get(index);
            // Only entries with code 102 count as a selection; a long press on any other row
            // yields null.
            if (feed.getType() == 102) {
                return feed;
            }
        }
        return null;
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private TextView dateView;
        private TextView countView;
        private TextView labelView;
        private TextView dueView;
        private MXSRTypeBadgeView typeBadge;
        private ImageView icon1;
        private ImageView icon2;
        private ImageView icon3;
        private ImageView icon4;
        private ImageView icon5;
        private ImageView actionIcon;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(IdRes.header_title);
            subtitleView = itemView.findViewById(IdRes.header_subtitle);
            dateView = itemView.findViewById(IdRes.header_date);
            dueView = itemView.findViewById(IdRes.header_due);
            countView = itemView.findViewById(IdRes.header_count);
            actionIcon = itemView.findViewById(IdRes.action_icon);
            labelView = itemView.findViewById(IdRes.header_label);
            typeBadge = itemView.findViewById(IdRes.type_badge);
            icon1 = itemView.findViewById(IdRes.header_icon1);
            icon2 = itemView.findViewById(IdRes.header_icon2);
            icon3 = itemView.findViewById(IdRes.header_icon3);
            icon4 = itemView.findViewById(IdRes.header_icon4);
            icon5 = itemView.findViewById(IdRes.action_icon);
        }
    }

    class PostViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView cover;
        private NameAndTimeTextView nameAndTime;
        private FlexibleRichTextView content;
        private TextView status;

        public PostViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(IdRes.cover);
            // Long presses are turned off on the cover and on the name line, while the row and the
            // content view record the selection.
            cover.setLongClickable(false);

            nameAndTime = itemView.findViewById(IdRes.name_and_time);
            nameAndTime.setLongClickable(false);

            content = itemView.findViewById(IdRes.content);
            content.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public boolean onViewLongClick(View view) {
                    // Records the row's adapter position in the same way as the row's own
                    // long-press listener below.
                    outerAdapter().selectedPosition = getAdapterPosition();
                    return false;
                }

                @Override
                public void onViewClick(View view) {

                }

                @Override
                public void onBBCodeClick(BBCode bbCode) {

                }

                @Override
                public void onContentClick(View view) {

                }

                @Override
                public void onImageClick(ImageView imageView) {

                }
            });

            status = itemView.findViewById(IdRes.status);
            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning false leaves the long press unconsumed, so it is not marked as
                    // handled here.
                    outerAdapter().selectedPosition = getAdapterPosition();
                    return false;
                }
            });
        }

        /**
         * Gives the anonymous listeners a handle on the enclosing adapter so they can write
         * selectedPosition.
         */
        final FeedAdapter outerAdapter() {
            return FeedAdapter.this;
        }
    }

    class SystemViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView timeView;

        public SystemViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(IdRes.system_icon);
            titleView = itemView.findViewById(IdRes.item_title);
            timeView = itemView.findViewById(IdRes.item_time);
        }
    }
}
