/*
 * Feeds a RecyclerView with contact rows for users and teams, up to two action footers and one
 * trailing load-more row. Callers fill the base list with setItems or addItems and extra results
 * with setSearchResults; refreshData merges them into displayItems, appends footers, tells the
 * bind listener and redraws, while most setters only store a value until the next refresh. Binding
 * picks a row look by view type, and contact rows switch between multi-select checkboxes and a
 * single highlighted item according to selectionMode. Clicks go through ContactActionListener for
 * permission checks and results, and ContactBindListener may restyle each bound contact row.
 */
package app.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import bo.SearchUtils;

import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import app.model.Item;
import app.model.Team;
import app.model.User;

import app.config.FeatureConfig;
import app.config.R;

import app.links.FeatureChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import theme.ThemeColors;

import app.util.UserNameUtil;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "nk.k";

    /**
     * View types returned by getItemViewType and matched in onCreateViewHolder; they are only
     * compared with each other.
     */
    private static final int VIEW_TYPE_CONTACT = 2;
    private static final int VIEW_TYPE_LOAD_MORE = 4;
    private static final int VIEW_TYPE_FOOTER = 8;

    private Context context;
    private ContactBindListener viewListener;
    private ContactActionListener actionListener;
    /**
     * Row drawn with the focus background and arrow outside multi-select; matched with
     * ContactItem.equals, so a different wrapper of the same user or team also matches.
     */
    private ContactItem highlightedItem;
    /**
     * 1 shows checkboxes and toggles selection on click; 0 makes a click move highlightedItem; the
     * initial -1 or any other value still draws the highlight, but clicks leave it unchanged.
     */
    private int selectionMode = -1;
    /**
     * Base contacts from setItems and addItems; never shown directly, refreshData works on a copy.
     */
    private List<ContactItem> items = new ArrayList<>();
    /**
     * What the RecyclerView shows: contacts, then any footers; replaced by a new list on every
     * refreshData.
     */
    private List<ContactItem> displayItems = new ArrayList<>();
    /**
     * Merged into the base list on refresh, filtered by searchText when search is enabled.
     */
    private List<ContactItem> searchResults = new ArrayList<>();
    /**
     * Sentinel rows with no entity, recognised by reference in getItemViewType and
     * onBindViewHolder, so they must be the same instances that refreshData appends.
     */
    ContactItem firstFooter = new ContactItem();
    ContactItem secondFooter = new ContactItem();

    private boolean searchEnabled = false;
    private boolean showFirstFooter = false;
    private boolean showSecondFooter = false;
    /**
     * While true, refreshData leaves out the footers, sortWithTeams drops trailing teams and the
     * load-more row shows its progress bar.
     */
    private boolean loadingMore;
    private String searchText = "";
    private String keyword;
    private boolean progressVisible = false;

    /**
     * canSelectItem is asked on every contact click before anything else; canSelectMore only when
     * a click would add a selection.
     */
    public interface ContactActionListener {
        boolean canSelectItem(ContactItem item);

        void onItemSelectionUpdated(Object items, boolean state);

        boolean canSelectMore();

        void onItemSelectionChanged(ContactItem item, boolean selected);

        void onItemClick(ContactItem item);

        void onSecondFooterClick();

        void onFirstFooterClick();
    }

    public ContactAdapter(Context context, ContactBindListener viewListener) {
        this.context = context;
        this.viewListener = viewListener;
    }

    /**
     * Names are cached only for the length of the sort, so the comparator does not rebuild a
     * user's sort name on every comparison; the flag is cleared afterwards so later getName calls
     * see fresh names.
     */
    private void sortWithTeams(List<ContactItem> contactItems) {
        Log.d(TAG, "sortWithTeams start");
        for (ContactItem entity : contactItems) {
            entity.setNameCached(true);
        }
        Collections.sort(contactItems, (o1, o2) -> compareForTeams(o1, o2));
        // While more pages load, the run of Team rows at the end of the sorted list is removed and
        // the scan stops at the first non-team from the end. Example: user A, team B, user C, team
        // D, team E loses E and D, stops at C, and B stays.
        if (loadingMore) {
            List<ContactItem> teamsEntity = new ArrayList<ContactItem>();
            for (int i = contactItems.size() - 1; i >= 0; i--) {
                ContactItem entity = contactItems.get(i);
                if (entity.getEntity() instanceof Team) {
                    teamsEntity.add(contactItems.get(i));
                } else {
                    break;
                }
            }
            // removeAll matches by ContactItem.equals, so an earlier row with the same team id
            // goes too.
            contactItems.removeAll(teamsEntity);
        }
        for (ContactItem entity : contactItems) {
            entity.setNameCached(false);
        }
        Log.d(TAG, "sortWithTeams end");
    }

    /**
     * Removal matches by ContactItem.equals (user id or team id), then the list is rebuilt.
     */
    public void removeItems(List<ContactItem> items) {
        this.items.removeAll(items);
        refreshData();
    }

    /**
     * Copies the given list into the base list without redrawing; call refresh afterwards to show
     * it.
     */
    public void setItems(List<ContactItem> Items) {
        this.items.clear();
        this.items.addAll(Items);
    }

    /**
     * Rebuilds at once; an empty list stops any merging on the next refresh.
     */
    public void setSearchResults(List<ContactItem> items) {
        searchResults.clear();
        searchResults.addAll(items);
        refreshData();
    }

    public void setProgressVisible(boolean isVisible) {
        progressVisible = isVisible;
        // Rebinds only the last position, which is the load-more row whenever any rows are shown.
        notifyItemChanged(getItemCount() - 1);
    }

    public void showLoadMore(boolean isLoadMore) {
        Log.d(TAG, "showLoadMore isLoadMore = {}", isLoadMore);
        // A repeated value is ignored to avoid a needless rebuild; a change rebuilds because
        // footers and trailing teams depend on loadingMore.
        if (loadingMore == isLoadMore) {
            return;
        }
        loadingMore = isLoadMore;
        refreshData();
    }

    public void refreshData() {
        Log.d(TAG, "updateDataChange");
        // Example: items A, B and searchResults C, D, search enabled with text matching only C: A,
        // B, C are sorted by name, with showFirstFooter on and not loading the list becomes A, B,
        // C, firstFooter, and getItemCount reports 5 with the load-more row.
        List<ContactItem> contactItems = new ArrayList<>();
        List<ContactItem> allItems = new ArrayList<>(items);
        // The base list is re-sorted only when search results exist; otherwise it keeps the order
        // it was given in.
        if (!searchResults.isEmpty()) {
            if (isSearchEnabled() && !TextUtils.isEmpty(searchText)) {
                for (ContactItem item : searchResults) {
                    if (SearchUtils.containsIgnoreCase(item.getName(), searchText)) {
                        allItems.add(item);
                    }
                }
            } else {
                allItems.addAll(searchResults);
            }
            sortWithTeams(allItems);
        }
        if (!allItems.isEmpty()) {
            contactItems.addAll(allItems);
        }
        displayItems = contactItems;

        // Footers go only onto a non-empty list and never while loading more, so an empty result
        // shows no rows at all.
        if (showFirstFooter && !loadingMore && !displayItems.isEmpty()) {
            displayItems.add(firstFooter);
        }

        if (showSecondFooter && !loadingMore && !displayItems.isEmpty()) {
            displayItems.add(secondFooter);
        }

        // The listener receives the live display list, footers included.
        if (viewListener != null) {
            viewListener.onItemsChanged(displayItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Tested before reading displayItems because getItemCount counts one row past its end;
        // that last position is always the load-more row.
        if (position == getItemCount() - 1) {
            return VIEW_TYPE_LOAD_MORE;
        } else if (displayItems.get(position) == firstFooter || displayItems.get(position) == secondFooter) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_CONTACT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_LOAD_MORE) {
            view = LayoutInflater.from(context).inflate(R.layout.zm_view_load_more, parent, false);
            LoadMoreViewHolder vh = new LoadMoreViewHolder(view);
            return vh;
        } else if (viewType == VIEW_TYPE_FOOTER) {
            view = LayoutInflater.from(context).inflate(R.layout.zm_item_footer, parent, false);
            FooterViewHolder vh = new FooterViewHolder(view);
            return vh;
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.zm_mxs_item_contact, parent, false);
            return new ContactViewHolder(view, viewListener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadMoreViewHolder) {
            LoadMoreViewHolder vh = (LoadMoreViewHolder) holder;
            // The progress bar follows loadingMore while the whole container follows
            // progressVisible; the two are set independently.
            vh.progressBar.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
            vh.loadMoreContainer.setVisibility(progressVisible ?View.VISIBLE : View.GONE);
        } else if (holder instanceof FooterViewHolder) {
            // Footers are told apart by reference; click listeners are set on every bind because a
            // reused holder may show either footer.
            final ContactItem contact = displayItems.get(position);
            if (contact == firstFooter) {
                FooterViewHolder vh = (FooterViewHolder) holder;
                vh.titleView.setText(R.string.contact_send_new_group_message);
                vh.iconView.setImageResource(R.drawable.zm_ic_new_group_message);

                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (null != actionListener) {
                            actionListener.onFirstFooterClick();
                        }
                    }
                });
            } else if (contact == secondFooter) {
                FooterViewHolder vh = (FooterViewHolder) holder;
                vh.titleView.setText(R.string.contact_message_all_users);
                vh.iconView.setImageResource(R.drawable.zm_ic_all_users_message);

                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (null != actionListener) {
                            actionListener.onSecondFooterClick();
                        }
                    }
                });

            }
        } else {
            final ContactViewHolder vh = (ContactViewHolder) holder;

            final ContactItem contact = displayItems.get(position);

            // Disabled rows are dimmed to 30% opacity but still bound and shown.
            if (contact.isEnabled()) {
                vh.coverView.setAlpha(1.0f);
                vh.nameView.setAlpha(1.0f);
                vh.detailView.setAlpha(1.0f);
            } else {
                vh.coverView.setAlpha(0.3f);
                vh.nameView.setAlpha(0.3f);
                vh.detailView.setAlpha(0.3f);
            }

            boolean isMultiSelect = selectionMode == 1;

            vh.checkBox.setVisibility(isMultiSelect ? View.VISIBLE : View.GONE);
            if (isMultiSelect) {
                vh.checkBox.setChecked(contact.isSelected());
                // The selected background applies only to enabled items; a selected but disabled
                // row keeps the plain background.
                if (contact.isSelected() && contact.isEnabled()) {
                    vh.rootLayout.setBackgroundColor(ThemeColors.getColor(vh.rootLayout, R.color.zm_background_selected));
                } else {
                    vh.rootLayout.setBackgroundColor(ThemeColors.getColor(vh.rootLayout, R.color.zm_background));
                }
                vh.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // disabled items are not clickable
                        if (!contact.isEnabled()) {
                            return;
                        }

                        if (actionListener != null && !actionListener.canSelectItem(contact)) {
                            return;
                        }

                        // to select an item, we need to check if more items can be selected
                        if (!contact.isSelected() && actionListener != null && !actionListener.canSelectMore()) {
                            return;
                        }

                        // The item's own flag holds the selection; the row is rebound so checkbox
                        // and background follow it before the listener hears of it.
                        contact.setSelected(!contact.isSelected());

                        notifyItemChanged(vh.getBindingAdapterPosition());
                        if (actionListener != null) {
                            actionListener.onItemSelectionChanged(contact, contact.isSelected());
                        }

                        // Both callbacks receive the same item and new state, in this order.
                        if (actionListener != null) {
                            actionListener.onItemSelectionUpdated(contact, contact.isSelected());
                        }
                    }
                });
            } else {
                // Outside multi-select the checkbox is hidden and the arrow shows only on the row
                // equal to highlightedItem.
                final boolean isFocused = highlightedItem != null && highlightedItem.equals(contact);

                vh.arrowView.setVisibility(isFocused ? View.VISIBLE : View.GONE);

                if (isFocused && contact.isEnabled()) {
                    vh.rootLayout.setBackgroundColor(ThemeColors.getColor(vh.rootLayout, R.color.zm_focused));
                    // Drawable alpha runs from 0 to 255, so 26 leaves the focus colour about 10%
                    // opaque.
                    vh.rootLayout.getBackground().setAlpha(26);
                } else {
                    vh.rootLayout.setBackgroundColor(ThemeColors.getColor(vh.rootLayout, R.color.zm_background));
                }

                vh.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // disabled items are not clickable
                        if (!contact.isEnabled()) {
                            return;
                        }

                        if (actionListener != null && !actionListener.canSelectItem(contact)) {
                            return;
                        }

                        // Only mode 0 records the clicked row as highlighted; this listener does
                        // not notify the adapter, so the highlight appears on a later bind.
                        if (selectionMode == 0) {
                            highlightedItem = contact;
                        }

                        if (actionListener != null) {
                            actionListener.onItemClick(contact);
                        }
                    }
                });
            }

            // Users and teams are drawn differently; other entity types get none of these fields
            // set here.
            Item entity = contact.getEntity();
            if (entity instanceof User) {

                final User user = (User) entity;

                vh.nameView.setText(UserNameUtil.getPlainName(user));
                vh.avatarView.setVisibility(FeatureChecks.showUserBadge(user) ? View.VISIBLE : View.GONE);

                // Presence on the cover needs all three: the feature on, isShowOOOOnly off and the
                // user not restricted.
                boolean showPresence = FeatureConfig.isUserPresenceEnabled() && !FeatureConfig.isShowOOOOnly() && !user.isRestrictedUser();
                CoverViewHelper.loadItemCover(vh.coverView, user, showPresence);

                String detail = FeatureChecks.getUserDetail(user);
                vh.detailView.setText(detail);

            } else if (entity instanceof Team) {

                final Team team = (Team) entity;
                vh.nameView.setText(team.getName());
                // The member count is both the plural quantity and the format argument; team type
                // 20 picks the clients plural, any other the chat plural.
                vh.detailView.setText(context.getResources().getQuantityString(team.getTeamType() == 20 ? R.plurals.clients : R.plurals.chat, team.getMemberCount(), team.getMemberCount()));
                vh.avatarView.setVisibility(FeatureChecks.showTeamBadge(team) ? View.VISIBLE : View.GONE);

                CoverViewHelper.loadFileCover(vh.coverView, team);

            }

            // The status icon may be absent from the layout, hence the null check; it and the
            // detail line are reset on every bind because holders are reused.
            if (vh.statusIcon != null) {
                vh.statusIcon.setVisibility(View.GONE);
            }
            vh.detailView.setVisibility(View.VISIBLE);

            vh.checkBox.setEnabled(contact.isEnabled());

            // Runs last so the listener's changes to the holder are not overwritten by the
            // defaults above.
            if (viewListener != null) {
                viewListener.onBindContactItem(vh, contact);
            }
        }
    }

    public void addItemAtTop(ContactItem item) {
        // Inserts straight into displayItems, bypassing items and searchResults, so the next
        // refreshData drops this row; both branches put it first.
        if (displayItems.size() >= 1) {
            displayItems.add(0, item);
        } else {
            displayItems.add(item);
        }
        notifyDataSetChanged();
    }

    public void addItems(List<ContactItem> itemList, boolean bSort) {
        // Appends rather than replaces; with bSort the whole base list is re-sorted by name
        // ignoring case before the rebuild.
        items.addAll(itemList);
        if (bSort) {
            Collections.sort(items, (o1, o2) -> compareByName(o1, o2));
        }
        refreshData();
    }

    public void clearItems() {
        // Empties the base list without redrawing.
        if (items != null) {
            items.clear();
        }
    }

    public List<ContactItem> getContactItems() {
        // Copy of the shown contacts without footers; remove calls the footer's equals, which
        // matches only that same instance because a footer has no entity.
        List<ContactItem> list = new ArrayList<>();
        list.addAll(displayItems);
        list.remove(firstFooter);
        list.remove(secondFooter);
        return list;
    }

    /**
     * True when nothing is shown or only footers remain.
     */
    public boolean isContentEmpty() {

        if (displayItems == null || displayItems.isEmpty()) {
            return true;
        }

        List<ContactItem> list = new ArrayList<>();
        list.addAll(displayItems);
        list.remove(firstFooter);
        list.remove(secondFooter);

        return list.isEmpty() ? true : false;
    }

    private static int compareByName(ContactItem o1, ContactItem o2) {
        String name1 = o1.getName();
        String name2 = o2.getName();
        return name1.compareToIgnoreCase(name2);
    }

    private static int compareForTeams(ContactItem o1, ContactItem o2) {
        String name1 = o1.getName();
        String name2 = o2.getName();
        return name1.compareToIgnoreCase(name2);
    }

    @Override
    public int getItemCount() {

        // One extra load-more row whenever there are items, none when empty: 4 display items give
        // 5.
        return displayItems.size() != 0 ? displayItems.size() + 1 : 0;
    }

    /**
     * Takes effect on the next bind; nothing is rebound here.
     */
    public void setSelectionMode(int mode) {
        selectionMode = mode;
    }

    public void setShowFirstFooter(boolean showFirstFooter) {
        this.showFirstFooter = showFirstFooter;
    }

    public void setShowSecondFooter(boolean showSecondFooter) {
        this.showSecondFooter = showSecondFooter;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Used as a filter only while search is enabled and the text is non-empty, and only on the
     * next refresh.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setActionListener(ContactActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public void setHighlightedItem(ContactItem highlightedItem) {
        this.highlightedItem = highlightedItem;
    }

    public void refresh() {
        refreshData();
    }

    public void clearSearchResults() {
        // Does not rebuild; call refresh to drop the merged results from the display.
        searchResults.clear();
    }

    public List<ContactItem> getSearchResults() {
        // Returns the adapter's own list, so a caller's changes reach the next refresh.
        return searchResults;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;
        private View loadMoreContainer;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);

            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            loadMoreContainer = itemView.findViewById(R.id.layoutLoadMoreContainer);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView iconView;

        public FooterViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Looks up each row view once when the holder is created; listener is the adapter's
     * ContactBindListener.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {

        final ContactBindListener listener;
        ConstraintLayout rootLayout;
        ImageView avatarView;
        ImageView statusIcon;
        TextView nameView;
        TextView detailView;
        MXCoverView coverView;
        CheckBox checkBox;
        ViewStub stubView;
        AppCompatImageView arrowView;

        public ContactViewHolder(View itemView, ContactBindListener listener) {
            super(itemView);

            this.listener = listener;

            rootLayout = (ConstraintLayout) itemView.findViewById(R.id.rootLayout);
            avatarView = (ImageView) itemView.findViewById(R.id.nameBadge);
            nameView = (TextView) itemView.findViewById(R.id.title);
            detailView = (TextView) itemView.findViewById(R.id.subName);
            coverView = (MXCoverView) itemView.findViewById(R.id.cover_view);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            statusIcon = (ImageView) itemView.findViewById(R.id.status_icon);
            stubView = (ViewStub) itemView.findViewById(R.id.view_stub);
            arrowView = (AppCompatImageView) itemView.findViewById(R.id.arrow_view);
        }

    }

    /**
     * onItemsChanged runs on every refreshData with the display list, footers included;
     * onBindContactItem runs after each contact row is bound.
     */
    public interface ContactBindListener {
        void onBindContactItem(ContactViewHolder holder, ContactItem contact);
        void onItemsChanged(List<ContactItem> items);
    }
}
