package app.mention;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.model.BinderMember;
import app.model.Comment;
import app.model.UserBinder;

import app.config.ColorRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.StyleRes;

import app.meet.SessionManager;
import app.meet.StoredValue;

import app.config.BinderManager;

import app.core.AppContext;

import java.util.ArrayList;
import java.util.List;

import span.ClickedSpan;
import app.util.BinderUtil;
import app.util.DateTimeUtils;
import app.util.HighlightStyle;
import util.MessageFormatter;
import app.util.UserNameUtil;

import color.ColorUtils2;

public class MentionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<MentionItem> items = new ArrayList<>(0);
    private final OnMentionClickListener listener;
    private final long lastReadTimestamp;
    private boolean hasMore;
    /** The row last long-pressed: the one its context menu's Dismiss takes off. */
    MentionItem longPressed;

    public MentionsAdapter(OnMentionClickListener listener) {
        this.listener = listener;
        StoredValue lastVal = SessionManager.getInstance().getStoredValue("Mention_List_Last_Timestamp");
        lastReadTimestamp = lastVal == null ? 0L : Long.valueOf(lastVal.getValue());
    }

    public void appendItems(List<MentionItem> results, boolean hasMore) {
        this.hasMore = hasMore;
        if (items.size() > 1) {
            int index = items.size() - 1;
            MentionItem item = items.get(index);
            // An item without text is the loading item
            if (TextUtils.isEmpty(item.getText())) {
                items.remove(item);
            }
        }
        if (results != null) {
            items.addAll(results);
            if (hasMore) {
                items.add(new MentionItem());
            }
        }
        notifyDataSetChanged();
    }

    public MentionItem getItem(int position) {
        if (items.size() > position) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MentionViewHolder) {
            MentionItem item = items.get(position);
            if (item == null) {
                return;
            }
            final UserBinder object = BinderManager.getInstance().getBinderCache().findBinder(item.getText());
            long timestamp = item.getTimestamp();
            boolean unread = timestamp > lastReadTimestamp;
            MentionViewHolder vh = (MentionViewHolder) holder;
            vh.container.setVisibility(unread ? View.VISIBLE : View.GONE);
            BinderMember user = item.getUser();
            if (user != null) {
                CoverViewHelper.loadItemCover(vh.avatar, user, false);
            }
            String receiveChannelTitle = BinderUtil.getBinderDisplayTitle(object);
            if (TextUtils.isEmpty(receiveChannelTitle)) {
                receiveChannelTitle = item.getSenderName();
            }
            vh.titleView.setText(AppContext.formatString(StringRes.mentioned_in_format, receiveChannelTitle));
            String senderName = UserNameUtil.getPreferredName(user);
            vh.subtitleView.setText(senderName);

            vh.messageView.setMaxLines( 4);
            vh.messageView.setEllipsize(TextUtils.TruncateAt.END);
            vh.messageView.setNeedHighLightMentionMe(true);
            vh.messageView.setHighlightType(HighlightStyle.BOLD);
            vh.messageView.setTextColor(ColorUtils2.getColor(vh.messageView, ColorRes.message_text_color));
            vh.messageView.setLineHeight(24);
            vh.messageView.setFirstBaselineToTopHeight(11);
            vh.messageView.setLastBaselineToBottomHeight(7);
            vh.messageView.setTextAppearance(StyleRes.mention_message_text);
            vh.messageView.setLinkClickable(true);
            vh.messageView.setImgClickable(true);
            vh.messageView.setRootViewClickEnabled(false);
            vh.messageView.setMaxWidth((int) ActivityNavigator.getScreenSize(vh.messageView.getContext()).width - ActivityNavigator.dpToPx(vh.messageView.getContext(), 96.0F));
            vh.messageView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public void onViewClick(View v) {

                }

                @Override
                public boolean onViewLongClick(View v) {
                    return false;
                }

                @Override
                public void onSpanClick(ClickedSpan span) {

                }

                @Override
                public void onViewAction(View v) {

                }

                @Override
                public void onImageClick(ImageView imageView) {
                    ActivityNavigator.openImage(imageView.getContext(), imageView);
                }
            });
            Comment chat = item.getMessage();
            if (chat != null) {
                String htmlText = MessageFormatter.format(chat);
                vh.messageView.setText(htmlText);
            }
            String timeText = DateTimeUtils.formatDateTimeOptions(timestamp, false);
            vh.timeView.setText(timeText);
            holder.itemView.setLongClickable(true);
            holder.itemView.setOnLongClickListener(v -> {
                longPressed = item;
                return false;
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMentionClick(item);
                    }
                }
            });
        } else {
            LoadingViewHolder vh = (LoadingViewHolder) holder;
            vh.progressBar.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.load_more_item, parent, false);
            return new LoadingViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.mention_item, parent, false);
            return new MentionViewHolder(view);
        }
    }

    public void replaceItems(List<MentionItem> results, boolean hasMore) {
        items.clear();
        items.addAll(results);
        this.hasMore = hasMore;
        if (hasMore) {
            items.add(new MentionItem());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        MentionItem item = items.get(position);
        if (TextUtils.isEmpty(item.getText())) {
            return 1;
        } else {
            return 0;
        }
    }

    public List<MentionItem> getItems() {
        return items;
    }

    public void clear() {
        items.clear();
    }

    public void removeItem(MentionItem item) {
        items.remove(item);
    }

    public static class MentionViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView subtitleView;
        TextView timeView;
        MXCoverView avatar;
        FlexibleRichTextView messageView;
        TextView titleView;


        public MentionViewHolder(View view) {
            super(view);
            container = view.findViewById(IdRes.unread_dot);
            subtitleView = view.findViewById(IdRes.sender_name);
            timeView = view.findViewById(IdRes.time_text);
            avatar = view.findViewById(IdRes.avatar);
            messageView = view.findViewById(IdRes.message_text);
            titleView = view.findViewById(IdRes.title_text);
        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(IdRes.load_more_progress);
        }
    }

    public interface OnMentionClickListener {
        void onMentionClick(MentionItem item);
    }
}
