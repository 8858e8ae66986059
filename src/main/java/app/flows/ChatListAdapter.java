/*
 * Shows one flat list built from two sections, plus one trailing loading row. The first section
 * holds chats sorted by latest activity, the second holds chats found by member, and each starts
 * with a blank placeholder binder that renders as a section header. setChats rebuilds both
 * sections and refreshes. getItemViewType maps a position to header, chat, member or loading type
 * by checking the loading slot first, then the primary section, then the offset into the secondary
 * one. Chat rows highlight the filter text in the title, member rows list matching member names
 * first, and tapping either opens the binder. setFilterText only stores the text, so it takes
 * effect at the next bind.
 */
package app.flows;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.widget.TextHighlighter;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import color.ColorUtils2;
import app.config.ColorRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.core.AppContext;
import app.core.FeedManager;
import app.model.BinderMember;
import app.model.Feed;
import app.model.UserBinder;
import app.util.BinderUtil;
import app.util.DateTimeUtils;
import app.util.UserNameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Told of the feeds of the user's conversations as they are read, changed and removed. */
    public interface ItemListener extends FeedManager.FeedListener {
        /**
         * These three methods receive whatever the FeedListener callbacks below forward to them.
         */
        void onItemsAdded(List<Feed> feeds);

        void onItemsUpdated(List<Feed> feeds);

        void onItemsRemoved(List<Feed> feeds);

        /**
         * The default methods forward each FeedManager.FeedListener event to its onItems
         * counterpart, so an implementer writes only the onItems methods.
         */
        @Override
        default void onFeedsAdded(List<Feed> feeds) {
            onItemsAdded(feeds);
        }

        @Override
        default void onFeedsUpdated(List<Feed> feeds) {
            onItemsUpdated(feeds);
        }

        @Override
        default void onFeedsRemoved(List<Feed> feeds) {
            onItemsRemoved(feeds);
        }
    }

    private Context context;
    private TextHighlighter highlighter;
    /**
     * Never read or written after initialization.
     */
    private boolean hasData = false;
    private boolean showLoading;

    private List<UserBinder> primaryChats = new ArrayList<>();
    private List<UserBinder> secondaryChats = new ArrayList<>();
    /**
     * Starts empty. It is used both for title highlighting and for member matching.
     */
    private String filterText = "";

    private final Comparator<UserBinder> chatOrder =
            (UserBinder item1, UserBinder item2) -> compareByTime(item1, item2);

    public ChatListAdapter(Context context) {
        this.context = context;
        highlighter = new TextHighlighter();
        highlighter.setStyle(0).setColor(ColorUtils2.getColor(context, ColorRes.highlight_color, 0));
    }

    // --- Helper methods ---

    private long lastActivityTime(UserBinder binder) {
        // A Meet uses its start time once started and its creation time before that. Any other
        // binder uses its last feed timestamp, falling back to its board's getOriginalSessionKey
        // when that timestamp is zero or negative.
        if (binder.isMeet()) {
            return binder.isMeetStarted() ? binder.getMeetStartTime() : binder.getCreatedTime();
        }
        long timeMs = binder.getLastFeedTimestamp();
        if (timeMs <= 0) {
            timeMs = binder.getBoard().getOriginalSessionKey();
        }
        return timeMs;
    }

    /**
     * Orders newest first. Example: times 100 and 200 return 1, so the binder with time 100 sorts
     * after the one with time 200.
     */
    private int compareByTime(UserBinder item1, UserBinder item2) {
        long t1 = lastActivityTime(item1);
        long t2 = lastActivityTime(item2);
        if (t1 < t2) {
            return 1;
        } else if (t1 > t2) {
            return -1;
        }
        return 0;
    }

    /**
     * Every chat is flagged with setSorting(true) for the length of the sort and cleared
     * afterwards. setChats calls this before inserting the header placeholder, so the placeholder
     * is never sorted.
     */
    public void sortPrimaryChats() {
        for (UserBinder chat : primaryChats) {
            chat.setSorting(true);
        }
        Collections.sort(primaryChats, chatOrder);

        for (UserBinder chat : primaryChats) {
            chat.setSorting(false);
        }
    }

    private boolean matchesFilter(BinderMember member, String searchText) {
        // Match against display name
        String displayName = UserNameUtil.getMemberDisplayName(member);
        // An empty searchText matches every name here, assuming the display name is non-null. With
        // an empty filter, every member therefore counts as matching.
        if (displayName.toLowerCase().contains(searchText.toLowerCase())) {
            return true;
        }

        if (!TextUtils.isEmpty(searchText)) {
            // Spaces are stripped only for the later fields. Example: "555 12" still matches a
            // phone number containing "55512".
            searchText = searchText.replaceAll(" ", "");
        }

        // Match against email
        String email = member.getEmail();
        if (!TextUtils.isEmpty(email) && email.toLowerCase().contains(searchText.toLowerCase())) {
            return true;
        }

        String displayEmail = member.getDisplayEmail();
        if (!TextUtils.isEmpty(displayEmail) && displayEmail.toLowerCase().contains(searchText.toLowerCase())) {
            return true;
        }

        // Match against phone number
        String phone = member.getPhoneNumber();
        // Phone values are not lowercased, so only the search text's case is folded.
        if (!TextUtils.isEmpty(phone) && phone.contains(searchText.toLowerCase())) {
            return true;
        }

        String displayPhone = member.getDisplayPhoneNumber();
        if (!TextUtils.isEmpty(displayPhone) && displayPhone.contains(searchText.toLowerCase())) {
            return true;
        }

        // Match against user ID
        String userId = member.getUniqueId();
        if (!TextUtils.isEmpty(userId) && userId.toLowerCase().contains(searchText.toLowerCase())) {
            return true;
        }

        String displayId = member.getDisplayId();
        if (!TextUtils.isEmpty(displayId) && displayId.toLowerCase().contains(searchText.toLowerCase())) {
            return true;
        }

        return false;
    }

    // --- Adapter overrides ---

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 0, 1 and 2 come from getItemViewType. Any other value gets a loading row.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.item_section_header, parent, false);
            return new SectionHeaderHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.item_chat, parent, false);
            return new ChatItemHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.item_chat, parent, false);
            return new MemberItemHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.item_loading, parent, false);
            return new ProgressHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Last item is the loading indicator
        if (position == getItemCount() - 1) {
            return 3;
        }
        // Example: 3 chats and 2 members give primary size 4 and secondary size 3 once headers are
        // added, for 8 items. Position 0 is a header, 1 to 3 are chats, 4 is a header, 5 and 6 are
        // members, and 7 is loading.
        if (primaryChats.size() > 0 && position < primaryChats.size()) {
            if (TextUtils.isEmpty(primaryChats.get(position).getBoardId())) {
                return 0;
            }
            return 1;
        } else {
            int secondaryIndex = position - primaryChats.size();
            // A placeholder binder has an empty board id, which is how headers are told apart from
            // real chats.
            if (TextUtils.isEmpty(secondaryChats.get(secondaryIndex).getBoardId())) {
                return 0;
            }
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SectionHeaderHolder) {
            // A header inside the primary range is the chats header. Any other header is the
            // members header.
            if (primaryChats.size() > 0 && position < primaryChats.size()) {
                ((SectionHeaderHolder) holder).headerText.setText(StringRes.chats_header);
            } else {
                ((SectionHeaderHolder) holder).headerText.setText(StringRes.members_header);
            }
        } else if (holder instanceof ProgressHolder) {
            ((ProgressHolder) holder).progressBar.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        } else if (holder instanceof ChatItemHolder) {
            bindChatItem((ChatItemHolder) holder, primaryChats.get(position), position);
        } else if (holder instanceof MemberItemHolder) {
            int secondaryIndex = position - primaryChats.size();
            bindMemberItem((MemberItemHolder) holder, secondaryChats.get(secondaryIndex), position);
        }
    }

    @Override
    public int getItemCount() {
        // +1 for the loading indicator at the end
        return primaryChats.size() + secondaryChats.size() + 1;
    }

    // --- Bind methods ---

    private void bindChatItem(ChatItemHolder holder, final UserBinder binder, int position) {
        // getBoardInfo is called before any of the binder's fields are read.
        binder.getBoardInfo();

        // Apply highlight to title
        highlighter.highlight(
                BinderUtil.getBinderDisplayTitle(binder), filterText).applyTo(holder.titleView);

        // Subtitle shows last activity time
        holder.subtitleView.setText(AppContext.formatString(StringRes.last_activity_time,
                DateTimeUtils.formatDateTimeOptions(lastActivityTime(binder), false)));

        // Unread count badge
        holder.unreadBadge.setUnreadCount(binder.getFeedUnreadCount());

        // Member count overflow and cover
        bindChatBadges(holder, binder);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenChat openChat = new OpenChat(context, null);
                openChat.openBinder(binder);
            }
        });
    }

    private void bindChatBadges(ChatItemHolder holder, UserBinder binder) {
        int totalMembers = binder.getTotalMembers();

        // Example: 5 members show the more_members text with 2. Three or fewer hides the overflow
        // count.
        if (totalMembers > 3) {
            holder.overflowCount.setText(AppContext.formatString(StringRes.more_members, (totalMembers - 3)));
            holder.overflowCount.setVisibility(View.VISIBLE);
        } else {
            holder.overflowCount.setVisibility(View.GONE);
        }

        holder.cover.setVisibility(View.VISIBLE);
        // A binder without a cover goes through loadBinderCover. One with a cover uses the simple
        // loader.
        if (!binder.hasCover()) {
            CoverViewHelper.loadBinderCover(holder.cover, binder, false);
        } else {
            CoverViewHelper.loadBinderCoverSimple(holder.cover, binder);
        }
    }

    private void bindMemberItem(MemberItemHolder holder, final UserBinder binder, int position) {
        binder.getBoardInfo();
        holder.titleView.setText(BinderUtil.getBinderDisplayTitle(binder));

        // The removals below act on the list that getMembers returned.
        List<BinderMember> members = binder.getBoard().getMembers();
        String highlightText = "";

        // Names of matching members come first; matching members are removed from the list
        Iterator<BinderMember> iter = members.iterator();
        while (iter.hasNext()) {
            BinderMember member = iter.next();
            if (matchesFilter(member, filterText)) {
                highlightText += UserNameUtil.getMemberDisplayName(member) + ", ";
                iter.remove();
            }
        }

        // Build non-matching member names
        iter = members.iterator();
        while (iter.hasNext()) {
            BinderMember member = iter.next();
            highlightText += UserNameUtil.getMemberDisplayName(member) + ", ";
        }

        if (!TextUtils.isEmpty(highlightText)) {
            // Cuts the trailing ", ". Example: A matching with B and C not matching gives "A, B,
            // C".
            highlightText = highlightText.substring(0, highlightText.length() - 2);
            // The members view is set visible only here. The empty branch only clears the text.
            holder.membersView.setVisibility(View.VISIBLE);

            highlighter.highlightMatches(highlightText, filterText, true).applyTo(holder.membersView);
        } else {
            holder.membersView.setText("");
        }

        holder.unreadBadge.setUnreadCount(binder.getFeedUnreadCount());

        bindMemberBadges(holder, binder);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenChat openChat = new OpenChat(context, null);
                openChat.openBinder(binder);
            }
        });
    }

    private void bindMemberBadges(MemberItemHolder holder, UserBinder binder) {
        int totalMembers = binder.getTotalMembers();

        if (totalMembers > 3) {
            holder.overflowCount.setText(AppContext.formatString(StringRes.more_members, (totalMembers - 3)));
            holder.overflowCount.setVisibility(View.VISIBLE);
        } else {
            holder.overflowCount.setVisibility(View.GONE);
        }

        holder.cover.setVisibility(View.VISIBLE);
        if (!binder.hasCover()) {
            CoverViewHelper.loadBinderCover(holder.cover, binder, false);
        } else {
            CoverViewHelper.loadBinderCoverSimple(holder.cover, binder);
        }
    }

    /**
     * Calls no notify method, so rows show the new text only after a later refresh.
     */
    public void setFilterText(String newFilterText) {
        filterText = newFilterText;
    }

    /**
     * Empty inputs add no placeholder, so that section and its header disappear entirely.
     */
    public void setChats(List<UserBinder> chats, List<UserBinder> members) {
        primaryChats.clear();
        primaryChats.addAll(chats);
        sortPrimaryChats();

        // An empty binder at index 0 stands for the section header
        if (primaryChats != null && primaryChats.size() > 0) {
            primaryChats.add(0, new UserBinder());
        }

        secondaryChats.clear();
        secondaryChats.addAll(members);
        if (secondaryChats != null && secondaryChats.size() > 0) {
            secondaryChats.add(0, new UserBinder());
        }

        notifyDataSetChanged();
    }

    /**
     * Refreshes only when turning loading on. Turning it off hides the bar at the next bind of the
     * loading row.
     */
    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
        if (showLoading) {
            notifyDataSetChanged();
        }
    }

    // --- ViewHolders ---

    /** Section header */
    class SectionHeaderHolder extends RecyclerView.ViewHolder {
        private TextView headerText;

        public SectionHeaderHolder(View view) {
            super(view);
            headerText = (TextView) view.findViewById(IdRes.header_text);
        }
    }

    /** Chat item: displays a UserBinder */
    class ChatItemHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ExUnreadBadgeTextView unreadBadge;
        public MXCoverView cover;
        public TextView overflowCount;

        public ChatItemHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(IdRes.title);
            subtitleView = (TextView) view.findViewById(IdRes.subtitle);
            unreadBadge = (ExUnreadBadgeTextView) view.findViewById(IdRes.unread_badge);
            cover = (MXCoverView) view.findViewById(IdRes.cover);
            overflowCount = (TextView) view.findViewById(IdRes.overflow_count);
        }
    }

    /** Member item: displays a user binder with its member names list */
    class MemberItemHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView membersView;
        private ExUnreadBadgeTextView unreadBadge;
        public MXCoverView cover;
        public TextView overflowCount;

        public MemberItemHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(IdRes.title);
            membersView = (TextView) view.findViewById(IdRes.subtitle);
            unreadBadge = (ExUnreadBadgeTextView) view.findViewById(IdRes.unread_badge);
            cover = (MXCoverView) view.findViewById(IdRes.cover);
            overflowCount = (TextView) view.findViewById(IdRes.overflow_count);
        }
    }

    /** Loading indicator item */
    class ProgressHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public ProgressHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(IdRes.progress_bar);
        }
    }
}
