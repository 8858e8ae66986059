/*
 * Renders contact items from a ChatItem adapter into a LinearLayout, rebuilding one child view per
 * item on every change. The owner builds it, hands over a container with setContainer, and fills
 * it through setParticipants or addParticipants; without a container, refreshList draws nothing. A
 * tap toggles a checkbox in selection mode, or otherwise opens a team page, a profile or a
 * library, or sends a co-browse invite, depending on the entity. A long tap may offer a Remove
 * popup depending on the mode, the limit and the entity type. Invite taps and removals reach the
 * owner through the Listener interface.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;

import app.cobrowse.CoBrowseHost;
import app.cobrowse.CoBrowseHost.CoBrowseTabListener;
import app.config.FeatureFlags2;
import app.config.StringRes;
import app.config.FeatureFlags;
import app.meet.SessionManager;
import app.model.BinderMember;
import app.model.Collaborator;
import com.belrazo.meetsdk.Participant;
import app.model.Team;
import app.model.UserBinder;
import app.contacts.ContactItem;
import app.util.BinderUtil;

import java.util.ArrayList;
import java.util.List;

public class ParticipantList implements View.OnClickListener, View.OnLongClickListener, ChatItem.OnItemListener {

    /**
     * Created in init by both constructors.
     */
    protected ChatItem adapter;

    /**
     * Null until setContainer is called; taps and redraws are ignored until then.
     */
    protected LinearLayout container;
    /**
     * Set by setParticipants; it controls the placeholder item and whether long clicks are wired.
     */
    protected boolean clickEnabled = true;
    protected Listener listener;
    protected Context context;
    private UserBinder currentUser;
    /**
     * Mode 2 makes the adapter single-choice and narrows which entries get a Remove menu.
     */
    private int mode = 0;
    /**
     * Fixed at construction; when true, taps toggle checkboxes instead of opening anything.
     */
    private boolean selectionMode = false;
    private boolean clickable = true;
    /**
     * A value of 30 selects the isJoinableMeet check on long press; any other value selects
     * isJoinable.
     */
    private int limit = 10;

    /**
     * This constructor always turns selection off.
     */
    public ParticipantList(Context context, UserBinder userBinder, int mode, Listener listener) {
        init(context, userBinder, mode, false, listener);
    }

    public ParticipantList(Context context, int mode, boolean selectable, Listener listener) {
        init(context, null, mode, selectable, listener);
    }

    /**
     * Returns false for a null or empty list.
     */
    public boolean addContacts(List<ContactItem> contacts) {
        return addParticipants(contacts, true);
    }

    public boolean addParticipants(List<ContactItem> participants, boolean selectable) {
        // Returns false, changing nothing, for null or empty input.
        if (participants == null || participants.isEmpty() || adapter == null) {
            return false;
        }

        List<ContactItem> list = new ArrayList<>();
        // Drops contacts the adapter already holds. The method still returns true when every
        // contact was a duplicate.
        for (ContactItem participant : participants) {
            if (adapter != null && !adapter.contains(participant)) {
                list.add(participant);
            }
        }
        adapter.setItems(list);
        adapter.updateItems();
        refreshList();
        return true;
    }

    /**
     * Null only when there is no adapter; getContacts below swaps that null for an empty list.
     */
    public List<ContactItem> getParticipants() {
        return adapter != null ? adapter.getItems() : null;
    }

    public List<ContactItem> getContacts() {
        List<ContactItem> items = getParticipants();
        return items != null ? items : new ArrayList<>();
    }

    /** Adds the contacts picked; outsiders only when external invitees are allowed. */
    public boolean addContacts(List<ContactItem> contacts, boolean canInviteExternal) {
        // Null input goes straight through and so returns false. When external invitees are not
        // allowed, only BinderMember entities flagged external are dropped.
        if (contacts == null || canInviteExternal) {
            return addContacts(contacts);
        }
        List<ContactItem> internal = new ArrayList<>();
        for (ContactItem c : contacts) {
            Object o = c.getEntity();
            if (!(o instanceof BinderMember) || !((BinderMember) o).isExternal()) {
                internal.add(c);
            }
        }
        return addContacts(internal);
    }

    /**
     * Guest accounts return true and nothing is sent. Other participants get a co-browse invite by
     * unique id, or false when no listener is registered.
     */
    public boolean ensureActivated(Participant p) {
        if (p.isGuestAccount()) {
            return true;
        }
        CoBrowseTabListener l = CoBrowseHost.getListener();
        if (l != null) {
            l.sendInvite(p.getUniqueId(), null);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Ignores taps before a container exists, views without a holder tag, and the placeholder
     * item.
     */
    protected void onItemClick(View v) {
        if (container == null)
            return;
        ChatItem.ViewHolder holder = (ChatItem.ViewHolder) v.getTag();
        if (holder == null)
            return;

        final ContactItem item = holder.item;
        if (item == ChatItem.PLACEHOLDER || adapter == null) {
            return;
        }

        if (selectionMode) {
            // Toggles the checkbox, copies the new state onto the item, then redraws the whole
            // list.
            boolean isSelected = holder.checkBox.isChecked();
            holder.checkBox.setChecked(!isSelected);
            holder.item.setSelected(holder.checkBox.isChecked());
            refreshList();
        } else if (clickable && item != null) {
            onItemAction(v, item);
        }
    }

    public void setSelectable(boolean selectable) {
        if (adapter != null) {
            adapter.setSelectable(selectable);
        }
    }

    /**
     * Clears the adapter and recycles the old views first. A null list counts as empty; with
     * clicks enabled, 3 participants render as 4 views because the placeholder is added.
     */
    public void setParticipants(List<ContactItem> participants, boolean isClickEnabled) {
        this.clickEnabled = isClickEnabled;
        if (adapter != null) {
            adapter.clear();
            AndroidUtils.recycleView(container);
            if (participants == null) {
                participants = new ArrayList<>();
            }
            adapter.setItems(participants);
            if (clickEnabled) {
                adapter.add(ChatItem.PLACEHOLDER);
            }
            adapter.updateItems();
            refreshList();
        }
    }

    public void setContainer(LinearLayout layout) {
        // Redraws at once so existing items appear in the new layout.
        this.container = layout;
        refreshList();
    }

    @Override
    public void onClick(View v) {
        onItemClick(v);
    }

    @Override
    public boolean onLongClick(View v) {
        // Always returns true, so a long press never also fires a click.
        if (selectionMode || container == null) {
            return true;
        }
        ChatItem.ViewHolder holder = (ChatItem.ViewHolder) v.getTag();
        if (holder == null) {
            return true;
        }
        final ContactItem item = holder.item;
        if (item == ChatItem.PLACEHOLDER || item == null) {
            return true;
        }

        boolean iHaveExMembers;
        if (limit == 30) {
            iHaveExMembers = BinderUtil.isJoinableMeet(currentUser);
        } else {
            iHaveExMembers = BinderUtil.isJoinable(currentUser);
        }
        Object o = item.getEntity();
        if (o instanceof Participant) {
            Participant p = (Participant) o;
            // No remove menu for the current user's own entry
            if (p.isMyself() ||
                    android.text.TextUtils.equals(p.getUserId(), SessionManager.getInstance().getCurrentUser().getUserId())) {
                // The user's own entry still gets a menu when it is a restricted BinderMember or a
                // Team.
                if (!((o instanceof BinderMember) && ((BinderMember) o).isRestricted())
                        && !(o instanceof Team)) {
                    return true;
                }
            }
        }

        // In mode 2, BinderMember entries get a menu only when joinable and removable; other
        // entities always get one.
        if (mode == 2) {
            if (iHaveExMembers) {
                if (!(o instanceof BinderMember) || ((BinderMember) o).isRemovable()) {
                    showPopupMenu(v, item);
                }

            } else {
                if (!(o instanceof BinderMember)) {
                    showPopupMenu(v, item);
                }
            }
        } else {
            // Outside mode 2, every other entry gets the menu.
            showPopupMenu(v, item);
        }
        return true;
    }

    public void refresh() {
        refreshList();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setUser(UserBinder currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public void onInviteClicked(View v) {
        if (listener != null) {
            listener.onInviteClicked(v);
        }
    }

    /**
     * Participants are passed to ensureActivated first and go further only when it returns false.
     * The PARTICIPANT_PROFILE flag then gates navigation: teams and restricted members open the
     * team page, participants with a user id open their profile, and collaborators open their
     * library.
     */
    private void onItemAction(View view, ContactItem item) {
        if (item == null) {
            return;
        }
        Object o = item.getEntity();
        if (o instanceof Participant && ensureActivated((Participant) o)) {
            return;
        }
        if (!FeatureFlags.getInstance().isEnabled(FeatureFlags2.PARTICIPANT_PROFILE)) {
            return;
        }

        if (o instanceof Team || (o instanceof BinderMember && ((BinderMember) o).isRestricted())) {
            Team team = null;
            if (o instanceof BinderMember) {
                team = ((BinderMember) o).getTeam();
            } else {
                team = (Team) o;
            }
            if (team != null) {
                Intent intent = TeamProfileDetailsActivity.createIntent(context, team, true);
                context.startActivity(intent);
            }
            return;
        } else if (o instanceof Participant) {
            Participant p = (Participant) o;
            if (!TextUtils.isEmpty(p.getUserId())) {
                Intent intent = ProfileDetailsActivity.createIntentWithVisibility(context, p, true, true);
                context.startActivity(intent);
            }
        } else if (o instanceof Collaborator) {
            item.openLibrary();
        }

    }

    /**
     * Removes the item, redraws the list, then notifies the listener through onMemberAdded.
     */
    private void removeParticipant(ContactItem item) {
        adapter.remove(item);
        adapter.updateItems();
        refreshList();
        if (listener != null) {
            listener.onMemberAdded(item);
        }
    }

    /**
     * mode must be assigned before the single-choice check below; the adapter reports item events
     * back to this object.
     */
    private void init(Context context, UserBinder userBinder, int mode, boolean selectable, Listener l) {
        this.context = context;
        this.listener = l;
        this.currentUser = userBinder;
        this.adapter = new ChatItem(context);
        this.mode = mode;
        this.selectionMode = selectable;
        adapter.setCheckable(selectionMode);
        if (this.mode == 2) {
            this.adapter.setSingleChoice(true);
        }
        adapter.setListener(this);
    }

    private void refreshList() {
        if (adapter != null && container != null) {
            // Empties the container and then rebuilds every view; the last position is count minus
            // one, for example 3 for 4 items or -1 when empty.
            container.removeAllViews();
            int count = adapter.getCount();
            adapter.setLastPosition(count - 1);
            for (int i = 0; i < count; i++) {
                addItemView(i);
            }
        }
    }

    private void addItemView(int position) {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        if (position < 0 || position >= count) {
            return;
        }
        // A null convertView makes the adapter build a fresh view. Long clicks are wired only when
        // clickEnabled is set, and each view is appended at the end.
        View v = adapter.getView(position, null, container);
        v.setOnClickListener(this);
        if (clickEnabled) {
            v.setOnLongClickListener(this);
        }
        container.addView(v, container.getChildCount());
    }

    private void showPopupMenu(View v, ContactItem item) {
        PopupMenu menu = new PopupMenu(context, v);
        // The single popup item uses StringRes.remove as both its id and its title, which the
        // click handler compares against.
        menu.getMenu().add(Menu.NONE, StringRes.remove, Menu.NONE, StringRes.remove);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                final int itemId = menuItem.getItemId();
                if (StringRes.remove == itemId) {
                    removeParticipant(item);
                }
                return false;
            }
        });
        menu.show();
    }

    /**
     * Implemented by the owner, which receives invite-button taps and the items passed on after a
     * removal.
     */
    public interface Listener {
        void onInviteClicked(View btnCreate);

        void onMemberAdded(ContactItem item);
    }
}
